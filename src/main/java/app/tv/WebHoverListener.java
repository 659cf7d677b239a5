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
        // Action 7 is hover move, 10 is hover exit, and tool type 3 is mouse. Returning false
        // leaves other events to default handling.
        if (!webView.mouseHoverMode && !WebSourceView.isMouseEvent(event)
                || Build.VERSION.SDK_INT < 19 || event.getToolType(0) != 3
                || actionMasked != 7 && actionMasked != 10) {
            return false;
        }
        // Re-dispatch mouse hover as a move event; on hover exit move the pointer off the view
        MotionEvent moveEvent = MotionEvent.obtain(event);
        moveEvent.setAction(2);
        if (actionMasked == 10) {
            moveEvent.setLocation(-1.0F, -1.0F);
        }
        try {
            view.onHoverEvent(moveEvent);
        } finally {
            moveEvent.recycle();
        }
        return true;
    }
}
