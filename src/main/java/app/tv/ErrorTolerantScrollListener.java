package app.tv;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drag scrolling on a SourceWebView. A WebView whose renderer is gone throws from scrollBy; such
 * errors end the gesture instead of crashing the app.
 */
public final class ErrorTolerantScrollListener extends GestureDetector.SimpleOnGestureListener {
    public final SourceWebView webView;

    public ErrorTolerantScrollListener(SourceWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
        if (webView.disabled) return false;
        try {
            webView.scrollBy(Math.round(distanceX), Math.round(distanceY));
            return true;
        } catch (RuntimeException e) {
            Log.w("WebSourceView", "Drag scroll failed", e);
            return false;
        }
    }
}
