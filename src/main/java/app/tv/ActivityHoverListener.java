/*
 * Routes hover events from MainActivity's views by the mode fixed at construction. Mode 0 sets the
 * activity's hovering flag: it removes the pending autoHideRunnable from the list panel while the
 * pointer is inside and calls cancelAutoHide when the pointer leaves. Mode 1 only forwards the
 * event to MainActivity.onHoverEvent. Every other mode forwards too, then on hover moves checks
 * the channel row under the pointer and updates the episode list and highlight.
 */
package app.tv;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public final class ActivityHoverListener implements View.OnHoverListener {
    public final int mode;
    public final MainActivity activity;
    public ActivityHoverListener(MainActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }
    @Override public final boolean onHover(View view, MotionEvent event) {
        switch (mode) {
        case 0:
            // Every action except HOVER_EXIT, such as enter or move, counts as hovering.
            boolean overlay = event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT;
            activity.hovering = overlay;
            if (overlay) {
                activity.listPanel.removeCallbacks(activity.autoHideRunnable);
            } else {
                activity.cancelAutoHide();
            }
            // Mode 0 falls through to return false, so the event is not consumed.
            break;
        case 1:
            MainActivity.onHoverEvent(activity, event); return true;
        default:
        MainActivity.onHoverEvent(activity, event);
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
            MainActivity host = activity;
            int itemId = host.channelList.pointToPosition((int) event.getX(),
                (int) event.getY());
            // pointToPosition gives -1 off any row; a row is re-checked only when it differs from
            // the checked or the selected position.
            if (itemId != -1
                    && (itemId != host.channelList.getCheckedItemPosition()
                        || itemId != host.channelList.getSelectedItemPosition())) {
                /* Keep viewport and focused row stable while hover selects precisely. */
                ListView list = host.channelList;
                // getChildAt takes an index among visible children, so the first visible position
                // is subtracted: row 12 with row 10 first visible is child 2.
                View v = list.getChildAt(itemId
                    - list.getFirstVisiblePosition());
                // The row's top is read before checking changes the list, so it can be restored
                // afterwards; if no view is found, no repositioning is done.
                int offset = v == null ? 0 : v.getTop();
                host.channelList.setItemChecked(itemId, true);
                host.updateEpisodeList(itemId);
                host.updateChannelHighlight();
                if (v != null) {
                    // Child tops are measured from the list's edge but this offset is measured
                    // below the top padding, so the padding is subtracted to keep the row where it
                    // was on screen.
                    host.channelList.setSelectionFromTop(itemId,
                        offset - host.channelList.getPaddingTop());
                }
            }
        }
        return true;
        }
        return false;
    }
}
