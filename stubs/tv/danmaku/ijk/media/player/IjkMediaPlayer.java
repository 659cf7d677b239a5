/*
 * Stand-in for the native IJK (FFmpeg) player. The real one is a native library that no package
 * registry serves. This stand-in has only what the app calls: it records the options it is
 * given, opens the data source (http/https with the "headers" format option as request headers
 * and "user_agent" as the User-Agent they don't give, file:// or a plain path) to reach the
 * prepared or the error listener and to read its length, and decodes and draws nothing (see
 * StandInPlayer). It has no tracks, no media metadata and no decoder; its caches and bit rate
 * are empty.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer extends StandInPlayer {
    // Option categories whose options the stand-in reads back.
    private static final int OPT_CATEGORY_FORMAT = 1;
    private static final int OPT_CATEGORY_PLAYER = 4;

    // Options recorded per category, by name.
    private final Map<Integer, Map<String, Object>> options = new HashMap<>();
    private OnNativeInvokeListener onNativeInvokeListener;
    private OnMediaCodecSelectListener onMediaCodecSelectListener;

    /** Nothing native to load in the stand-in. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setOption(int category, String name, String value) {
        recordOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        recordOption(category, name, value);
    }

    private void recordOption(int category, String name, Object value) {
        synchronized (options) {
            Map<String, Object> byName = options.get(category);
            if (byName == null) {
                byName = new HashMap<>();
                options.put(category, byName);
            }
            byName.put(name, value);
        }
    }

    private Object option(int category, String name) {
        synchronized (options) {
            Map<String, Object> byName = options.get(category);
            return byName == null ? null : byName.get(name);
        }
    }

    /**
     * The "headers" format option ("Name: value" lines) as request headers, with "user_agent" as
     * the default User-Agent that a User-Agent line of "headers" overrides.
     */
    @Override
    protected Map<String, String> requestHeaders() {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Object userAgent = option(OPT_CATEGORY_FORMAT, "user_agent");
        if (userAgent != null && !userAgent.toString().isEmpty()) {
            headers.put("User-Agent", userAgent.toString());
        }
        Object lines = option(OPT_CATEGORY_FORMAT, "headers");
        if (lines != null) {
            for (String line : lines.toString().split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        return headers;
    }

    /** The "timeout" format option is in microseconds. */
    @Override
    protected int openTimeoutMs() {
        Object timeout = option(OPT_CATEGORY_FORMAT, "timeout");
        if (timeout instanceof Long && (Long) timeout > 0L) {
            return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (Long) timeout / 1000L));
        }
        return super.openTimeoutMs();
    }

    /** The "seek-at-start" player option, in milliseconds. */
    @Override
    protected long startPositionMs() {
        Object start = option(OPT_CATEGORY_PLAYER, "seek-at-start");
        return start instanceof Long ? Math.max(0L, (Long) start) : super.startPositionMs();
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        onNativeInvokeListener = listener;
    }

    /** Kept only: the stand-in opens no decoder, so it never asks for one. */
    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
        onMediaCodecSelectListener = listener;
    }

    public void setSpeed(float speed) {
        setClockSpeed(speed);
    }

    /** No media metadata: nothing is demuxed or decoded. */
    public Bundle getMediaMeta() {
        return null;
    }

    /** No tracks are known. */
    public IjkTrackInfo[] getTrackInfo() {
        return new IjkTrackInfo[0];
    }

    /** No track of any type is selected. */
    public int getSelectedTrack(int trackType) {
        return -1;
    }

    public void selectTrack(int track) {
    }

    public void deselectTrack(int track) {
    }

    /** No video decoder is in use. */
    public int getVideoDecoder() {
        return 0;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0f;
    }

    public long getVideoCachedDuration() {
        return 0L;
    }

    public long getAudioCachedDuration() {
        return 0L;
    }

    public long getBitRate() {
        return 0L;
    }

    /**
     * A float property by its IJK number (10001 is the decode frame rate). Nothing is decoded, so
     * the stand-in knows no property value and answers the caller's default.
     */
    public float getPropertyFloat(int property, float defaultValue) {
        return defaultValue;
    }

    /** A long property by its number; unknown to the stand-in, so the caller's default. */
    public long getPropertyLong(int property, long defaultValue) {
        return defaultValue;
    }

    /** Bytes read while opening the source. */
    public long getTrafficStatisticByteCount() {
        return getBytesRead();
    }

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    /** Asked for the MediaCodec decoder name to open for a video type; null for none. */
    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /** Picks a hardware decoder for a MIME type from the platform's codec list; null if none. */
    public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
        public static final DefaultMediaCodecSelector sInstance = new DefaultMediaCodecSelector();

        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            if (mimeType == null) {
                return null;
            }
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder() && supports(info, mimeType) && isHardware(info)) {
                    return info.getName();
                }
            }
            return null;
        }

        private static boolean isHardware(MediaCodecInfo info) {
            if (Build.VERSION.SDK_INT >= 29) {
                return !info.isSoftwareOnly();
            }
            String name = info.getName().toLowerCase(Locale.US);
            return !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
        }

        private static boolean supports(MediaCodecInfo info, String mimeType) {
            for (String type : info.getSupportedTypes()) {
                if (type.toLowerCase(Locale.US).equals(mimeType.toLowerCase(Locale.US))) {
                    return true;
                }
            }
            return false;
        }
    }
}
