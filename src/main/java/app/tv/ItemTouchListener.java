package app.tv;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a row's favorite button while it is pressed and restores it on release; the touch is
 * not consumed, so the button's click still fires.
 */
public final class ItemTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setScaleX(0.85f);
                view.setScaleY(0.85f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setScaleX(1f);
                view.setScaleY(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
