/*
 * Keeps web pages from showing JavaScript dialogs. Alerts and confirms are cancelled and
 * before-unload prompts are confirmed. Each handler returns true, so WebView shows no dialog of
 * its own.
 */
package app.tv;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class JsDialogSuppressingClient extends WebChromeClient {
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // Confirming lets navigation away from the page go ahead without a prompt.
        result.confirm();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }
}
