package app.tv;

/**
 * Page widths for the web-view quality settings ("480p", "720p", "1080p", ...).
 */
public abstract class VideoQuality {
    /**
     * Width of a 16:9 frame of the given quality. Unknown or missing values give the 720p width.
     */
    public static int widthOf(String quality) {
        if (quality == null) return 1280;
        switch (quality.trim().toLowerCase(java.util.Locale.US)) {
            case "360p": return 640;
            case "480p": return 854;
            case "540p": return 960;
            case "1080p": return 1920;
            case "1440p": case "2k": return 2560;
            case "2160p": case "4k": return 3840;
            default: return 1280;
        }
    }
}
