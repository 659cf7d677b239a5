/*
 * Puts a second client in front of another WebViewClient. Each override except one forwards its
 * arguments unchanged to the wrapped client and returns that client's result, so the wrapped
 * client behaves as if it were installed directly. The exception is onRenderProcessGone: it goes
 * to the listener and is never forwarded. Both fields are set once in the constructor, and the
 * wrapper keeps no other state.
 */
package app.tv;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient (API 26+) that passes every callback to the wrapped client, except a gone
 * renderer: that goes to the listener and counts as handled, so the app is not killed with it.
 */
public final class WrappedWebViewClient extends WebViewClient {
    /**
     * Receives every callback except onRenderProcessGone; if it is null, the first forwarded
     * callback throws a NullPointerException.
     */
    public final WebViewClient client;
    /**
     * Told about a lost renderer instead of the wrapped client; the wrapped client never sees that
     * event.
     */
    public final RenderProcessGoneListener listener;

    public WrappedWebViewClient(WebViewClient client, RenderProcessGoneListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The flag is true only when detail exists and reports a crash; a null detail, or a
        // renderer the system ended itself, passes false.
        listener.onRenderProcessGone(view, detail != null && detail.didCrash());
        // Returning true tells the WebView the loss was handled; with false the framework would
        // end the app's process along with the renderer.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads are forwarded: the request form's default in WebViewClient calls the
        // string form, so whichever one the wrapped client overrides still takes effect.
        return client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        client.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        client.onPageCommitVisible(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Its returned response, or null to load normally, is passed back untouched, as with the
        // string overload below.
        return client.shouldInterceptRequest(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return client.shouldInterceptRequest(view, url);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        client.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        client.onReceivedError(view, request, error);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        client.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        client.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        client.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        client.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The proceed or cancel decision on the handler is left entirely to the wrapped client.
        client.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        client.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Answering the handler (credentials or cancel) is the wrapped client's job too.
        client.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Its answer decides whether the WebView keeps the key; onUnhandledKeyEvent below is
        // forwarded the same way.
        return client.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        client.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        client.onReceivedLoginRequest(view, realm, account, args);
    }

    /**
     * The wrapped client must answer the callback; this wrapper adds no choice of its own.
     */
    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        client.onSafeBrowsingHit(view, request, threatType, callback);
    }
}
