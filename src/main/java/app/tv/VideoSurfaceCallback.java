package app.tv;

import android.view.SurfaceHolder;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

/**
 * Surface events of one video view (the main one and the spare swipe view). A channel whose open
 * was deferred "until Surface is ready" (setPendingChannel) is opened once the surface of the view
 * that is videoView now gets a size. A surface that goes away is taken from the running player
 * (as pausePlayer does) and given back when it is ready again (reattachPlayer).
 */
public final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    public final MainActivity activity;
    public final DirectVideoView view;
    public boolean detached;

    public VideoSurfaceCallback(MainActivity activity, DirectVideoView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        resumePending();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        resumePending();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The swapped-out spare view's surface is not the player's.
        AbstractMediaPlayer player = activity.mediaPlayer;
        if (player != null && activity.videoView == view) {
            player.setDisplay(null);
            detached = true;
        }
    }

    // Only the view shown as videoView counts, and only once it is ready; onSourceChanged opens the
    // parked channel if it belongs to the current session, else just clears it.
    private void resumePending() {
        if (activity.videoView != view || !view.isSurfaceReady()) return;
        if (activity.currentSource != null) {
            MainActivity.onSourceChanged(activity);
        } else if (detached) {
            detached = false;
            activity.reattachPlayer();
        }
    }
}
