/*
 * Turns an evaluateJavascript result into a JSONObject for the context-menu callback, which is
 * called exactly once for each value.
 */
package app.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebSourceView 内 WebView.evaluateJavascript 的回调，把脚本结果解析为 JSON 后交给回调；页面已切换或已释放时交出空对象，解析失败时交出备用结果。
 */
public final class WebEvaluateCallback implements ValueCallback {
    public final WebSourceView source;
    public final WebView webView;
    public final long token;
    public final ContextMenuCallback callback;

    public WebEvaluateCallback(WebSourceView source, WebView webView, long token, ContextMenuCallback callback) {
        this.source = source;
        this.webView = webView;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String json = (String) value;
        // A stale result yields an empty object: one from a replaced view, an older load stamp, a
        // page that is not ready, or a destroyed source.
        if (this.webView != this.source.webView || this.token != this.source.loadStamp || !this.source.pageReady || this.source.destroyed) {
            this.callback.showContextMenu(new JSONObject());
            return;
        }
        try {
            // Wrapping the JSON-encoded value in brackets parses it as one element, and optString
            // unwraps a quoted string, so "\"{}\"" becomes "{}"; any parse failure falls back.
            JSONArray array = new JSONArray("[" + json + "]");
            JSONObject root = new JSONObject(array.optString(0, "{}"));
            this.callback.showContextMenu(root);
        } catch (Exception ignored) {
            this.callback.showContextMenu(this.source.fallbackResult());
        }
    }
}
