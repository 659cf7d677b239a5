/*
 * Runnable whose mode selects one of three WebSourceResolver jobs. Mode 0 fails the pending
 * session with a timeout message. Mode 1 polls the page by running poll-page.js with a
 * WebViewCallback. Any other mode keeps the web view's playback alive by running keepalive.js.
 */
package app.tv;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

public final class ResolverTask implements Runnable {
    public final int mode;
    public final WebSourceResolver owner;

    public ResolverTask(WebSourceResolver o, int m) {
        this.owner = o;
        this.mode = m;
    }

    @Override
    public final void run() {
        int m = this.mode;
        WebSourceResolver resolver = this.owner;
        if (m == 0) {
            PageSession session = resolver.pendingSession;
            if (session != null) {
                resolver.failSession(session, "央视频解析超时");
            }
        } else if (m != 1) {
            // The keep-alive reposts keepAliveTask after 2500 ms, so the cycle continues only
            // while keepAlive is set and a web view exists.
            if (resolver.keepAlive && resolver.webView != null && Build.VERSION.SDK_INT >= 19) {
                try {
                    resolver.webView.onResume();
                    ScriptRunner.WebViewCompat.evaluate(resolver.webView, WebSourceResolver.loadScript("keepalive.js", null));
                } catch (Throwable t) {
                    Log.w("YangshipinResolver", "Unable to keep Yangshipin trace playback alive", t);
                }
                resolver.webView.postDelayed(resolver.keepAliveTask, 2500);
            }
        } else {
            PageSession session = resolver.pendingSession;
            WebView webView = resolver.webView;
            if (session != null && webView != null && Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(WebSourceResolver.loadScript("poll-page.js", null), new WebViewCallback(resolver, webView, session));
            }
        }
    }
}
