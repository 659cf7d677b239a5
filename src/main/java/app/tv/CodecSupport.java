package app.tv;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Locale;

/** Codec names as IJK reports them, and what the device's hardware video decoders can take. */
public final class CodecSupport {
    private CodecSupport() {
    }

    /** Lower case and trimmed; null gives "". */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /** The MediaCodec MIME type of an FFmpeg codec name, or null when there is none. */
    public static String mimeType(String codecName) {
        String name = normalize(codecName);
        if (name.equals("h264") || name.equals("avc") || name.equals("avc1")) return "video/avc";
        if (name.equals("hevc") || name.equals("h265") || name.equals("hev1") || name.equals("hvc1")) return "video/hevc";
        if (name.equals("vp9")) return "video/x-vnd.on2.vp9";
        if (name.equals("vp8")) return "video/x-vnd.on2.vp8";
        if (name.equals("av1")) return "video/av01";
        if (name.equals("mpeg2video")) return "video/mpeg2";
        if (name.equals("mpeg4")) return "video/mp4v-es";
        return null;
    }

    /** The 10-bit profiles MediaCodecInfo lists for the MIME type; empty when it has none. */
    private static int[] tenBitProfiles(String mime) {
        if ("video/hevc".equals(mime)) {
            return new int[]{MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus};
        }
        if ("video/avc".equals(mime)) {
            return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10};
        }
        if ("video/x-vnd.on2.vp9".equals(mime)) {
            return new int[]{MediaCodecInfo.CodecProfileLevel.VP9Profile2, MediaCodecInfo.CodecProfileLevel.VP9Profile3,
                    MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR, MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR,
                    MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus, MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR10Plus};
        }
        if ("video/av01".equals(mime)) {
            return new int[]{MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
                    MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10,
                    MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus};
        }
        return new int[0];
    }

    private static boolean isSoftware(String codecName) {
        String name = normalize(codecName);
        return name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw.");
    }

    /**
     * Whether a hardware decoder for mime lists a 10-bit profile: TRUE or FALSE, or null when that
     * can't be told (no MIME type, API below 21, no hardware decoder for it). profileName is the
     * stream's profile as IJK names it ("Main 10", "High 10"); an H.264 stream is only counted
     * as 10-bit for a decoder when the name says High 10.
     */
    public static Boolean supportsTenBit(String mime, String profileName) {
        if (mime == null || Build.VERSION.SDK_INT < 21) {
            return null;
        }
        int[] wanted = tenBitProfiles(mime);
        if ("video/avc".equals(mime) && !normalize(profileName).replace(" ", "").startsWith("high10")) {
            return null;
        }
        boolean found = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || isSoftware(info.getName())) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                found = true;
                MediaCodecInfo.CodecCapabilities caps;
                try {
                    caps = info.getCapabilitiesForType(type);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                    for (int profile : wanted) {
                        if (level.profile == profile) {
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        }
        return found ? Boolean.FALSE : null;
    }
}
