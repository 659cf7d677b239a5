package app.tv;

import android.util.Log;

/**
 * kind 0 (activity, release generation): posted 8 s after a system player's release began. If that
 * release is still the newest and still pending, the wait for it ends here as it would on its
 * completion (AnimationTicker 15): releasePending is cleared and the start or channel parked
 * meanwhile goes ahead.
 */
public final class HideDelayTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final int kind;

    public HideDelayTask(MainActivity activity, int generation, int kind) {
        this.activity = activity;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (generation != activity.retryCount || !activity.releasePending) {
            return;
        }
        Log.w("MainActivity", "System player release still running after 8 s; continuing without it");
        activity.endReleaseWait();
    }
}
