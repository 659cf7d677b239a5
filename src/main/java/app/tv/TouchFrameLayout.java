/*
 * A frame layout that passes touch and generic motion events to its children and then reports them
 * handled, whatever the children return.
 */
package app.tv;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class TouchFrameLayout extends FrameLayout {
    public TouchFrameLayout(Context context) {
        super(context);
        setClickable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        super.dispatchGenericMotionEvent(event);
        // Returning true consumes the event, so it is treated as handled here.
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return true;
    }
}
