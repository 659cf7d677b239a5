package app.tv;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves playlist entries against the playlist's own address. */
public final class UrlResolver {
    private UrlResolver() {
    }

    /**
     * An entry that already is an absolute URL is returned as it stands; anything else is resolved
     * against base, so "seg1.ts" under http://h/live/index.m3u8 gives http://h/live/seg1.ts.
     */
    public static URI resolve(URI base, String reference) {
        String ref = reference.trim();
        URI uri;
        try {
            uri = URI.create(ref);
        } catch (IllegalArgumentException e) {
            // Spaces and other characters a URI may not hold are escaped before resolving.
            uri = URI.create(ref.replace(" ", "%20").replace("|", "%7C").replace("^", "%5E"));
        }
        if (uri.isAbsolute()) {
            return uri;
        }
        return base.resolve(uri);
    }

    // ---- web pages (WebSourceClient) ---------------------------------------------------------

    /**
     * Answers a WebView request itself. inline: value is the document to answer with (mimeType,
     * default text/html). Otherwise url is fetched through the app's HTTP stack (modern TLS, for
     * WebViews whose own TLS fails) with value as its Cookie header. A failure goes to callback and
     * gives null, so the WebView loads the address itself.
     */
    public static WebResourceResponse resolve(String url, String mimeType, String value, ResponseFactory factory,
            InterceptCallback callback, boolean inline) {
        if (inline) {
            if (value == null) {
                callback.failed("no document for " + url);
                return null;
            }
            return factory.create(200, "OK", mimeType == null || mimeType.length() == 0 ? "text/html; charset=UTF-8" : mimeType,
                    new HashMap<String, String>(), new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpURLConnection connection = HttpClientHolder.open(new URL(url));
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", factory.userAgent());
            if (value != null && value.length() > 0) connection.setRequestProperty("Cookie", value);
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String type = connection.getContentType();
            return factory.create(status, connection.getResponseMessage(), type == null ? mimeType : type, headers,
                    body == null ? new ByteArrayInputStream(new byte[0]) : body);
        } catch (IOException | RuntimeException e) {
            Log.w("WebSourceView", "Intercepted load failed: " + url, e);
            callback.failed(e.getMessage() == null ? e.toString() : e.getMessage());
            return null;
        }
    }

    /**
     * Runs the owner's enabled user scripts in the page (once per document each) and, while WebRTC
     * is off, takes RTCPeerConnection from it. Only a SourceWebView has an owner with scripts.
     */
    public static void attach(WebView view) {
        if (!(view instanceof SourceWebView) || Build.VERSION.SDK_INT < 19) return;
        WebSourceView owner = ((SourceWebView) view).owner;
        StringBuilder script = new StringBuilder("(function(){");
        if (!owner.webRtc) {
            script.append("try{if(window.RTCPeerConnection||window.webkitRTCPeerConnection){window.RTCPeerConnection=undefined;"
                    + "window.webkitRTCPeerConnection=undefined;}}catch(e){}");
        }
        if (owner.userScriptEnabled) {
            try {
                JSONArray scripts = new JSONArray(owner.userScripts);
                for (int i = 0; i < scripts.length(); i++) {
                    JSONObject item = scripts.optJSONObject(i);
                    if (item == null || !item.optBoolean("enabled", true)) continue;
                    String source = item.optString("source", "");
                    if (source.trim().length() == 0) continue;
                    String flag = JSONObject.quote("__ntvUserScript_" + item.optString("id", String.valueOf(i)));
                    script.append("if(!window[").append(flag).append("]){window[").append(flag).append("]=true;try{")
                            .append(source).append("\n}catch(e){console.warn('User script: '+e);}}");
                }
            } catch (org.json.JSONException e) {
                Log.w("WebSourceView", "Invalid user scripts", e);
            }
        }
        script.append("})();");
        ScriptRunner.WebViewCompat.evaluate(view, script.toString());
    }

    /** Stores one text setting in the app's preferences. */
    public static void putSetting(Context context, String key, String value) {
        context.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Caps a label's width in pixels; Integer.MAX_VALUE lifts the cap. */
    public static void setMaxWidth(android.widget.TextView view, int width) {
        view.setMaxWidth(width);
    }
}
