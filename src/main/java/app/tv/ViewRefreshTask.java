/*
 * Runs two repeating overlay tasks chosen by variant. Variant 0 hides the overlay once buffering
 * ends, and any other variant refreshes it every 500 ms while it is visible. Neither reposts once
 * atLiveEdge is set.
 */
package app.tv;

import android.view.View;

public final class ViewRefreshTask implements Runnable {
    public final int variant;
    public final PlaybackOverlayView view;

    public ViewRefreshTask(PlaybackOverlayView host, int variant) { switch (this.variant = variant) { case 0: view = host; return; } view = host; }

    @Override
    public final void run() {
        switch (variant) { case 0: {
        PlaybackOverlayView ui = view;
        if (!ui.playback.activity.atLiveEdge) {
            if (ui.playback.isBuffering()) ui.postDelayed(this, 1000L);
            else ui.hide();
        }
        break;
    }
default: {
        PlaybackOverlayView ui = view;
        if (ui.getVisibility() == View.VISIBLE) {
            ui.updateUi();
            // Drops any queued copy of this task, so repeated calls keep a single 500 ms chain.
            ui.removeCallbacks(this);
            if (!ui.playback.activity.atLiveEdge) ui.postDelayed(this, 500L);
        }
        break;
    }
}
    }
}
