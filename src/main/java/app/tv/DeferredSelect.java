/*
 * Runnable that selects, focuses and scrolls to a channel row later, after checking again that the
 * list is still in the state it was posted for.
 */
package app.tv;

import android.view.View;
import android.widget.ListView;

public final class DeferredSelect implements Runnable {
    public final MainActivity activity;
    public final int group;
    public final int station;
    public final int position;

    public DeferredSelect(MainActivity activity, int group, int station, int position) {
        this.activity = activity;
        this.group = group;
        this.station = station;
        this.position = position;
    }

    @Override public final void run() {
        // Acts only if the panel is still visible, the same group is shown, retryCount2 still
        // matches the captured station, EPG is off, the EPG list lacks focus and the sub-list is
        // hidden; otherwise the user has moved on and nothing happens.
        if (activity.listPanel.getVisibility() == View.VISIBLE && activity.groupIndex == group && station == activity.retryCount2 && !activity.epgEnabled && !activity.epgList.hasFocus() && !activity.subListVisible) {
            activity.setSubListVisible(false);
            activity.channelList.setItemChecked(position, true);
            activity.setEpgVisible(false);
            activity.channelList.requestFocusFromTouch();
            activity.channelList.requestFocus();
            // In group-list mode the row is positioned through groupSelection using the group's
            // channel count and a measured row height; otherwise scrollToSelection does it.
            if (activity.groupListMode) {
                ListView view = activity.channelList;
                activity.groupSelection.setSelectionAt(view, ChannelGuide.groupList[group].channels.length, position, 0, activity.measureListItemHeight(activity.channelList));
            }
            else activity.scrollToSelection();
            activity.applyWindowFlags();
        }
    }

}
