/*
 * Debounces a layout check for a WebSourceView using two modes that share the owner's pendingCheck
 * slot. Mode 0 cancels any pending check and posts a mode-1 task 350 ms later. Mode 1 clears the
 * slot and calls applyPendingLayout. Both modes first check that the captured web view, client and
 * position still match the owner's current state.
 */
package app.tv;

import android.webkit.WebView;

public final class DelayedCheckTask implements Runnable {
  public final int mode;

  public DelayedCheckTask(WebSourceView owner, WebView webView, WebSourceClient client,
                          int left, int top, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.webView = webView;
    this.client = client;
    this.left = left;
    this.top = top;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        WebSourceView owner = this.owner;
        WebView webView = this.webView;
        WebSourceClient client = this.client;
        int left = this.left;
        int top = this.top;
        // The snapshot taken at construction must still match: a swapped webView or client, a
        // moved position, or a detached view means this check is out of date.
        if (webView != owner.webView
            || client != owner.client
            || left != owner.currentLeft
            || top != owner.currentTop
            || !owner.isAttached(webView))
          break;
        // Cancelling the earlier check means repeated mode-0 runs within 350 ms leave only the
        // newest one pending.
        if (owner.pendingCheck != null) {
          owner.removeCallbacks(owner.pendingCheck);
        }
        owner.pendingCheck = new DelayedCheckTask(owner, webView, client, left, top, 1);
        owner.postDelayed(owner.pendingCheck, 350L);
        break;
      }
      default: {
        WebSourceView owner = this.owner;
        WebView webView = this.webView;
        WebSourceClient client = this.client;
        int left = this.left;
        int top = this.top;
        // The slot is cleared before validation, so this finished task is dropped even when the
        // checks below fail.
        owner.pendingCheck = null;
        if (webView != owner.webView
            || client != owner.client
            || left != owner.currentLeft
            || top != owner.currentTop
            || !owner.isAttached(webView)
            || !owner.isStillValid())
          break;
        owner.applyPendingLayout();
        break;
      }
    }
  }

  public final WebSourceView owner;
  public final WebView webView;
  public final WebSourceClient client;
  public final int left;
  public final int top;
}
