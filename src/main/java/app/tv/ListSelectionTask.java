package app.tv;

import android.view.View;
import android.widget.ListView;

/**
 * Posted after a touch-mode list selection so it is applied again once the list has been laid
 * out. kind 1: the group list (restoreGroupSelection). session is retryCount2 when posted; any
 * panel reset or list move since bumps it, and the task then does nothing (as DeferredSelect).
 */
public final class ListSelectionTask implements Runnable {
    public final MainActivity activity;
    public final int session;
    public final int position;
    public final int kind;

    public ListSelectionTask(MainActivity activity, int session, int position, int kind) {
        this.activity = activity;
        this.session = session;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1 || session != activity.retryCount2 || activity.listPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        ListView list = activity.groupList;
        if (position >= 0 && position < list.getCount()) {
            list.setSelection(position);
            list.setItemChecked(position, true);
        }
    }
}
