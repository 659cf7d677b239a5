/*
 * Runs one of four deferred updates on a WebSourceView, chosen by mode. It can reapply scale and
 * viewport in scaled mode, install a gesture state on the web view in unscaled mode, hide the
 * status view, or refresh the view. Modes 0 to 2 recheck the view's flags at run time, so a task
 * posted before a state change does nothing once that state no longer fits.
 */
package app.tv;

import android.view.View;

import java.util.regex.Pattern;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final WebSourceView view;

    public WebViewTask(WebSourceView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                WebSourceView webSourceView = this.view;
                // The pending flag is cleared before the checks, so it is reset even when the view
                // is destroyed, unscaled or has no web view.
                webSourceView.scaleUpdatePending = false;
                if (webSourceView.webView != null && webSourceView.scaledMode && !webSourceView.destroyed) {
                    webSourceView.webView.setInitialScale(webSourceView.initialScale());
                    webSourceView.applyViewport();
                    webSourceView.refreshContent();
                    break;
                }
                break;
            case 1:
                WebSourceView webSourceView2 = this.view;
                if (!webSourceView2.destroyed && !webSourceView2.scaledMode && webSourceView2.webView != null) {
                    SourceWebView wv2 = (SourceWebView) this.view.webView;
                    // A gesture state is created only once per web view. It gets two
                    // BridgeCallback objects, modes 0 and 1, both tied to this task and the web
                    // view, and is then attached to the view. The cast assumes webView is a
                    // SourceWebView.
                    if (wv2.inputState == null) {
                        GestureState gestureState = wv2.inputState = new GestureState(wv2, new BridgeCallback(this, wv2, 0), new BridgeCallback(this, wv2, 1));
                        webSourceView2.attachGestureState(gestureState);
                    }
                }
                break;
            case 2:
                WebSourceView webSourceView3 = this.view;
                // The status view is hidden only if a hide is still pending when the task runs.
                if (webSourceView3.hideStatusPending) {
                    webSourceView3.statusView.setVisibility(View.GONE);
                    break;
                }
                break;
            default:
                // Value not used.
                Pattern pattern = WebSourceView.URL_PATTERN;
                // Unlike the other modes, refresh runs without checking whether the view is
                // destroyed.
                this.view.refresh();
                break;
        }
    }
}
