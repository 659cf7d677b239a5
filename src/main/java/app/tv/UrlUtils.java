package app.tv;

import java.util.Locale;

/** Address helpers of the playback and management code. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** The page of a "webview://" address (prefix matched without regard to case), else url itself. */
    public static String unwrap(String url) {
        if (url != null && url.regionMatches(true, 0, SitePluginBridge.WEBVIEW_PREFIX, 0, SitePluginBridge.WEBVIEW_PREFIX.length())) {
            return url.substring(SitePluginBridge.WEBVIEW_PREFIX.length()).trim();
        }
        return url;
    }

    /**
     * The key of a web resolve request: host, client id and the channel's highest definition,
     * hashed together (KeyHasher), so one client asking one host for one definition gets one key.
     */
    public static String buildRequestKey(String host, String clientId, String maxDefinition) {
        return KeyHasher.hash(host, clientId + "\n" + (maxDefinition == null ? "" : maxDefinition));
    }

    /**
     * The address itself when it can be fetched directly (http or https), or null when it first
     * needs a resolve (a "webview://" page, a plug-in or any other scheme).
     */
    public static String findDirectUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://") ? trimmed : null;
    }
}
