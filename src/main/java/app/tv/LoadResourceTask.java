package app.tv;

import android.webkit.WebView;

/**
 * A resource load reported 100 ms after onLoadResource; dropped when a new page started since
 * (loadStamp changed), the client was replaced or the WebView is no longer the current one.
 */
public final class LoadResourceTask implements Runnable {
    public final WebSourceClient client;
    public final long checkId;
    public final WebView webView;
    public final String url;

    public LoadResourceTask(WebSourceClient client, long checkId, WebView webView, String url) {
        this.client = client;
        this.checkId = checkId;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void run() {
        WebSourceView owner = client.owner;
        if (owner.loadStamp != checkId || owner.client != client || !owner.isCurrentView(webView)) return;
        owner.dispatchRequest(webView, client, url, null);
    }
}
