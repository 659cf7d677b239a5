package app.tv;

/**
 * The guard against key auto-repeat that MainActivity keeps (keyRepeatGuard) and removes from
 * rootView's callbacks in onDestroy: armed while repeats of a held key are to be dropped, and
 * cleared when the posted guard runs. It holds no reference to the activity (created with no
 * arguments). The list throttle in dispatchKeyEvent (lastKeyTime, 120 ms) does its own timing;
 * nothing arms this guard.
 */
public final class KeyRepeatGuard implements Runnable {
    public volatile boolean armed;

    @Override
    public final void run() {
        armed = false;
    }
}
