package app.tv;

/**
 * The background-playback keeper: while one exists (instance), is enabled by the user and is
 * active, playback counts as foreground even with no activity started, so
 * MainActivity.syncForegroundPlayback does not suspend it.
 */
public final class BackgroundPlayback {
    /** The running keeper, or null when none keeps playback going. */
    public static volatile BackgroundPlayback instance;
    public volatile boolean enabled;
    public volatile boolean active;
}
