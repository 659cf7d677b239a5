/*
 * Drives a ListView page by page from a tracked selection. bindList captures the list's original
 * padding and derives the row height and rows per page. moveSelection and setSelectionAt compute
 * the new selection and page start, and applyScrollPosition pins that page to the top and checks
 * the selected row. unbindList restores the captured padding and clip setting and removes the
 * pre-draw listener. Binding a different ListView unbinds the old one first, and an empty row
 * count unbinds and leaves nothing selected.
 */
package app.tv;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

public final class ListViewSelectionScroller {
    public ListView listView;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public boolean savedClipToPadding;
    public int rowHeight;
    public int visibleRows;
    public int firstVisiblePosition;
    public int selection = -1;
    public int pendingOffset;
    public boolean attached;
    public boolean listenerRegistered;
    public final ScrollPreDrawListener preDrawListener = new ScrollPreDrawListener(this);

    public final void applyScrollPosition(int rowCount) {
        // Enlarge the bottom padding so the current page can be scrolled to the top even at the end of the list
        int targetRows = Math.min(visibleRows, rowCount - firstVisiblePosition);
        // The bottom padding fills the space under the last page. With a 600 px list, top padding
        // 0 and 4 rows left at 62 px including a 2 px divider, usable height is 246 and the
        // padding is 354.
        int usableHeight = Math.max(1, targetRows * rowHeight - listView.getDividerHeight());
        int spacerHeight = Math.max(paddingBottom, listView.getHeight() - paddingTop - usableHeight);
        if (listView.getPaddingBottom() != spacerHeight) {
            listView.setPadding(paddingLeft, paddingTop, paddingRight, spacerHeight);
        }
        listView.setClipToPadding(true);
        listView.setItemChecked(selection, true);
        // Puts the selected row at its offset within the page, so firstVisiblePosition sits at the
        // top.
        listView.setSelectionFromTop(selection, (selection - firstVisiblePosition) * rowHeight);
        pendingOffset = 0;
        if (!listenerRegistered) {
            listenerRegistered = true;
            listView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    public final int moveSelection(ListView listView, int rowCount, int anchorCenter, int step, int rawRowHeight) {
        if (rowCount <= 0) {
            unbindList();
            return -1;
        }
        bindList(listView, rowCount, anchorCenter, rawRowHeight);
        // The target is clamped to the list ends. Moving past the page makes the target the new
        // page start, and moving above it goes back one whole page: with 5 rows and the page at
        // 10, target 9 gives page 5.
        int targetSelection = Math.max(0, Math.min(rowCount - 1, selection + step));
        if (targetSelection >= firstVisiblePosition + visibleRows) {
            firstVisiblePosition = targetSelection;
        } else if (targetSelection < firstVisiblePosition) {
            firstVisiblePosition = Math.max(0, firstVisiblePosition - visibleRows);
        }
        selection = targetSelection;
        applyScrollPosition(rowCount);
        return selection;
    }

    public final int selectionOr(int fallback) {
        // The fallback is returned while unbound or before any selection exists.
        return (attached && selection >= 0) ? selection : fallback;
    }

    public final void bindList(ListView listView, int rowCount, int anchorCenter, int rawRowHeight) {
        if (this.listView != listView) {
            unbindList();
        }

        boolean wasAttached = attached;
        if (!attached) {
            this.listView = listView;
            paddingLeft = listView.getPaddingLeft();
            paddingTop = listView.getPaddingTop();
            paddingRight = listView.getPaddingRight();
            paddingBottom = listView.getPaddingBottom();
            savedClipToPadding = Build.VERSION.SDK_INT >= 21 && listView.getClipToPadding();
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View firstView = listView.getChildAt(0);
            // A first child more than 2 px above the top padding is only partly shown, so the next
            // position counts as first.
            if (firstView != null && firstView.getTop() < paddingTop - 2 && anchorCenter != firstVisiblePosition) {
                firstVisiblePosition++;
            }
            selection = Math.max(0, Math.min(rowCount - 1, anchorCenter));
            attached = true;
        }

        rowHeight = Math.max(1, rawRowHeight) + listView.getDividerHeight();
        selection = Math.max(0, Math.min(rowCount - 1, selection));
        firstVisiblePosition = Math.max(0, Math.min(rowCount - 1, firstVisiblePosition));
        int innerHeight = listView.getHeight() - paddingTop - paddingBottom;
        // There is one divider fewer than rows, so one divider height is added back. An inner
        // height of 600 with 62 px rows gives (2 + 600) / 62 = 9 rows.
        visibleRows = Math.max(1, (listView.getDividerHeight() + innerHeight) / rowHeight);
        if (!wasAttached && (selection < firstVisiblePosition || selection >= firstVisiblePosition + visibleRows)) {
            selection = firstVisiblePosition;
        }
        if (!wasAttached) {
            // On first bind the page start snaps to a multiple of visibleRows, so pages are fixed
            // blocks: selection 13 with 5 rows starts at 10.
            firstVisiblePosition = selection / visibleRows * visibleRows;
        }
        if (selection < firstVisiblePosition || selection >= firstVisiblePosition + visibleRows) {
            firstVisiblePosition = selection / visibleRows * visibleRows;
        }
    }

    public final void unbindList() {
        // isAlive is checked because removing a listener from a dead ViewTreeObserver throws.
        if (listView != null && listenerRegistered && listView.getViewTreeObserver().isAlive()) {
            listView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        listenerRegistered = false;
        if (listView != null && attached) {
            listView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            listView.setClipToPadding(savedClipToPadding);
        }
        listView = null;
        attached = false;
        selection = -1;
    }

    public final void setSelectionAt(ListView view, int count, int pos, int rawPos, int itemHeight) {
        if (count <= 0) {
            unbindList();
            return;
        }
        bindList(view, count, pos, itemHeight);
        selection = Math.max(0, Math.min(count - 1, pos));
        int rawFirst = Math.max(0, Math.min(count - 1, rawPos));
        // rawPos only hints the page. It is snapped to a page boundary and overridden when the
        // selection would fall outside that page.
        firstVisiblePosition = (rawFirst / visibleRows) * visibleRows;
        if (selection < firstVisiblePosition || selection >= firstVisiblePosition + visibleRows) {
            firstVisiblePosition = (selection / visibleRows) * visibleRows;
        }
        applyScrollPosition(count);
    }
}
