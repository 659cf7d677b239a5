/*
 * Carries one of four player jobs for MainActivity, chosen by mode: releasing an old player,
 * watching a system HLS player's startup for a stall, and preparing a replacement ijk or system
 * player. The release job counts down a CountDownLatch. The two prepare jobs poll that latch and
 * repost themselves on channelCard until it reaches zero or their deadline passes. The startup and
 * prepare jobs first compare the player with mediaPlayer and requestId with currentSession, so a
 * task left from a replaced session does nothing.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class PlayerTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AbstractMediaPlayer player;
    public final int requestId;
    /**
     * A CountDownLatch for modes 0, 2 and above, and a ChannelInfo2 for mode 1.
     */
    public final Object payload;
    /**
     * In modes 0 and 1 this is when the work was requested and is used to measure delays. In modes
     * 2 and above it is a deadline for the release wait.
     */
    public final long startTime;

    public PlayerTask(MainActivity activity, AbstractMediaPlayer player, CountDownLatch latch, int requestId, long startTime) {
        mode = 0;
        this.activity = activity;
        this.player = player;
        payload = latch;
        this.requestId = requestId;
        this.startTime = startTime;
    }

    public PlayerTask(MainActivity activity, tv.danmaku.ijk.media.player.AndroidMediaPlayer player, int requestId, long startTime, ChannelInfo2 channel) {
        mode = 1;
        this.activity = activity;
        this.player = player;
        this.requestId = requestId;
        this.startTime = startTime;
        payload = channel;
    }

    /**
     * Mode 2 treats the player as an IjkMediaPlayer. Any other mode prepares it as a system player
     * on the video surface.
     */
    public PlayerTask(MainActivity activity, AbstractMediaPlayer player, int requestId, CountDownLatch latch, long startTime, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.player = player;
        this.requestId = requestId;
        payload = latch;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                AbstractMediaPlayer player = this.player;
                CountDownLatch latch = (CountDownLatch) payload;
                long startedAt = SystemClock.elapsedRealtime();
                try {
                    player.release();
                } catch (RuntimeException exception) {
                    Log.w("MainActivity", "Unable to release old player", exception);
                } finally {
                    // The latch is counted down in finally, so prepare tasks waiting on it go
                    // ahead even when release throws.
                    latch.countDown();
                    if (player instanceof IjkMediaPlayer) {
                        activity.channelCard.post(new DispatchTask2(this, latch, 6));
                    }
                }
                long finishedAt = SystemClock.elapsedRealtime();
                activity.startupTimer.recordEvent(requestId, "release-end", finishedAt);
                // With startTime 1000, startedAt 1200 and finishedAt 1500, this logs queueMs=200,
                // runMs=300 and elapsedMs=500.
                Log.i("MainActivity", "Background player release request=" + requestId + " queueMs=" + (startedAt - startTime) + " runMs=" + (finishedAt - startedAt) + " elapsedMs=" + (finishedAt - startTime));
                break;
            }
            case 1:
                // The check only applies while this player and session are current, prepared, and
                // have not yet played; otherwise the task ends silently.
                if (activity.mediaPlayer == player && requestId == activity.currentSession && activity.prepared && !activity.hasPlayedOnce) {
                    long waitedMs = SystemClock.elapsedRealtime() - startTime;
                    // Within the startup window, keep waiting while there is still recent progress.
                    if (waitedMs < 45000) {
                        // Buffering counts as progress, so the check is repeated every 5 s without
                        // a timeout until 45 s have passed.
                        if (activity.buffering) {
                            activity.channelCard.postDelayed(this, 5000);
                            return;
                        }
                        if (activity.activeStatsPlayer != null) {
                            long lastProgressAt = activity.activeStatsPlayer.lastTimestamp;
                            // Progress within the last 12 s also defers the check. At 20 s waited
                            // with the last progress 8 s ago it reposts; at 13 s ago it recovers.
                            // After 45 s it recovers whatever the progress.
                            if (lastProgressAt > 0 && SystemClock.elapsedRealtime() - lastProgressAt <= 12000) {
                                activity.channelCard.postDelayed(this, 5000);
                                return;
                            }
                        }
                    }
                    Log.w("MainActivity", "System HLS first frame timed out after " + waitedMs + "ms channel=" + ((ChannelInfo2) payload).name);
                    activity.recoverPlayback(requestId, (tv.danmaku.ijk.media.player.AndroidMediaPlayer) player, "system HLS startup stalled", false);
                }
                break;
            case 2:
                if (activity.mediaPlayer != player || activity.currentSession != requestId || activity.isFinishing()) {
                    return;
                }
                // While the old player's release is unfinished and the deadline is still ahead,
                // the task reposts itself for the remaining time, at least 1 ms. It stays stored
                // in detachTask meanwhile.
                if (((CountDownLatch) payload).getCount() != 0 && SystemClock.elapsedRealtime() < startTime) {
                    activity.detachTask = this;
                    activity.channelCard.postDelayed(this, Math.max(1, startTime - SystemClock.elapsedRealtime()));
                    return;
                }
                // The field is cleared only if it still points to this task, so a newer task
                // stored there is kept.
                if (activity.detachTask == this) activity.detachTask = null;
                // Once the deadline has passed, preparing goes ahead even though the old player
                // may still be releasing; that is only logged.
                if (((CountDownLatch) payload).getCount() != 0) {
                    Log.w("MainActivity", "Player release wait timed out request=" + requestId);
                }
                try {
                    ((IjkMediaPlayer) player).prepareAsync();
                } catch (RuntimeException exception2) {
                    Log.w("MainActivity", "Unable to prepare replacement player", exception2);
                    activity.recoverPlayback(requestId, (IjkMediaPlayer) player, "player prepare failed", false);
                }
                break;
            default:
                if (activity.mediaPlayer != player || requestId != activity.currentSession || activity.isFinishing()) {
                    return;
                }
                // Same wait as mode 2, with the pending task kept in attachTask. When the deadline
                // passes, it goes ahead without a warning.
                if (((CountDownLatch) payload).getCount() != 0 && SystemClock.elapsedRealtime() < startTime) {
                    activity.attachTask = this;
                    activity.channelCard.postDelayed(this, Math.max(1, startTime - SystemClock.elapsedRealtime()));
                    return;
                }
                if (activity.attachTask == this) activity.attachTask = null;
                try {
                    // A surface holder is used when the video view has one; otherwise its raw
                    // surface is set instead.
                    android.view.SurfaceHolder surfaceHolder = activity.videoView.getVideoSurfaceHolder();
                    if (surfaceHolder != null) {
                        player.setDisplay(surfaceHolder);
                    } else {
                        player.setSurface(activity.videoView.getVideoSurface());
                    }
                    player.prepareAsync();
                } catch (RuntimeException exception3) {
                    Log.w("MainActivity", "Unable to prepare system player after release", exception3);
                    activity.lastErrorText = "系统播放器准备失败，请重试或切换解码模式";
                    // Playback is stopped and the error cleared before the channel name and stored
                    // error text are shown.
                    activity.stopPlayback(true);
                    activity.clearErrorOnUi();
                    activity.showMessage(activity.getCurrentChannel().name, activity.lastErrorText);
                }
                break;
        }
    }
}
