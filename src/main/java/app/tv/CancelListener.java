/*
 * Clears the updater's dialogVisible flag when its dialog is cancelled, so it no longer counts a
 * prompt as shown.
 */
package app.tv;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final AppUpdater owner;
    public CancelListener(AppUpdater owner) { this.owner = owner; }
    @Override public final void onCancel(DialogInterface d) { owner.dialogVisible = false; }
}
