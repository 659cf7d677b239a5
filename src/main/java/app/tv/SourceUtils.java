package app.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Resolves a custom http(s) source before it is played. Dynamic sources are addresses served by a
 * script, whose answer changes from call to call: a redirect to the current stream, the playlist
 * itself, or the stream address as plain text. One GET follows the redirects, and what comes back
 * decides how the source is played: a web page in the WebView, direct media straight to the
 * player, an HLS playlist through the proxy with its body handed over.
 */
public final class SourceUtils {
    /** Script addresses (php, asp, jsp ...), which are resolved again for every play. */
    public static final Pattern URL_PATTERN = Pattern.compile(
            "^https?://[^\\s/?#]+/[^\\s?#]*\\.(php|asp|aspx|jsp|cgi|do|action)([?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    /** A playlist or an address answer larger than this is not read. */
    public static final int MAX_BODY = 2097152;

    public static final OkUrlFactory HTTP = new OkUrlFactory(new OkHttpClient.Builder()
            .dns(new CachingDns(Dns.SYSTEM))
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build());

    /** True for a dynamic source, one that only a fresh resolve turns into a stream address. */
    public static boolean isSupported(String url) {
        return url != null && URL_PATTERN.matcher(url.trim()).matches();
    }

    /**
     * Fetches url once. A web page gives isStream (played in the WebView; isProxied when a redirect
     * led there, so the page is loaded afresh); an HLS playlist gives its final address and body;
     * an answer that is just an address gives that address; anything else is media at the final
     * address, isPlayable when it is a file the player opens directly.
     */
    public static ResolvedSource resolve(String url) throws IOException {
        HttpURLConnection connection = HTTP.open(new URL(url));
        try {
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + url);
            }
            String finalUrl = connection.getURL().toString();
            String type = connection.getContentType();
            type = type == null ? "" : type.toLowerCase(Locale.US);
            if (type.startsWith("text/html") || type.startsWith("application/xhtml")) {
                return new ResolvedSource(finalUrl, false, true, !finalUrl.equals(url), null);
            }
            boolean playlist = HlsPlayer.isPlaylistType(finalUrl, type);
            if (!playlist && !type.startsWith("text/") && !type.startsWith("application/json")) {
                return new ResolvedSource(finalUrl, isMedia(finalUrl, type), false);
            }
            byte[] body = readBody(connection.getInputStream(), MAX_BODY);
            String text = new String(body, HlsPlayer.CHARSET).trim();
            if (text.startsWith("#EXTM3U")) {
                return new ResolvedSource(finalUrl, false, false, false, body);
            }
            // A script that answers with the stream address itself.
            if ((text.startsWith("http://") || text.startsWith("https://")) && !text.matches("(?s).*\\s.*")) {
                return new ResolvedSource(text, MainActivity.isDirectMediaUrl(text), false);
            }
            return new ResolvedSource(finalUrl, isMedia(finalUrl, type), false);
        } finally {
            connection.disconnect();
        }
    }

    /** Audio or video that is not a playlist, or a media file by its path. */
    public static boolean isMedia(String url, String type) {
        if ((type.startsWith("video/") || type.startsWith("audio/")) && !type.contains("mpegurl")) {
            return true;
        }
        return MainActivity.isDirectMediaUrl(url);
    }

    public static byte[] readBody(InputStream in, int limit) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (out.size() + n > limit) {
                    throw new IOException("Response larger than " + limit + " bytes");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
