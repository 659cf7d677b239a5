package app.tv;

/** One Yangshipin page being polled for its stream address (WebSourceResolver.pendingSession). */
public final class PageSession {
    public final int token;
    public final String pageUrl;
    public final long startedAt;
    public int polls;

    public PageSession(int token, String pageUrl, long startedAt) {
        this.token = token;
        this.pageUrl = pageUrl;
        this.startedAt = startedAt;
    }
}
