package app.tv;

import android.view.View;

/**
 * A channel row in the browser bar's popup for one group: closes the popup and the bar and plays
 * channel index of group categoryIndex.
 */
public final class ChannelItemClickListener implements View.OnClickListener {
    public final ChannelListView listView;
    public final ChannelGroup group;
    public final int index;
    public final int categoryIndex;

    public ChannelItemClickListener(ChannelListView listView, ChannelGroup group, int index, int categoryIndex) {
        this.listView = listView;
        this.group = group;
        this.index = index;
        this.categoryIndex = categoryIndex;
    }

    @Override
    public final void onClick(View view) {
        listView.hideMenu();
        // The group list may have been rebuilt since the popup opened: the click then does nothing.
        if (categoryIndex >= ChannelGuide.groupList.length || ChannelGuide.groupList[categoryIndex] != group) return;
        MainActivity activity = (MainActivity) listView.getContext();
        activity.groupIndex = categoryIndex;
        activity.selectChannel(index);
    }
}
