package app.tv;

/**
 * Holds the playback-listener role of the activity. The key role is app.channel.ErrorListener.
 */
public interface PlayerCallbacks {

    /**
     * Marks the activity that plays the channels (MainActivity). Adapters test their inflater's
     * context against it to use the activity's UI scale.
     */
    interface OnPlaybackListener {
    }
}
