/*
 * Handles the confirm button of an update dialog: it marks the owner's dialog as no longer shown,
 * then starts installing the given update with the flag set to true.
 */
package app.tv;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final AppUpdater dialogOwner;
    public final UpdateInfo entry;

    public ConfirmClickListener(AppUpdater dialogOwner, UpdateInfo entry) {
        this.dialogOwner = dialogOwner;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialogOwner.dialogVisible = false;
        dialogOwner.startInstall(entry, true);
    }
}
