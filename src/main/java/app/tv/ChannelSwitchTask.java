package app.tv;

/**
 * The rest of a channel switch, run once the retired player has been reset off the UI thread
 * (posted through {@link DispatchTask} kind 1, which drops it when the session changed): a live
 * switch routes the channel's URL for this session, a catch-up switch plays the catch-up URL
 * (title) it was started with.
 */
public final class ChannelSwitchTask implements Runnable {
    public final ScriptLoadTask owner;
    public final int generation;
    public final ChannelInfo2 channel;
    public final TimeSpan catchup;
    public final String title;
    public final int position;

    public ChannelSwitchTask(ScriptLoadTask owner, int generation, ChannelInfo2 channel, TimeSpan catchup,
            String title, int position) {
        this.owner = owner;
        this.generation = generation;
        this.channel = channel;
        this.catchup = catchup;
        this.title = title;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) owner.callback;
        activity.logSwitchStage(generation, "proxy-reset-done");
        try {
            // The retired proxy is closed; this session's proxy opens before the URL is routed.
            MainActivity.openSession(activity);
        } catch (java.io.IOException e) {
            android.util.Log.w("MainActivity", "Unable to open the stream proxy", e);
        }
        if (catchup != null && title != null) {
            activity.onUrlResolved(channel, title, true, "tcp");
        } else {
            activity.playChannel(channel, generation);
        }
    }
}
