package app.tv;

/**
 * The host role of the activity that plays the channels (MainActivity). Helpers reach the activity
 * itself by casting, so the role declares nothing of its own.
 */
public interface PlaybackHost {
}
