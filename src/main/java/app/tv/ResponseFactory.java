package app.tv;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the WebResourceResponse a WebSourceClient answers a request with. kind 0: a response
 * fetched for the page, passed on with the network's status and headers; kind 1: a document the
 * app serves itself, never cached by the WebView.
 */
public final class ResponseFactory {
    public final WebView view;
    public final int kind;

    public ResponseFactory(WebView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    /** The WebView's default identity (safe off the UI thread, unlike its settings). */
    public final String userAgent() {
        return WebSettings.getDefaultUserAgent(view.getContext());
    }

    public final WebResourceResponse create(int status, String reason, String contentType, Map<String, String> headers,
            InputStream body) {
        String mime = "text/html";
        String charset = null;
        if (contentType != null && contentType.length() > 0) {
            String[] parts = contentType.split(";");
            mime = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) charset = part.substring(8).trim().replace("\"", "");
            }
        }
        Map<String, String> responseHeaders = new HashMap<>();
        if (kind == 0) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey().toLowerCase(Locale.US);
                // The body is handed over decoded and whole, so length and encoding no longer hold.
                if (!name.equals("content-length") && !name.equals("content-encoding") && !name.equals("transfer-encoding")) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
        } else {
            responseHeaders.putAll(headers);
            responseHeaders.put("Cache-Control", "no-store");
        }
        // WebResourceResponse refuses an empty reason and status codes outside 100-599 except 3xx.
        int code = status < 100 || status > 599 || (status >= 300 && status < 400) ? 200 : status;
        String text = reason == null || reason.trim().length() == 0 ? (code == 200 ? "OK" : "Status " + code) : reason;
        return new WebResourceResponse(mime, charset, code, text, responseHeaders, body);
    }
}
