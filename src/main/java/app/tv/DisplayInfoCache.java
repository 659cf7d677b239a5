package app.tv;

import android.view.Display;

/**
 * The last display capabilities read for the video's display (getDisplayCapabilities reuses them
 * for a second), and NONE: the answer when nothing could be read. Callers lock the cache.
 */
public final class DisplayInfoCache {
    public static final DisplayCapabilities NONE = new DisplayCapabilities(false, false, Float.NaN);
    /** The one cache of the process (there is one video view at a time). */
    public static final DisplayInfoCache shared = new DisplayInfoCache();

    public Display display;
    public long timestamp;
    public DisplayCapabilities capabilities = NONE;
}
