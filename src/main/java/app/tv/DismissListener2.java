/*
 * On dialog dismissal, clears the updater's visible flag and drops its reference to the prompt
 * dialog.
 */
package app.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final AppUpdater owner;
    public final AlertDialog dialog;
    public DismissListener2(AppUpdater owner, AlertDialog dialog) { this.owner = owner; this.dialog = dialog; }
    /**
     * The reference is cleared only while it still points at this dialog, so a newer prompt shown
     * in the meantime is kept.
     */
    @Override public final void onDismiss(DialogInterface d) { owner.dialogVisible = false; if (owner.promptDialog == dialog) owner.promptDialog = null; }
}
