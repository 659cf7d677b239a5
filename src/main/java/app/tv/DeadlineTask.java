package app.tv;

import android.os.SystemClock;
import android.util.Log;

/**
 * A startup job that should not compete with the first channel's start: each run checks whether
 * that start is over (the player has prepared, or none is open because it failed or nothing
 * plays), and if not, looks again a second later. Once it is, or once limitMs have passed since
 * startTime (elapsedRealtime), the action runs, once. Nothing runs after the
 * activity has started finishing.
 */
public final class DeadlineTask implements Runnable {
    public final MainActivity activity;
    public final long startTime;
    public final long limitMs;
    public final String name;
    public final Runnable action;

    public DeadlineTask(MainActivity activity, long startTime, long limitMs, String name, Runnable action) {
        this.activity = activity;
        this.startTime = startTime;
        this.limitMs = limitMs;
        this.name = name;
        this.action = action;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.rootView == null) return;
        long waited = SystemClock.elapsedRealtime() - startTime;
        boolean started = activity.prepared || activity.mediaPlayer == null;
        if (!started && waited < limitMs) {
            activity.rootView.postDelayed(this, 1000L);
            return;
        }
        Log.i("MainActivity", "Startup task " + name + " runs after " + waited + " ms"
                + (started ? "" : " (deadline)"));
        action.run();
    }
}
