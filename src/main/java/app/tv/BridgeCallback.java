package app.tv;

/**
 * The web view's answer to its GestureState. kind 0: the page's touch helper answered, so mouse
 * drags go to the page; other kinds: the state ended (no answer, or the renderer is gone), so the
 * mouse no longer hovers the page. A WebView that is no longer the owner's current one changes
 * nothing.
 */
public final class BridgeCallback implements Runnable {
    public final WebViewTask task;
    public final SourceWebView view;
    public final int kind;

    public BridgeCallback(WebViewTask task, SourceWebView view, int kind) {
        this.task = task;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WebSourceView owner = task.view;
        if (owner.webView != view || owner.destroyed) return;
        if (kind == 0) {
            owner.attachGestureState(view.inputState);
        } else {
            owner.attachGestureState(null);
        }
    }
}
