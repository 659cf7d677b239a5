package app.tv;

/**
 * A timer posted on the activity's channel card. Kind 0 (auto-switch): when playback session
 * `session` is still the current one after `seconds`, the next source is tried. Kind 1 (open
 * timeout of a sniffed resource): when open number `generation` is still the current one and the
 * resource has not started, the sniffed playback is given up.
 */
public final class TimeoutRunnable implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final int session;
    public final int seconds;
    public final int kind;

    public TimeoutRunnable(MainActivity activity, long generation) {
        this.activity = activity;
        this.generation = generation;
        this.session = -1;
        this.seconds = 30;
        this.kind = 1;
    }

    public TimeoutRunnable(MainActivity activity, int session, int seconds, int kind) {
        this.activity = activity;
        this.generation = -1L;
        this.session = session;
        this.seconds = seconds;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (kind == 0) {
            if (a.scheduledTask != this) {
                return;
            }
            a.scheduledTask = null;
            if (a.currentSession == session) {
                a.switchChannel(1, true, seconds + " \u79d2\u5185\u672a\u80fd\u64ad\u653e", false);
            }
            return;
        }
        if (a.openTimeout != this) {
            return;
        }
        a.openTimeout = null;
        if (a.webReturnCount == generation && a.sniffedPlaybackActive) {
            a.handleSniffedPlaybackFailure("\u55c5\u63a2\u8d44\u6e90 " + seconds + " \u79d2\u5185\u672a\u80fd\u6253\u5f00");
        }
    }
}
