/*
 * Runs one of three deferred playback steps, fixed by the constructor used: 0 restarts a player
 * through playWithFallback, 1 loads a web page source, and 2 resolves an HLS source on the calling
 * thread and posts the outcome to the UI thread. Steps 0 and 1 act only if channelId still matches
 * the activity's current session, so a step queued for an earlier channel switch does nothing.
 */
package app.tv;

import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlaybackTask2 implements Runnable {
	/**
	 * Picks the branch in run, and with it target's type: a player for 0, a page URL for 1, an
	 * HlsPlayer for any other value.
	 */
	public final int state;
	public final MainActivity activity;
	public final int channelId;
	public final Object target;
	public final ChannelInfo2 source;
	public final String url;
	public final boolean force;

	public PlaybackTask2(MainActivity activity, int channelId, IMediaPlayer player, ChannelInfo2 source, String url, boolean force) {
        this.state = 0;
		this.activity = activity;
		this.channelId = channelId;
		this.target = player;
		this.source = source;
		this.url = url;
		this.force = force;
	}

	@Override
	public final void run() {
				switch (state) {
		case 0: {
			MainActivity activity = this.activity;
			int channelId = this.channelId;
			IMediaPlayer player = (IMediaPlayer) target;
			ChannelInfo2 source = this.source;
			String url = this.url;
			boolean force = this.force;
            // Also requires the captured player to still be the activity's player, so a replaced
            // player is not restarted.
            if (channelId == activity.currentSession
				&& activity.mediaPlayer == player) {
				try {
                    activity.playWithFallback(source, url, force);
				} catch (IOException error) {
					Log.w("MainActivity",
						"Unable to restart stalled system player",
						error);
					// If the restart throws, playback falls back to catch-up or live for
					// channelIndex.
					activity.retryCatchup(activity.channelIndex);
				}
			}
		}
		return;
		case 1: {
			MainActivity activity = this.activity;
			int channelId = this.channelId;
			ChannelInfo2 source = this.source;
			String url = this.url;
			boolean force = this.force;
			String pageUrl = (String) target;
            // Also skipped once the activity is finishing.
            if (channelId == activity.currentSession && !activity.isFinishing()) {
                activity.loadWebSource(source, url, channelId, pageUrl, force);
			}
		}
		return;
		default: {
			HlsPlayer hls = (HlsPlayer) target;
            String url = this.url;
            int channelId = this.channelId;
            boolean force = this.force;
            ChannelInfo2 source = this.source;
            {
				MainActivity activity = this.activity;
				// The worker thread is handed to whichever result task is posted to the UI thread.
				final Thread background = Thread.currentThread();

				try {
					// On success a MediaProbeTask carries the resolved source to the UI thread;
					// any exception instead posts a BackgroundTask2 carrying the error.
					final SitePluginBridge resolved =
						hls.resolveSource(url);

                    activity.runOnUiThread(new MediaProbeTask(activity,
						background, channelId, hls, force,
						url, resolved, source));
				} catch (final Exception error) {
                    activity.runOnUiThread(new BackgroundTask2(activity,

							background, channelId, hls, error, source));
				}
			}
			return;
		}
		}
	}

	public PlaybackTask2(MainActivity activity, int channelId, ChannelInfo2 source, String url, boolean force, String target) {
        this.state = 1;
		this.activity = activity;
		this.channelId = channelId;
		this.source = source;
		this.url = url;
		this.force = force;
		this.target = target;
	}

	public PlaybackTask2(MainActivity activity, HlsPlayer target, String url, int channelId, boolean force, ChannelInfo2 source) {
        this.state = 2;
		this.activity = activity;
		this.target = target;
		this.url = url;
		this.channelId = channelId;
        this.force = force;
		this.source = source;
	}
}
