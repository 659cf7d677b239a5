/*
 * Handles clicks in ManagementActivity by the mode fixed at construction. Mode 0 resets the offset
 * to zero, sets refreshRequested and calls refresh; every other mode finishes the activity.
 */
package app.tv;

import android.view.View;

import java.util.WeakHashMap;

public final class ManagementClickListener implements View.OnClickListener {
    public final int mode;
    public final ManagementActivity activity;
    public ManagementClickListener(ManagementActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }
    @Override public final void onClick(View view) {
        switch (mode) {
        case 0:
            // Both fields are set before refresh runs, so the refresh starts from the first entry.
            activity.offset = 0; activity.refreshRequested = true; activity.refresh();
            break;
        case 1:
            {
                WeakHashMap instances = ManagementActivity.instances;
                activity.finish();
            }
            break;
        default:
            {
                WeakHashMap instances = ManagementActivity.instances;
                activity.finish();
            }
        }
    }
}
