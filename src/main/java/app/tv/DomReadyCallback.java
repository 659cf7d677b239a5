/*
 * Callback for a WebView script evaluation, tied to one view and one load token.
 */
package app.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Reports "dom-ready" for the page when the injected readiness check returns {@code "true"}. */
public final class DomReadyCallback implements ValueCallback<String> {
    public final WebSourceTask task;
    public final WebView webView;
    public final int token;

    public DomReadyCallback(final WebSourceTask task, final WebView webView, final int token) {
        this.task = task;
        this.webView = webView;
        this.token = token;
    }

    @Override
    public void onReceiveValue(final String value) {
        if ("true".equals(value)) {
            final WebSourceView sourceView = task.owner;
            // The token check drops results from an older load or another view, so a late reply
            // never releases the overlay of the page now loading.
            if (sourceView.isCurrentLoad(webView, token)) {
                WebSourceView.releaseOverlay(sourceView, webView, token, "dom-ready");
            }
        }
    }
}
