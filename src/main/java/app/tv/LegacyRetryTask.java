package app.tv;

import android.webkit.WebView;

/**
 * Reloads a main document whose HTTPS load failed on a pre-Lollipop WebView. The client has
 * already marked the URL as pending, so the reload is served through its intercepting path.
 * Kind 1 is the only kind WebSourceClient posts.
 */
public final class LegacyRetryTask implements Runnable {
    public final WebSourceClient client;
    public final WebView webView;
    public final String url;
    public final int kind;

    public LegacyRetryTask(WebSourceClient client, WebView webView, String url, int kind) {
        this.client = client;
        this.webView = webView;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A retry posted for a WebView that has since been replaced does nothing.
        if (client.owner.webView != webView || client.owner.client != client) return;
        webView.loadUrl(url);
    }
}
