package app.tv;

import android.view.View;

/**
 * On the stats overlay (debug_info_overlay): when its height changes, the channel card is moved
 * to stay above it (layoutChannelCardMargin reads the overlay's measured height).
 */
public final class MainLayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public MainLayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        if (bottom - top != oldBottom - oldTop) {
            activity.layoutChannelCardMargin();
        }
    }
}
