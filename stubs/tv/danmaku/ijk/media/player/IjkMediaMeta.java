/*
 * Stand-in for the native IJK (FFmpeg) player's media metadata: it keeps the metadata bundle the
 * player gave. The stand-in decodes nothing, so IjkMediaPlayer.getMediaMeta() gives no bundle
 * and parse() then gives null.
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

public class IjkMediaMeta {
    public final Bundle mediaMeta;

    protected IjkMediaMeta(Bundle mediaMeta) {
        this.mediaMeta = mediaMeta;
    }

    public static IjkMediaMeta parse(Bundle mediaMeta) {
        return mediaMeta == null ? null : new IjkMediaMeta(mediaMeta);
    }
}
