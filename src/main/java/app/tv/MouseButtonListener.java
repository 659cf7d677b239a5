/*
 * Opens a row's item menu when the secondary mouse button is pressed over it, and passes the row's
 * bindings and menu task through to the host list.
 */
package app.tv;

import android.view.MotionEvent;
import android.view.View;

public final class MouseButtonListener implements View.OnGenericMotionListener {
    public final ChannelListView host;
    public final WebBookmark bindings;
    public final DeferredLayoutTask menu;

    public MouseButtonListener(ChannelListView host, WebBookmark bindings,
            DeferredLayoutTask menu) {
        this.host = host;
        this.bindings = bindings;
        this.menu = menu;
    }

    @Override
    public final boolean onGenericMotion(View row, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
                && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
            host.showItemMenu(row, bindings, menu);
            // Returning true consumes the press, and every other motion event returns false.
            return true;
        }
        return false;
    }
}
