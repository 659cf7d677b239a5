package app.tv;

import android.os.SystemClock;

/**
 * The latest seek request of the current playback (where it started, where it goes, when it was
 * asked for and when it ended) and the last problem reported for it or for the load, which is
 * shown on the status line. MainActivity resets the request fields to -1 / false / "" on every
 * stop and every new seek.
 */
public final class ProgressState {
    public final MainActivity activity;
    public long startPosition = -1L;
    public long targetPosition = -1L;
    // elapsedRealtime of the request; -1 while no seek is requested.
    public long requestedAt = -1L;
    public long completedAt = -1L;
    public boolean completed;
    public String statusText = "";

    public ProgressState(MainActivity activity) {
        this.activity = activity;
    }

    /** The seek request ended in failure: it is marked done and the message shown. */
    public void showFailure(String message) {
        completed = true;
        completedAt = SystemClock.elapsedRealtime();
        showMessage(message);
    }

    /** Keeps message as the state's text and shows it on the status line (any thread). */
    public void showMessage(String message) {
        statusText = message;
        activity.showStatusLine(message);
    }
}
