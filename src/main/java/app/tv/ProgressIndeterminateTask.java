/*
 * Switches the updater's progress dialog, if one exists, to indeterminate when the given progress
 * is zero or negative, and back to determinate otherwise.
 */
package app.tv;

import android.app.ProgressDialog;

public final class ProgressIndeterminateTask implements Runnable {
	public final AppUpdater host;
	public final long progress;

	public ProgressIndeterminateTask(AppUpdater host, long progress) {
		this.host = host;
		this.progress = progress;
	}

	@Override
	public void run() {
		ProgressDialog dialog = host.progressDialog;
		if (dialog != null) {
			dialog.setIndeterminate(progress <= 0);
		}
	}
}
