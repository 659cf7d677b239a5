/*
 * A FrameLayout for the player screen that can limit drawing to one exclusive child plus one
 * pinned child. Layout and measurement stay those of FrameLayout; only drawChild changes.
 */
package app.tv;

import android.view.View;
import android.widget.FrameLayout;

public final class PlayerRootLayout extends FrameLayout {
    /**
     * When null, every child is drawn. Both fields are read on each draw, so a change shows on the
     * next redraw.
     */
    public View exclusiveView;
    public View pinnedView;

    public PlayerRootLayout(android.content.Context context) {
        this(context, null);
    }

    // While an exclusive view is set, only it and the pinned view are drawn.
    @Override
    public final boolean drawChild(android.graphics.Canvas canvas, android.view.View child, long drawingTime) {
        android.view.View exclusive = this.exclusiveView;
        if (exclusive == null || child == exclusive || child == this.pinnedView) {
            return super.drawChild(canvas, child, drawingTime);
        }
        // The other children keep their place in layout but are not drawn while an exclusive view
        // is set.
        return true;
    }

    public PlayerRootLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        // On API 26 and above, ViewHelper.applyApi26Defaults is applied during construction; older
        // versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            compat.ViewHelper.applyApi26Defaults(this);
        }
    }
}
