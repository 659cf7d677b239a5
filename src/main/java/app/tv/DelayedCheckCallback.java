/*
 * Runs the wrapped DelayedCheckTask once the WebView reports the requested visual state, ignoring
 * the request id.
 */
package app.tv;

import android.webkit.WebView;

public final class DelayedCheckCallback extends WebView.VisualStateCallback {
    public final DelayedCheckTask task;

    public DelayedCheckCallback(DelayedCheckTask task) {
        this.task = task;
    }

    @Override
    public void onComplete(long result) {
        task.run();
    }
}
