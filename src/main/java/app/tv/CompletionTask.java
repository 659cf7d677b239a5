package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The IJK player's end of stream, on the UI thread. A programme that played to its end resets
 * the playback state; a live stream that ends is recovered, and one that ended before its first
 * frame is treated as a failed start.
 */
public final class CompletionTask implements Runnable {
    public final MainActivity activity;
    public final IMediaPlayer player;
    public final int token;
    public final boolean firstFrame;
    public final boolean vlcMode;

    public CompletionTask(MainActivity activity, IMediaPlayer player, int token, boolean firstFrame, boolean vlcMode) {
        this.activity = activity;
        this.player = player;
        this.token = token;
        this.firstFrame = firstFrame;
        this.vlcMode = vlcMode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A completion from an older session or a replaced player is dropped.
        if (token != activity.currentSession || activity.mediaPlayer != player) return;
        long duration = player.getDuration();
        if (duration > 0L && player.getCurrentPosition() >= Math.max(0L, duration - 500L)) {
            activity.onPlaybackStopped();
            return;
        }
        if (activity.activeCatchup != null) {
            activity.clearErrorOnUi();
            activity.showMessage(activity.getCurrentChannel().name, "回看播放结束，按返回键回到直播");
            return;
        }
        if (!firstFrame && !activity.prepared && activity.handleSniffedPlaybackFailure("资源未能开始播放")) return;
        activity.recoverPlayback(token, player, (vlcMode ? "vlc " : "") + "stream reached EOF", false);
    }
}
