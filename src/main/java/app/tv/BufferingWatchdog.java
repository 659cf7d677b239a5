package app.tv;

import android.os.SystemClock;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Delayed check scheduled while an ijk player buffers. It either re-schedules itself or asks the
 * activity to recover.
 */
public final class BufferingWatchdog implements Runnable {
	public final PlaybackInfoListener owner;
	public final int groupIndex;
	public final int sourceIndex;
	public final IjkMediaPlayer player;
	public final long bufferingLimitMs;

	public BufferingWatchdog(PlaybackInfoListener owner, int groupIndex, int sourceIndex, IjkMediaPlayer player, long bufferingLimitMs) {
		this.owner = owner;
		this.groupIndex = groupIndex;
		this.sourceIndex = sourceIndex;
		this.player = player;
		this.bufferingLimitMs = bufferingLimitMs;
	}

	@Override
	public final void run() {
		MainActivity activity = owner.activity;
		// Stale checks do nothing: buffering must be set, and the captured group and session must
		// still be current.
		if (!activity.buffering
				|| groupIndex != activity.eventCount
				|| sourceIndex != activity.currentSession) return;
		final AbstractMediaPlayer currentPlayer =
			owner.activity.mediaPlayer;
		if (currentPlayer != player || !player.isPlaying()) return;
		MainActivity latest = owner.activity;
		// Recovery only after a rendered first frame, a first successful play, or an earlier recovery.
		if (!latest.firstFrameRendered
				&& !latest.hasPlayedOnce
				&& latest.recoveryCount <= 0) return;

		long bufferingMs = SystemClock.elapsedRealtime() - owner.activity.seekStartTime;

		// While the stats player still reports a recent timestamp, check again later
		// instead of recovering playback.
		if (owner.activity.activeStatsPlayer != null) {
			HlsPlayer hls = owner.activity.activeStatsPlayer;
			long keyframeAtMs = hls.lastTimestamp;
			long keyframeAgeMs = SystemClock.elapsedRealtime() - keyframeAtMs;
			if (hls.active
					&& keyframeAtMs > 0L
					&& keyframeAgeMs < 8000L
					&& bufferingMs < Math.max(90000L, bufferingLimitMs)) {
                owner.activity.channelCard.postDelayed(this, 5000L);
				return;
			}
		}

		// The message carries the configured limit, not bufferingMs.
		owner.activity.recoverPlayback(sourceIndex, player,
			"buffering for " + bufferingLimitMs + "ms", false);
	}
}
