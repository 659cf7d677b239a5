/*
 * Applies a fixed playback speed when the player is prepared and seekable, records it in the
 * activity, then hides the speed menu, refreshes the controls and restores focus whether or not
 * the speed was applied.
 */
package app.tv;

import android.view.View;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class SpeedClickListener implements View.OnClickListener {
	public final PlaybackOverlayView owner;
	public final float speed;

	public SpeedClickListener(PlaybackOverlayView v, float f) {
		this.owner = v;
		this.speed = f;
	}

	@Override
	public void onClick(View view) {
		PlaybackBridge controls = this.owner.controls;
		float speed = this.speed;
		MainActivity activity = controls.activity;
		if (activity.prepared && activity.canSeek(activity.mediaPlayer)) {
			((IjkMediaPlayer) controls.activity.mediaPlayer).setSpeed(speed);
			controls.activity.playbackSpeed = speed;
		}
		this.owner.speedMenu.setVisibility(View.GONE);
		this.owner.updateControls();
		this.owner.restoreFocus();
	}
}
