package app.tv;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a plug-in source address or a prepared HLS stream stands for.
 * <ul>
 * <li>A channel plug-in jar (MainActivity's JarSource.isJarUrl = isJarUrl): an https address whose
 * file name is the jar's SHA-256, "https://host/path/HEX.jar?key=value": name is the pinned
 * SHA-256 (also the local file name), url the download address, config the channel object handed
 * to ChannelPlugin.create (the address's query parameters, plus "url").</li>
 * <li>A web-page channel, "webview://https://host/page" (the form ChannelGuide builds and
 * MainActivity.isWebViewUrl tests): script is the page address that a site plug-in resolves
 * (load).</li>
 * <li>A prepared live HLS window: masterUrl as asked for, playlistUrl the media playlist that was
 * parsed and segmentUrls its segments.</li>
 * </ul>
 */
public final class SitePluginBridge {
    public static final String WEBVIEW_PREFIX = "webview://";

    public final String name;
    public final String url;
    public final JSONObject config;
    public final String script;
    public final String masterUrl;
    public final String playlistUrl;
    public final ArrayList<String> segmentUrls;

    /**
     * Parses a channel plug-in jar address. Throws when it is not one: not https, or its file name
     * is not a SHA-256 followed by ".jar".
     */
    public SitePluginBridge(String address) throws IOException {
        String sha = jarSha256(address);
        if (sha == null) throw new IOException("不是频道插件地址");
        address = address.trim();
        JSONObject channel = new JSONObject();
        try {
            String query = new URL(address).getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq == 0 || pair.length() == 0) continue;
                    channel.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            channel.put("url", address);
        } catch (JSONException e) {
            throw new IOException("频道插件配置无效", e);
        }
        name = sha;
        url = address;
        config = channel;
        script = null;
        masterUrl = null;
        playlistUrl = null;
        segmentUrls = null;
    }

    public SitePluginBridge(String masterUrl, String playlistUrl, List<String> segments) {
        this.masterUrl = masterUrl;
        this.playlistUrl = playlistUrl;
        this.segmentUrls = new ArrayList<String>(segments);
        name = null;
        url = null;
        config = null;
        script = null;
    }

    private SitePluginBridge(String pageUrl, boolean sitePage) {
        script = pageUrl;
        name = null;
        url = null;
        config = null;
        masterUrl = null;
        playlistUrl = null;
        segmentUrls = null;
    }

    /**
     * The page of a "webview://" address, or null for any other address. Throws when the page is
     * not an http or https address with a host.
     */
    public static SitePluginBridge load(String address) throws IOException {
        if (address == null || !address.regionMatches(true, 0, WEBVIEW_PREFIX, 0, WEBVIEW_PREFIX.length())) return null;
        String page = address.substring(WEBVIEW_PREFIX.length()).trim();
        if (!isPageUrl(page)) throw new IOException("站点插件地址无效");
        return new SitePluginBridge(page, true);
    }

    /**
     * True for the addresses that a site plug-in resolves: "webview://" followed by an http or
     * https page.
     */
    public static boolean isSupported(String address) {
        return address != null && address.regionMatches(true, 0, WEBVIEW_PREFIX, 0, WEBVIEW_PREFIX.length())
                && isPageUrl(address.substring(WEBVIEW_PREFIX.length()).trim());
    }

    /** True for a channel plug-in jar address (see the constructor). */
    public static boolean isJarUrl(String address) {
        return jarSha256(address) != null;
    }

    // The lower-case SHA-256 named by an https address's "HEX.jar" file name, or null.
    private static String jarSha256(String address) {
        if (address == null) return null;
        try {
            URL parsed = new URL(address.trim());
            if (!"https".equalsIgnoreCase(parsed.getProtocol()) || parsed.getHost().length() == 0) return null;
            String path = parsed.getPath();
            String file = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.US);
            if (!file.matches("[a-f0-9]{64}\\.jar")) return null;
            return file.substring(0, 64);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static boolean isPageUrl(String page) {
        try {
            URL parsed = new URL(page);
            String protocol = parsed.getProtocol().toLowerCase(Locale.US);
            return ("http".equals(protocol) || "https".equals(protocol)) && parsed.getHost().length() > 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
