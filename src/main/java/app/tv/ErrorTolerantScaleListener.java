package app.tv;

import android.util.Log;
import android.view.ScaleGestureDetector;

/**
 * Pinch zoom on a SourceWebView. A WebView whose renderer is gone throws from zoomBy; such errors
 * end the gesture instead of crashing the app.
 */
public final class ErrorTolerantScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final SourceWebView webView;

    public ErrorTolerantScaleListener(SourceWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (webView.disabled) return false;
        try {
            // zoomBy accepts factors from 0.01 to 100 only.
            float factor = Math.max(0.01f, Math.min(100f, detector.getScaleFactor()));
            webView.zoomBy(factor);
            return true;
        } catch (RuntimeException e) {
            Log.w("WebSourceView", "Pinch zoom failed", e);
            return false;
        }
    }
}
