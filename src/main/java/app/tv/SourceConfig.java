/*
 * Holds the settings for one source, read once from a JSON object and then fixed. It gathers four
 * optional header values into an unmodifiable map, keeps webview and JS code strings and three
 * flags that default to false, and reads referer, user-agent and cookie strings through
 * JsonFields.
 */
package app.tv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SourceConfig {
    public final boolean enabled;
    public final Map headers;
    public final String webView;
    public final String jsCode;
    public final String url;
    public final boolean direct;
    public final boolean noReferer;
    public final boolean http1;
    public final String referer;
    public final String cookies;
    public final String userAgent;

    public SourceConfig(String url, JSONObject node, boolean enabled) {
        this.enabled = enabled;
        HashMap headers = new HashMap();
        String[] keys = new String[]{"UID", "APPID", "APPSIGN", "APPRANDOMSTR"};
        for (String key : keys) {
            // Each key is passed to JsonFields.optString twice. Only non-null, non-empty values
            // enter the map, so an absent key adds no header.
            String value = JsonFields.optString(node, key, key);
            if (value != null && value.length() > 0) headers.put(key, value);
        }
        // Wrapping the map keeps callers from changing the headers after construction.
        this.headers = Collections.unmodifiableMap(headers);
        // webview is trimmed and defaults to empty, so whitespace alone becomes empty. jscode is
        // kept as given.
        this.webView = node.optString("webview", "").trim();
        this.jsCode = node.optString("jscode", "");
        this.url = url;
        direct = node.optBoolean("direct", false);
        noReferer = node.optBoolean("noReferer", false);
        http1 = node.optBoolean("http1", false);
        // Each of these is read with a JSON key and a second string, the same pattern used for the
        // header keys above.
        referer = JsonFields.optString(node, "referer", "Referer");
        userAgent = JsonFields.optString(node, "userAgent", "User-Agent");
        cookies = JsonFields.optString(node, "cookies", "Cookie");
    }
}
