package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Hands a player's new video size and SAR to MainActivity.applyVideoSize. The IJK player's
 * listener carries its play session and is ignored once another session has started; the system
 * player's (session -1) always applies.
 */
public final class VideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final MainActivity activity;
    public final int session;

    public VideoSizeListener(MainActivity activity) {
        this(activity, -1);
    }

    public VideoSizeListener(MainActivity activity, int session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        if (session != -1 && session != activity.currentSession) return;
        activity.applyVideoSize(mp);
    }
}
