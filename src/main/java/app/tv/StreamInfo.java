package app.tv;

import java.util.HashMap;

/**
 * Properties of the stream being played, by name (MainActivity.streamInfo). currentQuality reads
 * its "quality" entry (a String) and falls back to resolutionMode without one. Nothing fills it
 * or sets MainActivity.streamInfo.
 */
public final class StreamInfo {
    public final HashMap<String, Object> properties = new HashMap<String, Object>();
}
