/*
 * Stand-in for the native IJK (FFmpeg) player's media metadata: it keeps the metadata bundle the
 * player gave and reads the format name and the chosen video and audio stream out of it. The
 * stand-in decodes nothing, so IjkMediaPlayer.getMediaMeta() gives no bundle and parse() then
 * gives null.
 *
 * Bundle layout read here: "format" (String), "streams" (list of stream bundles, see
 * IjkStreamMeta), "video" and "audio" (index of the chosen stream in "streams"; absent or -1 for
 * none).
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;

public class IjkMediaMeta {
    public final Bundle mediaMeta;
    /** Format (container) name. */
    public String mFormat;
    /** The video stream, or null. */
    public IjkStreamMeta mVideoStream;
    /** The audio stream, or null. */
    public IjkStreamMeta mAudioStream;

    protected IjkMediaMeta(Bundle mediaMeta) {
        this.mediaMeta = mediaMeta;
    }

    @SuppressWarnings("deprecation")
    public static IjkMediaMeta parse(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        IjkMediaMeta meta = new IjkMediaMeta(mediaMeta);
        meta.mFormat = mediaMeta.getString("format");
        ArrayList<Bundle> streams = mediaMeta.getParcelableArrayList("streams");
        meta.mVideoStream = stream(streams, mediaMeta.getInt("video", -1));
        meta.mAudioStream = stream(streams, mediaMeta.getInt("audio", -1));
        return meta;
    }

    private static IjkStreamMeta stream(ArrayList<Bundle> streams, int index) {
        if (streams == null || index < 0 || index >= streams.size() || streams.get(index) == null) {
            return null;
        }
        return new IjkStreamMeta(streams.get(index));
    }

    /**
     * One stream of the metadata, read from a stream bundle: "codec_name", "codec_profile",
     * "bitrate", "width", "height", "fps_num", "fps_den"; the bundle itself (mMeta) is kept for any
     * other key, e.g. "codec_pixel_format".
     */
    public static class IjkStreamMeta {
        /** The stream's bundle. */
        public final Bundle mMeta;
        public final String mCodecName;
        public final String mCodecProfile;
        /** Bit rate, bits per second. */
        public final long mBitrate;
        /** Width in pixels (video). */
        public final int mWidth;
        /** Height in pixels (video). */
        public final int mHeight;
        /** Frame rate numerator (video). */
        public final int mFpsNum;
        /** Frame rate denominator (video). */
        public final int mFpsDen;

        public IjkStreamMeta(Bundle stream) {
            mMeta = stream;
            mCodecName = stream.getString("codec_name");
            mCodecProfile = stream.getString("codec_profile");
            mBitrate = stream.getLong("bitrate");
            mWidth = stream.getInt("width");
            mHeight = stream.getInt("height");
            mFpsNum = stream.getInt("fps_num");
            mFpsDen = stream.getInt("fps_den");
        }
    }
}
