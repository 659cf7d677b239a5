package app.tv;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Keeps a paged ListView where ListViewSelectionScroller put it: before a frame is drawn, a
 * selected row that a layout pass moved out of its slot in the page is put back and the frame is
 * skipped. pendingOffset counts the corrections since the last applyScrollPosition, at most 3, so
 * a list that cannot settle is still drawn.
 */
public final class ScrollPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ListViewSelectionScroller scroller;

    public ScrollPreDrawListener(ListViewSelectionScroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public final boolean onPreDraw() {
        ListViewSelectionScroller s = scroller;
        ListView list = s.listView;
        if (!s.attached || list == null || s.selection < 0 || s.pendingOffset >= 3) {
            return true;
        }
        int offset = (s.selection - s.firstVisiblePosition) * s.rowHeight;
        View row = list.getChildAt(s.selection - list.getFirstVisiblePosition());
        if (row != null && row.getTop() == list.getPaddingTop() + offset) {
            return true;
        }
        s.pendingOffset++;
        list.setSelectionFromTop(s.selection, offset);
        return false;
    }
}
