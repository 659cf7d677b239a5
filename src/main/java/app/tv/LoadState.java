package app.tv;

/**
 * What a play session's load callback (SessionCallback kind 3) has reported: load-ready goes out
 * once per session, though the proxy reports media on every playlist it serves.
 */
public final class LoadState {
    /** Set on the UI thread once load-ready was reported. */
    public boolean loaded;
}
