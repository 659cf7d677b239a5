package app.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * The DOM-ready check run when a page finished: a ready document releases the loading card and
 * has its state read; one still loading is checked again through the load's progress check.
 * Answers for a newer page, another client or WebView, or another address are dropped.
 */
public final class ScriptCallback implements ValueCallback<String> {
    public final WebSourceView owner;
    public final WebSourceClient client;
    public final long stamp;
    public final WebView view;
    public final String url;

    public ScriptCallback(WebSourceView owner, WebSourceClient client, long stamp, WebView view, String url) {
        this.owner = owner;
        this.client = client;
        this.stamp = stamp;
        this.view = view;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (owner.loadStamp != stamp || owner.client != client || !owner.isCurrentView(view)
                || !WebSourceView.isSameUrl(url, owner.currentUrl)) return;
        if ("true".equals(value)) {
            WebSourceView.releaseOverlay(owner, view, owner.loadId, "dom-ready");
            owner.postRefresh(0L);
        } else {
            owner.scheduleCheck(view, owner.loadId, 500L);
        }
    }
}
