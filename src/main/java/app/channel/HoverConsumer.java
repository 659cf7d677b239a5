/*
 * Consumes every hover event, so the view's own hover handling never runs.
 */
package app.channel;

import android.view.MotionEvent;
import android.view.View;

public final class HoverConsumer implements View.OnHoverListener {

    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        return true;
    }
}
