/*
 * A dialog click listener that clears the AppUpdater's dialogVisible flag, whichever button is
 * pressed.
 */
package app.tv;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
	public final AppUpdater dialog;

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.dialogVisible = false;
	}

	public DismissListener(AppUpdater dialog) {
		this.dialog = dialog;
	}
}
