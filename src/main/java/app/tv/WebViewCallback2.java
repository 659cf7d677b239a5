/*
 * Passes a load failure to the WebView's message queue by posting an ActionRunnable, variant 5,
 * that carries the owner, view, script and failure message.
 */
package app.tv;

import android.view.View;
import android.webkit.WebView;

public final class WebViewCallback2 implements LoadFailureListener {
    public final WebSourceClient owner;
    public final WebView webView;
    public final String script;
    public WebViewCallback2(WebSourceClient owner, WebView webView, String script) { this.owner = owner; this.webView = webView; this.script = script; }
    @Override
    public final void onFailure(String message) { View socketHost = webView; socketHost.post(new ActionRunnable(owner, socketHost, script, message, 5)); }
}
