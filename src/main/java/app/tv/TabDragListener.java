/*
 * Handles drag events for one bookmark view, dragItem, as a drop target: it enlarges the view
 * while a bookmark hovers over it and restores the view on exit, drop or drag end. On drop it asks
 * host.store to move the dragged bookmark, and it refreshes host and runs dropCallback only if the
 * move succeeded.
 */
package app.tv;

import android.view.DragEvent;
import android.view.View;

import java.util.List;

/** Drag listener that moves a dragged web bookmark next to or into the bookmark it is dropped on. */
public final class TabDragListener implements View.OnDragListener {
    public final ChannelListView host;
    public final WebBookmark dragItem;
    public final DeferredLayoutTask dropCallback;

    public TabDragListener(ChannelListView host, WebBookmark b, DeferredLayoutTask p1) {
        this.host = host;
        this.dragItem = b;
        this.dropCallback = p1;
    }

    @Override
    public final boolean onDrag(View v, DragEvent e) {
        final ChannelListView host = this.host;
        final WebBookmark dragItem = this.dragItem;
        final DeferredLayoutTask dropCallback = this.dropCallback;

        Object ls = e.getLocalState();
        // Events whose local state is not a WebBookmark are refused.
        if (!(ls instanceof WebBookmark)) return false;
        WebBookmark moved = (WebBookmark) ls;

        switch (e.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                v.setScaleX(1.04f);
                v.setScaleY(1.04f);
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                return true;
            case DragEvent.ACTION_DROP: {
                // Dropping a bookmark onto itself moves nothing and reports the drop as not
                // handled.
                if (moved == dragItem) {
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                    return false;
                }

                boolean handled;
                if (dragItem.hasTitle) {
                    // Record target: append to the end of the target's own list.
                    handled = host.store.move(moved, dragItem, dragItem.history.size());
                } else {
                    // Otherwise insert before or after the target within its parent's list, by drop side.
                    WebBookmark parent = host.store.findParent(dragItem);
                    // A null parent means the target sits at top level, so roots is the list
                    // searched and null is passed to move as the parent.
                    List<WebBookmark> targetList = parent != null ? parent.history : host.store.roots;
                    int dropIdx = targetList.indexOf(dragItem);
                    // A drop on the right half inserts after the target: in [A, B, C] with B as
                    // the target, the right half gives index 2 and the left half gives 1. If the
                    // target is missing, indexOf returns -1 and max clamps both sides to 0.
                    boolean after = e.getX() > v.getWidth() / 2.0f;
                    int insertAt = Math.max(0, after ? dropIdx + 1 : dropIdx);
                    handled = host.store.move(moved, parent, insertAt);
                }

                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                if (handled) {
                    host.refresh();
                    if (dropCallback != null) dropCallback.run();
                }
                return handled;
            }
            case DragEvent.ACTION_DRAG_ENDED:
                // A drag end also restores alpha, which the other branches do not change.
                v.setAlpha(1.0f);
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                return true;
        }
        // Any other action, including the drag start, returns true so the view keeps receiving
        // events for this drag.
        return true;
    }
}
