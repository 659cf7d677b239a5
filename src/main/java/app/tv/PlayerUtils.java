package app.tv;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Reads an IJK player's properties by number. A player that has no value for a property (an
 * older build, or nothing decoded yet) answers the default the caller gives, so a negative
 * default tells "not available" apart from a real 0.
 */
public final class PlayerUtils {
    // IJK's float property: video frames decoded per second.
    public static final int PROP_FLOAT_VIDEO_DECODE_FPS = 10001;

    private PlayerUtils() {
    }

    /** The decoded video frame rate; the default when the player does not report it. */
    public static float readFrameRate(IjkMediaPlayer player, float defaultValue) {
        return player.getPropertyFloat(PROP_FLOAT_VIDEO_DECODE_FPS, defaultValue);
    }

    /** The long property numbered property (22002, 22012 ... as the callers read them). */
    public static long getLongOption(IjkMediaPlayer player, int property, long defaultValue) {
        return player.getPropertyLong(property, defaultValue);
    }
}
