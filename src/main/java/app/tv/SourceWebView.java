/*
 * WebView subclass that forwards mouse input to its WebSourceView owner. Secondary-button presses
 * open a context menu, hover moves become move events, and mouse touches are reported as start,
 * move and end. When disabled is set, every handled input returns false without reaching the page.
 * setActive pauses or resumes the view. lastPressTime is shared by the generic-motion and touch
 * paths, so a right click seen by one throttles the other.
 */
package app.tv;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class SourceWebView extends WebView {

    public final WebSourceView owner;
    public GestureState inputState;
    public WebPageState page;
    /**
     * Null until the first setActive call, so that call always resumes or pauses.
     */
    public Boolean visible;
    public boolean touchActive;
    public final ErrorTolerantScaleListener scaleListener = new ErrorTolerantScaleListener(this);
    public final ErrorTolerantScrollListener scrollListener = new ErrorTolerantScrollListener(this);
    public boolean disabled;

    public SourceWebView(final WebSourceView owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    /**
     * Resumes or pauses this WebView when its active state changes.
     */
    public void setActive(final boolean active) {
        if (visible == null || visible != active) {
            visible = active;
            if (active) {
                onResume();
            } else {
                onPause();
            }
        }
        // From API 24 the aggregated visibility is refreshed on every call, even when the active
        // state did not change.
        if (Build.VERSION.SDK_INT >= 24) {
            onVisibilityAggregated(this.isShown());
        }
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        // Returning false when disabled leaves the event unconsumed.
        if (disabled) {
            return false;
        }
        // A secondary-button press opens the context menu, at most once per 250 ms.
        if (Build.VERSION.SDK_INT >= 23
            && WebSourceView.isMouseEvent(event)
            && (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
            || event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE)
            && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
            // Only the press opens a menu, and only 250 ms after the last one. The release and
            // throttled presses are still consumed by returning true.
            if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
                && SystemClock.uptimeMillis() - lastPressTime > 250L) {
                lastPressTime = SystemClock.uptimeMillis();
                final float x = event.getRawX();
                final float y = event.getRawY();
                owner.showContextMenu(x, y,
                    new ContextMenuBuilder(owner, x, y));
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
    public boolean buttonDragging;

    @Override
    public boolean onHoverEvent(final MotionEvent event) {
        if (disabled) {
            return false;
        }
        final int action = event.getActionMasked();
        // Mouse hover moves are passed on as move events; a hover exit
        // moves the pointer off the page.
        if ((owner.mouseHoverMode || WebSourceView.isMouseEvent(event))
            && Build.VERSION.SDK_INT >= 19
            && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
            && (action == MotionEvent.ACTION_HOVER_MOVE
            || action == MotionEvent.ACTION_HOVER_EXIT)) {
            // A copy is changed so the caller's event is untouched, and it is recycled in finally
            // even if the superclass throws.
            final MotionEvent remapped = MotionEvent.obtain(event);
            remapped.setAction(MotionEvent.ACTION_MOVE);
            if (action == MotionEvent.ACTION_HOVER_EXIT) {
                // Placing the moved pointer at (-1, -1) puts it outside the view.
                remapped.setLocation(-1f, -1f);
            }
            try {
                return super.onHoverEvent(remapped);
            } finally {
                remapped.recycle();
            }
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (disabled) {
            return false;
        }
        if (WebSourceView.isMouseEvent(event)) {
            final int action = event.getActionMasked();
            final boolean right = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
            // A right-button down opens the menu and starts buttonDragging. That swallows every
            // later event until UP or CANCEL, so the page never sees that drag.
            if (action == MotionEvent.ACTION_DOWN && right) {
                buttonDragging = true;
                lastPressTime = SystemClock.uptimeMillis();
                final float x = event.getRawX();
                final float y = event.getRawY();
                owner.showContextMenu(x, y,
                    new ContextMenuBuilder(owner, x, y));
                return true;
            }
            if (buttonDragging) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    buttonDragging = false;
                }
                return true;
            }
            // touchActive ensures move and end are reported only after a start. The event is still
            // passed to the superclass afterwards.
            if (action == MotionEvent.ACTION_DOWN) {
                touchActive = true;
                WebSourceView.sendTouch(owner, "start", event);
            } else if (action == MotionEvent.ACTION_MOVE && touchActive) {
                WebSourceView.sendTouch(owner, "move", event);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && touchActive) {
                WebSourceView.sendTouch(owner, "end", event);
                touchActive = false;
            }
        }
        return super.onTouchEvent(event);
    }
    public long lastPressTime;

    /**
     * Passing 0 for both max overscroll values keeps scrolling within the content range.
     */
    @Override
    public boolean overScrollBy(final int deltaX, final int deltaY,
        final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY,
        final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        // Overscroll is disabled.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
            scrollRangeX, scrollRangeY, 0, 0, isTouchEvent);
    }

}
