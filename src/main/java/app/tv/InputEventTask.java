package app.tv;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

/** Applies one remote input event (cursor, keys, text) to the activity. */
public final class InputEventTask implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final float x;
    public final float y;
    public final int deltaX;
    public final int deltaY;
    public final float zoomScale;
    public final int keyCode;
    public final int metaState;
    public final String text;

    public InputEventTask(MainActivity activity, String action, float x, float y, int dx, int dy,
            float zoomScale, int keyCode, int metaState, String text) {
        this.activity = activity;
        this.action = action;
        this.x = x;
        this.y = y;
        this.deltaX = dx;
        this.deltaY = dy;
        this.zoomScale = zoomScale;
        this.keyCode = keyCode;
        this.metaState = metaState;
        this.text = text;
    }

    @Override
    public void run() {
        // Back works even when the fly mouse is inactive.
        if ("back".equals(action) || ("key".equals(action) && keyCode == KeyEvent.KEYCODE_BACK)) {
            activity.releaseMouse(true);
            activity.onBackPressed();
            return;
        }
        // Every other action is ignored unless the fly mouse is active.
        if (!activity.flyMouseActive) {
            return;
        }
        // A move returns before the pending cursor task is flushed.
        if ("move".equals(action)) {
            activity.moveCursor(x, y);
            return;
        }
        // Runs the queued cursor task now, once, instead of later, before the action is applied.
        activity.rootLayout.removeCallbacks(activity.pendingCursorTask);
        activity.pendingCursorTask.run();
        if ("click".equals(action)) {
            // A click is synthesized only when no press is already held.
            if (!activity.mouseDown) {
                activity.pressMouse();
                activity.releaseMouse(false);
            }
        } else if ("rightclick".equals(action)) {
            activity.releaseMouse(true);
            // The press uses button 2, and finally restores 1 even if the press throws.
            activity.pointerButton = 2;
            try {
                if (!activity.mouseDown) {
                    activity.pressMouse();
                    activity.releaseMouse(false);
                }
            } finally {
                activity.pointerButton = 1;
            }
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive() && activity.flyMouseCursor != null) {
                View root = activity.rootLayout;
                if (root != null) {
                    // 把光标坐标换算成屏幕坐标
                    int[] location = new int[2];
                    root.getLocationOnScreen(location);
                    float left = location[0];
                    FlyMouseCursorView cursor = activity.flyMouseCursor;
                    // Synced before each coordinate read.
                    cursor.syncPosition();
                    float screenX = left + cursor.cursorX;
                    float top = location[1];
                    cursor = activity.flyMouseCursor;
                    cursor.syncPosition();
                    float screenY = top + cursor.cursorY;
                    // If the page does not take the right click, its own context menu opens at the
                    // same point.
                    if (!activity.webSourceView.dispatchRightClick(screenX, screenY)) {
                        activity.webSourceView.showContextMenu(screenX, screenY, new ContextMenuBuilder(activity.webSourceView, screenX, screenY));
                        activity.refreshCursor();
                    }
                }
            }
        } else if ("down".equals(action)) {
            activity.pressMouse();
        } else if ("up".equals(action)) {
            activity.releaseMouse(false);
        } else if ("cancel".equals(action)) {
            activity.releaseMouse(true);
        } else if ("scroll".equals(action)) {
            activity.releaseMouse(true);
            activity.scrollWeb(deltaX, deltaY);
        } else if ("webBack".equals(action) || "webForward".equals(action)) {
            activity.releaseMouse(true);
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive()) {
                if ("webBack".equals(action)) {
                    activity.webSourceView.goBack();
                } else {
                    activity.webSourceView.navigateForward();
                }
            }
        } else if ("zoom".equals(action)) {
            activity.releaseMouse(true);
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive()) {
                activity.webSourceView.zoomBy(zoomScale);
            }
        } else if ("menu".equals(action)) {
            activity.releaseMouse(true);
            activity.openMenuPanel();
        } else if ("key".equals(action)) {
            // Volume keys always go to the activity, even over an active web view.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                activity.adjustVolume(keyCode);
                return;
            }
            WebSourceView webView = activity.webSourceView;
            // Mute skips the web view and is dispatched as a key.
            if (webView != null && webView.isActive() && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                activity.webSourceView.sendKey(keyCode, metaState);
                return;
            }
            long uptimeMillis = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
            // The up event is stamped 24 ms after the down, as a short press.
            activity.dispatchKeyEvent(new KeyEvent(uptimeMillis, uptimeMillis + 24L, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        } else if ("text".equals(action)) {
            // Text needs only a web view, not an active one, and leaves the mouse state unchanged.
            WebSourceView webView = activity.webSourceView;
            if (webView != null) {
                webView.inputText(text);
            }
        } else {
            // Every action not matched above ends here.
            activity.releaseMouse(true);
            activity.flyMouseCursor.show();
            activity.sendMouseEvent(7, SystemClock.uptimeMillis());
            activity.refreshCursor();
        }
    }
}
