package app.tv;

/**
 * The playback a catch-up preload belongs to: the activity and the session id current when the
 * catch-up was requested.
 */
public final class SourceInfo {
    public final MainActivity owner;
    public final String sessionId;

    public SourceInfo(MainActivity owner, String sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }
}
