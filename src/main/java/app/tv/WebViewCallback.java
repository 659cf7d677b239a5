package app.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The answer of poll-page.js for one page session: a stream address completes the session, an
 * error text shown by the page fails it, anything else polls again.
 */
public final class WebViewCallback implements ValueCallback<String> {
    public final WebSourceResolver resolver;
    public final WebView webView;
    public final PageSession session;

    public WebViewCallback(WebSourceResolver resolver, WebView webView, PageSession session) {
        this.resolver = resolver;
        this.webView = webView;
        this.session = session;
    }

    @Override
    public final void onReceiveValue(String value) {
        // A replaced page or a finished session ignores late answers.
        if (resolver.webView != webView || resolver.pendingSession != session) return;
        String url = "";
        String error = "";
        try {
            // The script returns JSON.stringify(...), which evaluateJavascript hands over as a
            // JSON string literal.
            Object text = value == null ? null : new JSONTokener(value).nextValue();
            if (text instanceof String) {
                JSONObject state = new JSONObject((String) text);
                url = state.optString("url", "");
                error = state.optString("error", "");
            }
        } catch (Exception ignored) {
        }
        if (url.length() > 0) {
            resolver.complete(session, url);
        } else if (error.length() > 0) {
            resolver.failSession(session, error);
        } else {
            session.polls++;
            webView.removeCallbacks(resolver.pollTask);
            webView.postDelayed(resolver.pollTask, WebSourceResolver.POLL_MS);
        }
    }
}
