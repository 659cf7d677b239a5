package app.tv;

import android.os.SystemClock;
import android.util.Log;

/**
 * A startup job that should not compete with the first channel's start: each run checks whether
 * the player has prepared, and if not, looks again a second later. Once it has, or once limitMs
 * have passed since startTime (elapsedRealtime), the action runs, once. Nothing runs after the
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
        if (!activity.prepared && waited < limitMs) {
            activity.rootView.postDelayed(this, 1000L);
            return;
        }
        Log.i("MainActivity", "Startup task " + name + " runs after " + waited + " ms"
                + (activity.prepared ? "" : " (deadline)"));
        action.run();
    }
}
