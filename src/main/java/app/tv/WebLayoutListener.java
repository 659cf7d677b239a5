/*
 * Reapplies the host's viewport after any layout change, but only while the WebView it was created
 * for is still the host's current one.
 */
package app.tv;

import android.view.View;
import android.webkit.WebView;

public final class WebLayoutListener implements View.OnLayoutChangeListener {
    public final ChannelHostBridge owner;
    public final WebView webView;
    public WebLayoutListener(ChannelHostBridge view, WebView wv) { this.owner = view; this.webView = wv; }
    @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int oldRight, int ob) { if (owner.host.webView == webView) owner.host.applyViewport(); }
}
