package app.tv;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a plug-in source address or a prepared HLS stream stands for.
 * <ul>
 * <li>A channel plug-in jar, "jar+https://host/plugin.jar#sha256=HEX&amp;config=JSON": name is the
 * pinned SHA-256 (also the jar's file name), url the download address, config the channel object
 * handed to ChannelPlugin.create.</li>
 * <li>A site-plug-in page, "cjs+https://host/page": script is the page address the site plug-in
 * resolves (load).</li>
 * <li>A prepared live HLS window: masterUrl as asked for, playlistUrl the media playlist that was
 * parsed and segmentUrls its segments.</li>
 * </ul>
 */
public final class SitePluginBridge {
    public static final String JAR_PREFIX = "jar+";
    public static final String CJS_PREFIX = "cjs+";

    public final String name;
    public final String url;
    public final JSONObject config;
    public final String script;
    public final String masterUrl;
    public final String playlistUrl;
    public final ArrayList<String> segmentUrls;

    /**
     * Parses a channel plug-in jar address. Throws when it is not one, has no valid SHA-256, is not
     * https, or its config is not a JSON object.
     */
    public SitePluginBridge(String address) throws IOException {
        if (address == null || !address.regionMatches(true, 0, JAR_PREFIX, 0, JAR_PREFIX.length())) {
            throw new IOException("不是频道插件地址");
        }
        String rest = address.substring(JAR_PREFIX.length());
        int hash = rest.indexOf('#');
        String location = hash < 0 ? rest : rest.substring(0, hash);
        String sha = null;
        String configText = "{}";
        if (hash >= 0) {
            for (String pair : rest.substring(hash + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = pair.substring(0, eq);
                String value = decode(pair.substring(eq + 1));
                if ("sha256".equals(key)) sha = value.toLowerCase(Locale.US);
                else if ("config".equals(key)) configText = value;
            }
        }
        if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new IOException("频道插件缺少 SHA-256");
        if (!location.toLowerCase(Locale.US).startsWith("https://")) throw new IOException("频道插件必须使用 HTTPS 地址");
        try {
            config = new JSONObject(configText);
        } catch (JSONException e) {
            throw new IOException("频道插件配置无效", e);
        }
        name = sha;
        url = location;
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
     * The site-plug-in page of a "cjs+" address, or null for any other address. Throws when the
     * page is not http or https.
     */
    public static SitePluginBridge load(String address) throws IOException {
        if (address == null || !address.regionMatches(true, 0, CJS_PREFIX, 0, CJS_PREFIX.length())) return null;
        String page = address.substring(CJS_PREFIX.length()).trim();
        String lower = page.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) throw new IOException("站点插件地址无效");
        return new SitePluginBridge(page, true);
    }

    /**
     * True for the addresses that only a plug-in can play ("cjs+" and "jar+").
     */
    public static boolean isSupported(String address) {
        return address != null && (address.regionMatches(true, 0, CJS_PREFIX, 0, CJS_PREFIX.length())
                || address.regionMatches(true, 0, JAR_PREFIX, 0, JAR_PREFIX.length()));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
