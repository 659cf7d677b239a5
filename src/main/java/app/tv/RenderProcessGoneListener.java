package app.tv;

import android.webkit.WebView;

/** Told when a WebView's renderer process has gone (crashed or was killed). */
public interface RenderProcessGoneListener {
    void onRenderProcessGone(WebView view, boolean crashed);
}
