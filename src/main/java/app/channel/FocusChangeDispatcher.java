/*
 * Redraws list rows when a watched view's focus changes. kind decides how target is cast: 0 treats
 * it as a CategoryLayout and invalidates the rows of its item and category lists. Any other value
 * treats it as a MainActivity and refreshes its three lists. A kind that does not match the
 * target's real class fails with a ClassCastException.
 */
package app.channel;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.tv.MainActivity;
import app.tv.UiSkinManager;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public FocusChangeDispatcher(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        switch (kind) {
            case 0:
                CategoryLayout owner = (CategoryLayout) target;
                CategoryLayout.invalidateChildren(owner.itemList);
                CategoryLayout.invalidateChildren(owner.categoryList);
                break;
            default:
                MainActivity activity = (MainActivity) target;
                // Every current child of groupList, channelList and epgList is invalidated first;
                // the group and channel adapters then refresh their visible items.
                ListView[] listViewArr = new ListView[]{activity.groupList, activity.channelList, activity.epgList};
                for (int i = 0; i < 3; i++) {
                    ViewGroup viewGroup = listViewArr[i];
                    for (int i2 = 0; i2 < viewGroup.getChildCount(); i2++) {
                        viewGroup.getChildAt(i2).invalidate();
                    }
                }
                activity.groupAdapter.refreshVisibleItems(activity.groupList);
                activity.channelAdapter.refreshVisibleItems(activity.channelList);
                // epgAdapter is notified only when UiSkinManager.currentUi is null. Otherwise
                // the method returns at this point.
                if (UiSkinManager.currentUi == null) {
                    activity.epgAdapter.notifyDataSetChanged();
                    break;
                } else {
                    return;
                }
        }
    }
}
