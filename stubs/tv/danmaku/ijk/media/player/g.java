/*
 * Stand-in for the native IJK (FFmpeg) player's parsed media metadata, under the short name the
 * app's files use for it: c(bundle) reads the format name (b) and the first video (f) and audio
 * (g) stream (f_2) out of a metadata bundle. The stand-in decodes nothing, so
 * IjkMediaPlayer.getMediaMeta() gives no bundle and c() then gives null.
 *
 * Bundle layout read here: "format" (String), "streams" (list of stream bundles, see f_2),
 * "video" and "audio" (index of the chosen stream in "streams"; absent or -1 for none).
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;

public class g {
    /** Format (container) name. */
    public String b;
    /** The video stream, or null. */
    public f_2 f;
    /** The audio stream, or null. */
    public f_2 g;

    @SuppressWarnings("deprecation")
    public static g c(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        g meta = new g();
        meta.b = mediaMeta.getString("format");
        ArrayList<Bundle> streams = mediaMeta.getParcelableArrayList("streams");
        meta.f = stream(streams, mediaMeta.getInt("video", -1));
        meta.g = stream(streams, mediaMeta.getInt("audio", -1));
        return meta;
    }

    private static f_2 stream(ArrayList<Bundle> streams, int index) {
        if (streams == null || index < 0 || index >= streams.size() || streams.get(index) == null) {
            return null;
        }
        return new f_2(streams.get(index));
    }
}
