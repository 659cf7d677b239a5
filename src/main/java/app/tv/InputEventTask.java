/*
 * Applies one remote-control input event to MainActivity, choosing the behaviour from the action
 * string. Back is honoured at all times, but every other action is ignored while fly mouse is off.
 * Many actions first release any held mouse button. Web actions reach the WebSourceView only when
 * it exists and reports active, except text, which needs only a non-null view.
 */
package app.tv;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
        // Back is checked before the fly-mouse gate, so it still works when fly mouse is disabled.
        if ("back".equals(action) || ("key".equals(action) && keyCode == KeyEvent.KEYCODE_BACK)) {
            activity.releaseMouseButton(true);
            activity.onBackPressed();
            return;
        }
        if (!activity.flyMouseEnabled) {
            return;
        }
        // Moves skip the castUpdateTask flush below and return right after applying the touch
        // delta.
        if ("move".equals(action)) {
            activity.applyTouchDelta(x, y);
            return;
        }
        // Cancels the queued castUpdateTask and runs it synchronously, so its update happens
        // before the action below.
        activity.rootView.removeCallbacks(activity.castUpdateTask);
        activity.castUpdateTask.run();
        if ("click".equals(action)) {
            // A click while the button is held does nothing; otherwise it presses and releases in
            // one step.
            if (!activity.mouseButtonHeld) {
                activity.activateCursor();
                activity.releaseMouseButton(false);
            }
        } else if ("rightclick".equals(action)) {
            activity.releaseMouseButton(true);
            // pageSize stays 2 only for this synthetic click, and finally restores 1 even if the
            // click throws.
            activity.pageSize = 2;
            try {
                if (!activity.mouseButtonHeld) {
                    activity.activateCursor();
                    activity.releaseMouseButton(false);
                }
            } finally {
                activity.pageSize = 1;
            }
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive() && activity.cursorView != null) {
                View root = activity.rootView;
                if (root != null) {
                    // 把光标坐标换算成屏幕坐标
                    int[] location = new int[2];
                    root.getLocationOnScreen(location);
                    float left = location[0];
                    FlyMouseCursorView cursor = activity.cursorView;
                    // syncPosition is called before each coordinate read so cursorX and cursorY
                    // are current.
                    cursor.syncPosition();
                    float screenX = left + cursor.cursorX;
                    float top = location[1];
                    cursor = activity.cursorView;
                    cursor.syncPosition();
                    float screenY = top + cursor.cursorY;
                    // Only when the page does not take the right click itself does the app show
                    // its own context menu at the cursor, and then the cursor is raised.
                    if (!activity.webSourceView.dispatchRightClick(screenX, screenY)) {
                        activity.webSourceView.showContextMenu(screenX, screenY, new ContextMenuBuilder(activity.webSourceView, screenX, screenY));
                        activity.raiseFlyMouseCursor();
                    }
                }
            }
        } else if ("down".equals(action)) {
            activity.activateCursor();
        } else if ("up".equals(action)) {
            activity.releaseMouseButton(false);
        } else if ("cancel".equals(action)) {
            activity.releaseMouseButton(true);
        } else if ("scroll".equals(action)) {
            activity.releaseMouseButton(true);
            activity.handleScroll(deltaX, deltaY);
        } else if ("webBack".equals(action) || "webForward".equals(action)) {
            activity.releaseMouseButton(true);
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive()) {
                if ("webBack".equals(action)) {
                    activity.webSourceView.goBack();
                } else {
                    activity.webSourceView.navigateForward();
                }
            }
        } else if ("zoom".equals(action)) {
            activity.releaseMouseButton(true);
            WebSourceView webView = activity.webSourceView;
            if (webView != null && webView.isActive()) {
                activity.webSourceView.zoomBy(zoomScale);
            }
        } else if ("menu".equals(action)) {
            activity.releaseMouseButton(true);
            activity.openMenu();
        } else if ("key".equals(action)) {
            // Volume keys always go to adjustVolume, even while the web view is active.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                activity.adjustVolume(keyCode);
                return;
            }
            WebSourceView webView = activity.webSourceView;
            // Mute is kept from the web view and falls through to normal key dispatch.
            if (webView != null && webView.isActive() && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                activity.webSourceView.sendKey(keyCode, metaState);
                return;
            }
            // A synthetic press is sent as a down and an up event sharing one downTime, with the
            // up event 24 ms later.
            long uptimeMillis = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
            activity.dispatchKeyEvent(new KeyEvent(uptimeMillis, uptimeMillis + 24L, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        } else if ("text".equals(action)) {
            // Text only needs a non-null web view, not an active one, and leaves the mouse button
            // state alone.
            WebSourceView webView = activity.webSourceView;
            if (webView != null) {
                webView.inputText(text);
            }
        } else {
            // Any unrecognised action is treated as a hover: the button is released, the cursor is
            // shown and a hover-move event is sent at the current position.
            activity.releaseMouseButton(true);
            activity.cursorView.show();
            activity.sendMouseAction(MotionEvent.ACTION_HOVER_MOVE, SystemClock.uptimeMillis());
            activity.raiseFlyMouseCursor();
        }
    }
}
