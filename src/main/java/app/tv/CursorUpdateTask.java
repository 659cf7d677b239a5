/*
 * Runs one of four jobs on a MainActivity, chosen by the mode given to the constructor. Mode 0
 * polls every 1.5 s until playback has been ready for 3 s, or 15 s pass since lastFrameTime2, then
 * calls refreshEpg and stops reposting; mode 1 hides the mouse cursor after 650 ms without
 * movement; mode 2 consumes the pending remote cursor message and moves, clicks or hides the
 * cursor; any other mode drains the scroll deltas gathered under catalogLock and turns them into
 * cursor scrolling and mouse move events.
 */
package app.tv;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

public final class CursorUpdateTask implements Runnable {
	public final int mode;
	public final MainActivity activity;
	// Cleared by stopPlayback; nothing else sets or reads it.
	public volatile Object lock;

	public CursorUpdateTask(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				MainActivity host = activity;
				if (host.isFinishing()) {
					return;
				}
				long now = SystemClock.uptimeMillis();
				if (host.isPlaybackNotReady()) {
					// While playback is not ready the start time is reset to 0, and the first
					// ready tick records now, so the 3 s count restarts after each stall.
					host.lastClockUpdate = 0L;
				} else if (host.lastClockUpdate == 0L) {
					host.lastClockUpdate = now;
				}
				// Example: ready first seen at 10000 ms, ticks at 11500 and 13000; at 13000 the
				// difference reaches 3000, so refreshEpg runs and nothing is reposted.
				if ((host.lastClockUpdate != 0L && now - host.lastClockUpdate >= 3000L)
						|| now - host.lastFrameTime2 >= 15000L) {
					host.refreshEpg();
				} else {
					host.rootView.postDelayed(this, 1500L);
				}
				return;
			}
			case 1:
				// Hide the cursor once no update arrived for a while.
				if (SystemClock.elapsedRealtime() - activity.mouseMovedAt >= 650L) {
					activity.hideMouseCursor();
				}
				return;
			case 2:
				handleCursorMessage();
				return;
			default: {
				float dx;
				float dy;
				// Take the accumulated scroll deltas and reset them.
				synchronized (activity.catalogLock) {
					dx = activity.pendingScrollX;
					dy = activity.pendingScrollY;
					activity.pendingScrollX = 0.0F;
					activity.pendingScrollY = 0.0F;
					activity.audioStarted = false;
				}
				// Deltas are consumed even when the fly mouse is off or no cursor view exists, so
				// they do not pile up.
				if (activity.flyMouseEnabled && activity.cursorView != null
						&& (dx != 0.0F || dy != 0.0F)) {
					activity.cursorView.scroll(dx, dy);
					// With the button held the move is sent as ACTION_MOVE and the activity time
					// is refreshed; otherwise it is ACTION_HOVER_MOVE.
					if (activity.mouseButtonHeld) {
						activity.cursorLastActivity = SystemClock.uptimeMillis();
					}
					long scrollTime = SystemClock.uptimeMillis();
					activity.sendMouseAction(
							activity.mouseButtonHeld ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE,
							scrollTime);
				}
				return;
			}
		}
	}

	// Applies the latest remote cursor update to the on-screen cursor.
	private void handleCursorMessage() {
		MainActivity host;
		PlaybackSession playback;
		boolean ownedSession;
		JSONObject settings;
		// Each message is taken and cleared under sessionLock, so it is handled once;
		// renderScheduled is reset in the same step.
		synchronized (activity.sessionLock) {
			host = activity;
			settings = host.settingsJson;
			host.settingsJson = null;
			host.renderScheduled = false;
		}
		// The message belongs to the local session when its sessionId equals the non-empty
		// playback URL.
		ownedSession = settings != null
				&& (host = activity).sessionActive
				&& (playback = host.playbackSession) != null
				&& !playback.url.isEmpty()
				&& playback.url.equals(settings.optString("sessionId"));
		if (settings == null || !activity.prepared) {
			activity.hideMouseCursor();
			return;
		}
		// Otherwise it must match the cast session id and the non-empty cast device id, with a
		// non-empty cast host URL.
		if (!ownedSession) {
			if (!settings.optString("sessionId").equals(activity.castSessionId)
					|| activity.castHostUrl.length() == 0) {
				activity.hideMouseCursor();
				return;
			}
			host = activity;
			if (!host.prepared
					|| host.castDeviceId.length() == 0
					|| !activity.castDeviceId.equals(settings.optString("stream"))) {
				activity.hideMouseCursor();
				return;
			}
		}
		if (!settings.optBoolean("visible")) {
			activity.hideMouseCursor();
			return;
		}
		View player = activity.videoView;
		if (player == null) {
			return;
		}
		if (player.getWidth() <= 0 || player.getHeight() <= 0) {
			return;
		}
		int[] playerOffset = new int[2];
		int[] cursorOffset = new int[2];
		player.getLocationOnScreen(playerOffset);
		activity.cursorView.getLocationOnScreen(cursorOffset);
		// Missing coordinates default to the centre and a missing unit to 0.001 of the player
		// width.
		float x = (float) settings.optDouble("x", 0.5D);
		float y = (float) settings.optDouble("y", 0.5D);
		float widthFraction = (float) settings.optDouble("unit", 0.001D);
		int cursorSize = player.getWidth();
		// Size in pixels is unit times player width: at 1920 px, unit 0.005 gives 9.6 and is
		// accepted, while 0.02 gives 38.4 and fails the 20 px limit below.
		float size = widthFraction * cursorSize;
		if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(size)
				|| x < 0.0F || x > 1.0F || y < 0.0F || y > 1.0F
				|| size <= 0.0F || size > 20.0F) {
			return;
		}
		activity.flyMouseForced = true;
		// A new stream resets pendingSince to -1, so its first click counter only sets the
		// baseline and does not click.
		if (!activity.currentTitle2.equals(settings.optString("stream"))) {
			activity.currentTitle2 = settings.optString("stream");
			activity.pendingSince = -1L;
		}
		activity.cursorView.setVisibility(View.VISIBLE);
		activity.cursorView.setDrawSuppressed(false);
		// Scaling by width minus one maps x = 1 onto the last pixel, and subtracting the cursor
		// view's screen offset makes it view-relative: player at 100, cursor view at 0, width
		// 1920, x 0.5 gives 100 + 959.5 = 1059.5.
		activity.cursorView.moveTo(
				playerOffset[0] - cursorOffset[0] + (player.getWidth() - 1) * x,
				playerOffset[1] - cursorOffset[1] + (player.getHeight() - 1) * y,
				size,
				true);
		activity.videoAspect = x;
		activity.audioGain = y;
		long sequence = settings.optLong("click", 0L);
		// A newer click counter than the last seen one means a click happened.
		if (activity.pendingSince >= 0L && sequence > activity.pendingSince) {
			activity.cursorView.click();
		}
		// Stored unconditionally, so a lower counter becomes the new baseline.
		activity.pendingSince = sequence;
		activity.mouseMovedAt = SystemClock.elapsedRealtime();
		// Removing before posting keeps a single pending channelHandler callback, pushed 650 ms
		// past this update.
		activity.rootView.removeCallbacks(activity.channelHandler);
		activity.rootView.postDelayed(activity.channelHandler, 650L);
		activity.raiseFlyMouseCursor();
	}
}
