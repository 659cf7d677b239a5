/*
 * Works on the list's shared pages array: a drop removes the dragged item, reinserts it next to
 * this listener's item, then rebuilds the views and persists the new order.
 */
package app.tv;

import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;

// 列表项的拖放监听: 进入时放大目标项作预览, 松手时把拖动项移到目标项前/后并保存顺序.
public final class ItemDragListener implements View.OnDragListener {
    /**
     * dragItem is the drop target in onDrag; the dragged item comes from the event's local state.
     */
    public final ChannelListView list; public final WebPageState dragItem;
    public ItemDragListener(ChannelListView list, WebPageState dragItem) {
        this.list = list; this.dragItem = dragItem;
    }

    @Override
    public final boolean onDrag(View lv, DragEvent event) {
        Object ls = event.getLocalState();
        // Drags whose local state is not a WebPageState are refused.
        if (!(ls instanceof WebPageState)) return false;
        WebPageState state = (WebPageState) ls;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // 拖入目标项: 微缩放提示插入位置.
                lv.setScaleX(1.04f);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                // 拖出当前 item: 恢复原形.
                lv.setScaleX(1.0f);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // 拖动结束: 复位缩放和 alpha.
                lv.setAlpha(1.0f);
                lv.setScaleX(1.0f);
                return true;
            case DragEvent.ACTION_DROP:
                lv.setScaleX(1.0f);
                // 落在自身上不处理.
                if (state == dragItem) return false;
                ArrayList siblings = list.pages;
                int idxA = siblings.indexOf(state);
                int idxB = siblings.indexOf(dragItem);
                if (idxA < 0 || idxB < 0) return false;
                siblings.remove(idxA);
                // Removing an earlier item shifts the target down one; e.g. in [a,b,c,d], dropping
                // a on c's right half moves idxB from 2 to 1, drop becomes 2, giving [b,c,a,d].
                if (idxA < idxB) idxB--;
                // 落点在目标项右半边时插到其后.
                int drop = Math.max(0, Math.min(
                        event.getX() > lv.getWidth() / 2f ? idxB + 1 : idxB, siblings.size()));
                siblings.add(drop, state);
                list.rebuildList();
                list.persistOrder();
                return true;
        }
        // Returning true for other actions, including ACTION_DRAG_STARTED, keeps this view
        // receiving the rest of the drag.
        return true;
    }
}
