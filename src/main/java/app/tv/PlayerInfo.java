package app.tv;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** Reads the picture format and colour of a prepared player's first video stream from its metadata. */
public final class PlayerInfo {
    private PlayerInfo() {
    }

    public static ScanStats fromPlayer(IjkMediaPlayer player) {
        IjkMediaMeta meta = IjkMediaMeta.parse(player.getMediaMeta());
        Bundle video = meta == null ? null : videoStream(meta.mediaMeta);
        if (video == null) {
            return ScanStats.EMPTY;
        }
        String pixelFormat = video.getString("pix_fmt", "unknown");
        int depth = parseInt(video.getString("bits_per_raw_sample"));
        if (depth <= 0) {
            // Pixel format names carry the depth: yuv420p10le is 10-bit, yuv420p is 8-bit.
            String lower = pixelFormat.toLowerCase(Locale.US);
            depth = lower.contains("p10") ? 10 : lower.contains("p12") ? 12 : lower.startsWith("yuv") || lower.startsWith("nv12") ? 8 : 0;
        }
        // FFmpeg's field order: 1 is progressive, 2 to 5 are the interlaced orders, 0 is unknown.
        int fieldOrder = parseInt(video.getString("field_order"));
        String scan = fieldOrder == 1 ? "progressive" : fieldOrder >= 2 ? "interlaced" : "unknown";
        String codec = video.getString("codec_name", "") + " " + video.getString("codec_profile", "");
        String lowerCodec = codec.toLowerCase(Locale.US);
        boolean dolbyVision = lowerCodec.startsWith("dvh") || lowerCodec.startsWith("dva") || lowerCodec.contains("dolby vision");
        return new ScanStats(pixelFormat, depth, scan, colorName(video.getString("color_trc")),
                colorName(video.getString("color_primaries")), colorName(video.getString("color_space")), dolbyVision);
    }

    /** FFmpeg's colour names as shown: PQ, HLG, BT.709, BT.2020, BT.601; unknown ones as given. */
    public static String colorName(String value) {
        String lower = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if (lower.length() == 0 || "unknown".equals(lower) || "unspecified".equals(lower) || "reserved".equals(lower)) {
            return ScanStats.UNKNOWN;
        }
        if ("smpte2084".equals(lower)) return "PQ";
        if ("arib-std-b67".equals(lower)) return "HLG";
        if (lower.startsWith("bt2020")) return "BT.2020";
        if ("bt709".equals(lower)) return "BT.709";
        if ("smpte170m".equals(lower) || "bt470bg".equals(lower)) return "BT.601";
        return value.trim().toUpperCase(Locale.US);
    }

    /** The stream bundle the "video" index points at, or the first video stream listed. */
    public static Bundle videoStream(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        ArrayList<Bundle> streams = mediaMeta.getParcelableArrayList("streams");
        if (streams == null) {
            return null;
        }
        int index = parseInt(mediaMeta.getString("video"));
        if (index >= 0 && index < streams.size() && streams.get(index) != null) {
            return streams.get(index);
        }
        for (Bundle stream : streams) {
            if (stream != null && "video".equals(stream.getString("type"))) {
                return stream;
            }
        }
        return null;
    }

    /** Metadata values are strings; a missing or malformed one reads as -1. */
    public static int parseInt(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
