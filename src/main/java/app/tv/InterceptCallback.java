package app.tv;

import android.util.Log;
import android.webkit.WebView;

/**
 * Hears a failed intercepted load of url. For the legacy HTTPS retry it marks the retry as failed,
 * so that the WebView's own error for the address is reported (WebSourceClient.onReceivedError).
 */
public final class InterceptCallback {
    public final WebSourceClient client;
    public final WebView view;
    public final String url;

    public InterceptCallback(WebSourceClient client, WebView view, String url) {
        this.client = client;
        this.view = view;
        this.url = url;
    }

    public final void failed(String message) {
        Log.w("WebSourceView", "Intercepted load of " + url + " failed: " + message);
        synchronized (client) {
            if (WebSourceView.normalizeUrl(url).equals(client.retryUrl)) client.retryFailed = true;
        }
    }
}
