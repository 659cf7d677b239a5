/*
 * Delayed jobs for a WebSourceView, each tied to the WebView and load token current when it was
 * posted. Every kind first checks that this WebView is still the owner's and the token still
 * matches, so a task from an earlier load does nothing. Kind 0 and the default kind check this
 * inline and also require active and not suspended; kinds 1 to 3 use isCurrentLoad. Kind 0
 * reloads, kind 1 releases the loading overlay on timeout, kind 2 starts load tracking and runs a
 * DOM-ready check, kind 3 releases the overlay at full progress, and other kinds call refresh.
 */
package app.tv;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

public final class WebSourceTask implements Runnable {
    public final int kind;
    public final int token;
    public final WebSourceView owner;
    public final WebView webView;

    public WebSourceTask(WebSourceView owner, WebView webView, int token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.webView = webView;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WebSourceView view = owner;
                if (webView == view.webView && view.active && view.loadId == token && !view.suspended) {
                    view.prepareForReload(webView);
                    // The initial scale is re-applied before reload, so the reloaded page starts
                    // at the owner's scale.
                    owner.webView.setInitialScale(owner.initialScale());
                    owner.webView.reload();
                    break;
                }
                break;
            }
            case 1: {
                WebSourceView view = owner;
                WebView w = webView;
                int t = token;
                if (view.isCurrentLoad(w, t)) {
                    Log.w("WebSourceView", "Web loading timeout released overlay progress=" + w.getProgress() + " url=" + w.getUrl());
                    WebSourceView.releaseOverlay(view, w, t, "timeout");
                }
                break;
            }
            case 2: {
                WebSourceView view = owner;
                final WebView w = webView;
                final int t = token;
                if (view.isCurrentLoad(w, t)) {
                    // Tracking starts at most once per load: only when a load state exists, has
                    // not started yet and shouldStart accepts the source.
                    if (view.loadState != null && !view.loadState.started && WebLoadState.shouldStart(view.source)) {
                        view.loadState.start();
                    }
                    // Below API 19 the DOM-ready check is skipped, since WebView script evaluation
                    // with a result callback exists only from API 19.
                    if (Build.VERSION.SDK_INT >= 19) {
                        ScriptRunner.WebViewCompat.evaluate(w, new DomReadyCallback(this, w, t));
                    }
                }
                break;
            }
            case 3: {
                WebSourceView view = owner;
                WebView w = webView;
                int t = token;
                // The overlay is released only when the load is current and progress has reached
                // 100.
                if (view.isCurrentLoad(w, t) && w.getProgress() >= 100) {
                    WebSourceView.releaseOverlay(view, w, t, "progress=100");
                }
                break;
            }
            default: {
                WebSourceView view = owner;
                if (webView == view.webView && view.active && view.loadId == token && !view.suspended) {
                    view.refresh();
                    break;
                }
                break;
            }
        }
    }
}
