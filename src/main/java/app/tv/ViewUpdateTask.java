/*
 * A deferred task that asks the owning screen's MainActivity to play a channel at a list index;
 * kind decides whether playback requires an active player.
 */
package app.tv;

import android.view.animation.DecelerateInterpolator;

public final class ViewUpdateTask implements Runnable {
	public final Screen owner;
	public final ChannelInfo2 item;
	public final int index;
	public final int kind;

	public ViewUpdateTask(Screen owner, ChannelInfo2 item, int index, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.item = item;
		this.index = index;
	}

	@Override
	public void run() {
		switch(this.kind) {
			// Kind 0 plays unconditionally; every other kind goes to the default branch below.
			case 0: {
				MainActivity activity = owner.activity;
				DecelerateInterpolator interpolator = MainActivity.DECELERATE_FAST;
				activity.playChannel(this.item, this.index);
				break;
			}
			default: {
				// Only switch channels while a player is still active.
				if (owner.activity.activeStatsPlayer != null) {
					owner.activity.playChannel(this.item, this.index);
				}
				break;
			}
		}
	}
}
