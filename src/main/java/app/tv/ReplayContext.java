package app.tv;

/**
 * What a catch-up request was made for: the activity, its catch-up generation and playback
 * session at the time (a preload result is dropped once either moved on), and the group, source,
 * channel, programme and catch-up URL requested.
 */
public final class ReplayContext {
    public final Object owner;
    public final int index;
    public final int sessionId;
    public final int group;
    public final int source;
    public final int channel;
    public final TimeSpan programme;
    public final String url;

    public ReplayContext(MainActivity owner, int index, int sessionId, int group, int source, int channel,
                         TimeSpan programme, String url) {
        this.owner = owner;
        this.index = index;
        this.sessionId = sessionId;
        this.group = group;
        this.source = source;
        this.channel = channel;
        this.programme = programme;
        this.url = url;
    }
}
