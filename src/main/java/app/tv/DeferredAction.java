/*
 * Runs one of two deferred actions against a web source view. Mode 0 refreshes the view, and any
 * other mode brings the launcher's target activity to the front, but only while the host activity
 * is idle.
 */
package app.tv;

import android.content.Intent;
import android.view.View;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final WebSourceView view;

    public DeferredAction(WebSourceView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                view.refresh();
                break;
            default:
                // Launch only when the hosting activity has window focus and no dialog or
                // panel is showing.
                if (!(view.getContext() instanceof MainActivity) || !((MainActivity) view.getContext()).hasWindowFocus()) {
                    break;
                }
                MainActivity activity = (MainActivity) view.getContext();
                // A finishing activity, an open confirm dialog, a missing or visible QR, list or
                // back-navigation panel, or an unready launcher cancels the launch without
                // rescheduling it.
                if (activity.isFinishing() || activity.confirmDialog != null
                        || activity.qrPanel == null || activity.qrPanel.getVisibility() == View.VISIBLE
                        || activity.listPanel == null || activity.listPanel.getVisibility() == View.VISIBLE
                        || activity.backNavigationPrompt == null
                        || activity.backNavigationPrompt.getVisibility() == View.VISIBLE
                        || !view.launcher.ready) {
                    break;
                }
                // REORDER_TO_FRONT reuses a running instance of the target activity rather than
                // stacking a new one.
                if (view.launcher.active && view.launcher.target != null) {
                    view.launcher.view.getContext().startActivity(
                            view.launcher.buildIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
        }
    }
}
