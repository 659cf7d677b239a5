package app.tv;

import android.webkit.JavascriptInterface;

/**
 * What a running CJS site script sees as window.ntvKu9 (the name of the Ku9 scripts' interface,
 * ScriptRequest, whose resolve / reject it shares): its answer, progress messages and a small
 * key-value cache. Calls of a stale bridge (isStale) are dropped. The answer goes to
 * resultCallback, set by the runner before the script starts.
 */
public abstract class JsBridge {
    public volatile SiteLoader.Result resultCallback;
    /** The options of the request, as JSON text (getOptions). */
    public volatile String options = "{}";

    public abstract boolean isStale();

    public abstract void reportError(String message);

    public abstract void reportStatus(String message);

    public abstract String getCache(String key);

    public abstract void setCache(String key, String data, double ttl);

    @JavascriptInterface
    public final void resolve(String url) {
        if (isStale()) return;
        SiteLoader.Result callback = resultCallback;
        if (url == null || url.trim().length() == 0) {
            reportError("\u7ad9\u70b9\u63d2\u4ef6\u6ca1\u6709\u8fd4\u56de\u64ad\u653e\u5730\u5740");
        } else if (callback != null) {
            callback.post(url.trim());
        }
    }

    @JavascriptInterface
    public final void reject(String message) {
        if (isStale()) return;
        reportError(message == null || message.length() == 0 ? "\u7ad9\u70b9\u63d2\u4ef6\u89e3\u6790\u5931\u8d25" : message);
    }

    @JavascriptInterface
    public final void status(String message) {
        if (!isStale() && message != null) reportStatus(message);
    }

    @JavascriptInterface
    public final String getOptions() {
        return options;
    }
}
