/*
 * Stand-in for the native IJK (FFmpeg) player's track description. The stand-in decodes nothing
 * and reports no tracks; this only carries what the app reads. Track types as in
 * android.media.MediaPlayer.TrackInfo: 1 video, 2 audio, 3 timed text, 4 subtitle.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    private final int trackType;
    private final String language;
    private final String infoInline;

    public IjkTrackInfo(int trackType, String language, String infoInline) {
        this.trackType = trackType;
        this.language = language;
        this.infoInline = infoInline;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }

    public String getInfoInline() {
        return infoInline;
    }
}
