package app.tv;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;

import callbacks.TransitionCallback;

/**
 * Holds the state of a session started from {@link MainActivity}: its URL
 * and its {@link CastReceiver}. {@link #stop()} ends the session and
 * restores the activity's views.
 */
public final class PlaybackSession implements Closeable {

	public final MainActivity activity;

	/**
	 * Runs on the main looper, so clearTask and the view updates in stop run on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/** URL of the current session; empty when no session is active. */
	public volatile String url = "";

	/** Receiver of the current session, or {@code null}. */
	public CastReceiver session;

	public long startedAt;

	/** {@code true} once {@link #close()} has been called. */
	public boolean closed;

	/** Callback removed from {@link #handler} when the session stops. */
	public final TransitionCallback clearTask;

	public PlaybackSession(final MainActivity activity) {
		this.activity = activity;
		this.clearTask = new TransitionCallback(this, 20);
	}

	// ---------------------------------------------------------------------
	// Read-side accessors.
	// ---------------------------------------------------------------------

	/**
	 * @return {@code true} if the session URL is non-empty.
	 */
	public boolean hasUrl() {
		return !url.isEmpty();
	}

	/**
	 * Ends the session: clears the URL, removes the pending
	 * {@link #handler} callback and closes the {@link #session}. Unless the
	 * session was closed, also resets the activity's root layout and views.
	 */
	public void stop() {
		// With an empty URL nothing happens, so repeated stop or close calls are harmless.
		if (!hasUrl()) {
			return;
		}

		// The URL is cleared first, so a nested stop returns at the guard above.
		url = "";
		handler.removeCallbacks(clearTask);
		if (session != null) {
			session.close();
			session = null;
		}
		// After close, only the session resources are released; the activity's views are left
		// alone.
		if (closed) {
			return;
		}

		final MainActivity activity = this.activity;
		activity.sessionActive = false;
		final PlayerRootLayout rootView = (PlayerRootLayout) activity.rootView;
		rootView.exclusiveView = null;
		rootView.pinnedView = null;
		rootView.invalidate();
		activity.hideMouseCursor();
		// An install in progress is cancelled and channelIndex is played again, with
		// currentChannel cleared first.
		if (activity.lastSoftwareDecode) {
			activity.lastSoftwareDecode = false;
			activity.currentChannel = null;
			activity.retryCatchup(activity.channelIndex);
		}
	}

	/**
	 * {@link Closeable} contract.
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Set before stop, so stop skips the activity reset.
		closed = true;
		stop();
	}
}
