package app.tv;

/** Hands a URL resolved off the UI thread back to onUrlResolved, if its session is still current. */
public final class ResolvedUrlTask implements Runnable {
    public final MainActivity activity;
    public final int session;
    public final ChannelInfo2 channel;
    public final String url;
    public final boolean catchup;
    public final String transport;

    public ResolvedUrlTask(MainActivity activity, int session, ChannelInfo2 channel, String url, boolean catchup,
            String transport) {
        this.activity = activity;
        this.session = session;
        this.channel = channel;
        this.url = url;
        this.catchup = catchup;
        this.transport = transport;
    }

    @Override
    public void run() {
        // A URL resolved for an earlier switch is dropped.
        if (session != activity.currentSession || activity.isFinishing()) return;
        activity.onUrlResolved(channel, url, catchup, transport);
    }
}
