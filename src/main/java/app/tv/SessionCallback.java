package app.tv;

/**
 * Callbacks of a play session (MainActivity.openSession), run on the UI thread by its
 * SessionListener when the proxy has served media. They act only while the session is still the
 * activity's current one for its play generation.
 * kind 0 (rangeCallback, catch-up of channel): once the proxy knows whether the stream is
 * seekable, the catch-up time counts as verified (seekGestureAllowed follows session.seekable)
 * and the status line is refreshed; nothing is done once the channel or catch-up has changed.
 * kind 3 (loadCallback): load-ready for the generation, once per session (state).
 */
public final class SessionCallback implements Runnable {
    public final MainActivity activity;
    public final HlsPlayer session;
    public final int generation;
    public final ChannelInfo2 channel;
    public final LoadState state;
    public final int kind;

    public SessionCallback(MainActivity activity, int generation, HlsPlayer session, ChannelInfo2 channel) {
        this.activity = activity;
        this.session = session;
        this.generation = generation;
        this.channel = channel;
        this.state = null;
        this.kind = 0;
    }

    public SessionCallback(MainActivity activity, HlsPlayer session, int generation, LoadState state, int kind) {
        this.activity = activity;
        this.session = session;
        this.generation = generation;
        this.channel = null;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.currentSession != generation || activity.activeStatsPlayer != session) {
            return;
        }
        switch (kind) {
            case 3:
                if (!state.loaded) {
                    state.loaded = true;
                    activity.onLoadReady(generation);
                }
                break;
            default:
                if (activity.activeCatchup == null || activity.getCurrentChannel() != channel) {
                    break;
                }
                if (activity.seekGestureAllowed != session.seekable) {
                    activity.seekGestureAllowed = session.seekable;
                    activity.refreshInfoText();
                }
                break;
        }
    }
}
