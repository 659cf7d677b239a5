/*
 * Stand-in for the native IJK (FFmpeg) player's description of one stream in the media metadata,
 * under the short name the app's files use for it (see g). Read from a stream bundle:
 * "codec_name", "codec_profile", "bitrate", "width", "height", "fps_num", "fps_den"; the bundle
 * itself (a) is kept for any other key, e.g. "codec_pixel_format".
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

public class f_2 {
    /** The stream's bundle. */
    public final Bundle a;
    /** Codec name. */
    public final String d;
    /** Codec profile. */
    public final String e;
    /** Bit rate, bits per second. */
    public final long f;
    /** Width in pixels (video). */
    public final int g;
    /** Height in pixels (video). */
    public final int h;
    /** Frame rate numerator (video). */
    public final int i;
    /** Frame rate denominator (video). */
    public final int j;

    public f_2(Bundle stream) {
        a = stream;
        d = stream.getString("codec_name");
        e = stream.getString("codec_profile");
        f = stream.getLong("bitrate");
        g = stream.getInt("width");
        h = stream.getInt("height");
        i = stream.getInt("fps_num");
        j = stream.getInt("fps_den");
    }
}
