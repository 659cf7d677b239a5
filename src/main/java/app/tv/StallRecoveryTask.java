/*
 * Polls an IjkMediaPlayer after a track switch to catch a stall, and reopens the stream when
 * playback stops advancing. It reposts itself every 800 ms on the root view while within 20 s of
 * startTime, tracking the last position and the last time progress was seen. If 8 s pass without
 * progress, it reopens the player at the current position, or at 0 when the duration is not
 * positive.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class StallRecoveryTask implements Runnable {
    public final MainActivity activity;
    public final IjkMediaPlayer player;
    public final long startTime;
    public final int sessionId;
    public final ChannelInfo2 source;
    public final String url;
    public final int[] trackIndexes;
    public final boolean flagOne;
    public final boolean flagTwo;
    public long lastPosition;
    public long lastProgressTime;

    public StallRecoveryTask(MainActivity activity, IjkMediaPlayer player, long startTime, int sessionId, ChannelInfo2 source, String url, int[] trackIndexes, boolean flagOne, boolean flagTwo) {
        this.activity = activity;
        this.player = player;
        this.startTime = startTime;
        this.sessionId = sessionId;
        this.source = source;
        this.url = url;
        this.trackIndexes = trackIndexes;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        // Starting from the position at construction, the first poll measures progress made since
        // then.
        this.lastPosition = player.getCurrentPosition();
        this.lastProgressTime = startTime;
    }

    @Override
    public final void run() {
        // A change of generation or player, an unprepared or paused player, or a missing source or
        // URL ends polling for good, with no recovery.
        if (this.sessionId != this.activity.trackCheckGeneration || this.activity.mediaPlayer != this.player || !this.activity.prepared || this.source == null || this.url == null || !this.player.isPlaying()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long position = this.player.getCurrentPosition();
        // Progress needs a position gain of over 100 ms since the last poll and, unless
        // trackIndexes[1] is negative, more than one output frame per second. For example, 5000
        // then 5150 counts, but 5000 then 5080 does not.
        boolean advancing = (this.trackIndexes[1] < 0 || this.player.getVideoOutputFramesPerSecond() > 1.0f) && position > this.lastPosition + 100;
        if (advancing) {
            this.lastProgressTime = now;
        }
        this.lastPosition = position;
        // With polls 800 ms apart, about ten polls without progress reach 8000 ms.
        if (now - this.lastProgressTime >= 8000L) {
            try {
                long duration = this.player.getDuration();
                long effective = duration > 0L ? Math.max(0L, position) : 0L;
                Log.w("MainActivity", "Recovering stalled media track switch at " + effective);
                this.activity.showMessage(this.source.name, "正在恢复轨道播放");
                this.activity.openPlayer(this.source, this.url, this.flagOne, this.flagTwo, this.trackIndexes, effective);
                this.activity.ijkPlayer = (this.activity.mediaPlayer instanceof IjkMediaPlayer) ? (IjkMediaPlayer) this.activity.mediaPlayer : null;
                this.activity.playerReleasing = true;
            } catch (IOException error) {
                Log.w("MainActivity", "Unable to recover media track switch", error);
                this.activity.showMessage(this.source.name, "轨道恢复失败，请切换其他音轨或线路");
            }
        } else if (now - this.startTime < 20000L) {
            this.activity.rootView.postDelayed(this, 800L);
        }
    }
}
