/*
 * Decides what a player completion means for the current session. It may be a natural end, a
 * catch-up message, a refused source, a failure before start, or a cast stream to reconnect. The
 * checks run in order and the first match returns, so a completion that reaches none of them only
 * clears the artwork's playing state.
 */
package app.tv;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerCompletionListener implements IMediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final int sessionId;
    public final AtomicBoolean cancelled;
    public final ChannelInfo2 source;
    public final boolean isCast;

    public PlayerCompletionListener(MainActivity activity, int sessionId, AtomicBoolean cancelled,
            ChannelInfo2 source, boolean isCast) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.cancelled = cancelled;
        this.source = source;
        this.isCast = isCast;
    }

    @Override
    public final void onCompletion(IMediaPlayer player) {
        // Completions from a replaced player or an earlier session are ignored.
        if (sessionId != activity.currentSession || activity.mediaPlayer != player) return;
        // A completion counts as a natural end only if the session was not cancelled and the stats
        // player has not failed. For example, with a duration of 60000 and a position of 59800,
        // the position reaches 59500, so it ends normally.
        if (activity.getDuration() > 0 && !cancelled.get() &&
                (activity.activeStatsPlayer == null || !activity.activeStatsPlayer.hasFailed())) {
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            if (duration > 0 && position >= Math.max(0, duration - 500)) {
                activity.onPlaybackStopped();
                return;
            }
        }
        // While activeCatchup is set, a completion only shows a message and never retries. The
        // wording tells a refused download apart from a normal end.
        if (activity.activeCatchup != null) {
            activity.clearErrorOnUi();
            activity.showMessage(source.name, cancelled.get() || (activity.activeStatsPlayer != null && activity.activeStatsPlayer.hasFailed()) ? "回看下载失败：服务器拒绝访问，按返回键回到直播" : "回看播放结束，按返回键回到直播");
            return;
        }
        if (cancelled.get() || (activity.activeStatsPlayer != null && activity.activeStatsPlayer.hasFailed())) {
            // Cancelled or failed streams go to handleForbidden for this source.
            activity.handleForbidden(source);
            return;
        }
        // Before the player is prepared, the sniffed-failure handler may take over; playback
        // proceeds only when it returns false.
        if (!activity.prepared && activity.handleSniffedPlaybackFailure("资源未能开始播放")) return;
        if (activity.audioArtworkView != null) activity.audioArtworkView.setPlaying(false);
        // Only a cast session retries after an early end; any other stream stays stopped.
        if (isCast) activity.recoverPlayback(sessionId, player, "cast connection reached EOF", false);
    }
}
