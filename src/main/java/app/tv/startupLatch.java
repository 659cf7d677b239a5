package app.tv;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the list panel's views (MainActivity.26 setupListListeners registers it as
 * its TouchHandler(activity)). A finger on a list ends the keyboard paging of that list: on
 * ACTION_DOWN it posts DispatchTask's unbind (its default kind) for the touched view, stamped with
 * the layout version retryCount2, so a layout rebuilt in between is left alone. The touch itself
 * goes on to the view.
 */
public final class startupLatch implements View.OnTouchListener {
    public final MainActivity holder;

    public startupLatch(MainActivity holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            view.post(new DispatchTask(this, holder.retryCount2, view, 3));
        }
        return false;
    }
}
