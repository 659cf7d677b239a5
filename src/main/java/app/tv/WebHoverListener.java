/*
 * Re-dispatches mouse hover moves and exits on a web view as plain move events. It returns false
 * when the view is not in mouse hover mode and the event is not a mouse event, on API levels below
 * 19, for non-mouse tools, or for actions other than hover move and exit.
 */
package app.tv;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.util.regex.Pattern;

public final class WebHoverListener implements View.OnHoverListener {
    public final WebSourceView webView;

    public WebHoverListener(WebSourceView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        Pattern pattern = WebSourceView.URL_PATTERN;
        WebSourceView webView = this.webView;
        int actionMasked = event.getActionMasked();
        // Returning false leaves other events to default handling.
        if (!webView.mouseHoverMode && !WebSourceView.isMouseEvent(event)
                || Build.VERSION.SDK_INT < 19 || event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE
                || actionMasked != MotionEvent.ACTION_HOVER_MOVE
                && actionMasked != MotionEvent.ACTION_HOVER_EXIT) {
            return false;
        }
        // Re-dispatch mouse hover as a move event; on hover exit move the pointer off the view
        MotionEvent moveEvent = MotionEvent.obtain(event);
        moveEvent.setAction(MotionEvent.ACTION_MOVE);
        if (actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
            moveEvent.setLocation(-1.0F, -1.0F);
        }
        try {
            view.onHoverEvent(moveEvent);
        } finally {
            // Recycling in finally returns the copy to the pool even if the hover handler throws.
            moveEvent.recycle();
        }
        // True marks the hover as consumed.
        return true;
    }
}
