package app.tv;

import java.util.Locale;

/**
 * Whether the phone may offer the playing media as a file: it needs an http(s) URL and a length
 * (a live stream has none), as the download itself (TimedTextTask kind 2) does; a URL that is
 * being retried after a failure (MainActivity.cachedStreamUrl) is not offered.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean canDownload(String url, long durationMs, boolean retried) {
        if (url == null || retried || durationMs <= 0L) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
