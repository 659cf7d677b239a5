/*
 * Runs the callback at most once, even when the same instance is both posted on the web view and
 * called directly.
 */
package app.tv;

import android.webkit.WebView;

public final class OnceRunnable implements Runnable {
    public boolean done;
    public final WebView webView;
    public final DispatchTask2 callback;

    public OnceRunnable(WebView webView, DispatchTask2 dispatchTask2) {
        this.webView = webView;
        this.callback = dispatchTask2;
    }

    @Override
    public void run() {
        if (this.done) {
            return;
        }
        this.done = true;
        // Drops any still-queued post of this runnable.
        this.webView.removeCallbacks(this);
        this.callback.run();
    }
}
