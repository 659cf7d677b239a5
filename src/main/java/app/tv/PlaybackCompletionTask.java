/*
 * Handles the system player reporting completion. It ignores the report once the activity has
 * moved to another player or session. If the activity reports a duration and the position is
 * within 500 ms of the end, the report counts as a normal stop. Otherwise it asks recoverPlayback
 * to retry, with a reason naming the stream format.
 */
package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlaybackCompletionTask implements Runnable {
    public final MainActivity activity;
    public final IMediaPlayer player;
    public final int sessionId;
    public final boolean isHls;
    public final boolean isMp4;

    public PlaybackCompletionTask(MainActivity activity, IMediaPlayer player, int sessionId, boolean isHls, boolean isMp4) {
        this.activity = activity;
        this.player = player;
        this.sessionId = sessionId;
        this.isHls = isHls;
        this.isMp4 = isMp4;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        IMediaPlayer system = player;
        int sessionId = this.sessionId;
        boolean hls = isHls;
        boolean mp4 = isMp4;
        // Both the player instance and the session id must still match, so a late post from an
        // earlier stream does nothing.
        if (activity.mediaPlayer != system || sessionId != activity.currentSession) return;
        if (activity.getDuration() > 0) {
            long duration = system.getDuration();
            long position = system.getCurrentPosition();
            // With a duration of 60000 ms, a position of 59600 reaches 59500 and stops playback,
            // while a position of 59000 leads to recovery.
            if (duration > 0 && position >= Math.max(0, duration - 500)) {
                activity.onPlaybackStopped();
                return;
            }
        }
        // The label is HLS when isHls is set, else MP4 when isMp4 is set, else MP3.
        activity.recoverPlayback(sessionId, system, "system " + (hls ? "HLS" : mp4 ? "MP4" : "MP3") + " player completed", false);
    }
}
