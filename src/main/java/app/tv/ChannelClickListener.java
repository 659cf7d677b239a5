/*
 * Handles clicks for two kinds of owner, chosen by the kind code. Kinds 0, 1 and 2 treat the owner
 * as a MainActivity and ask it to refresh, but only when the stored position still equals the
 * activity's refreshCount. Any other kind treats the owner as a ChannelListView and the position
 * as an index into ChannelGuide.groupList. It then opens a panel sized to that group and adds one
 * clickable row per channel, each row getting its own ChannelItemClickListener.
 */
package app.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class ChannelClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback owner;
    public final int position;

    public ChannelClickListener(KeyEvent.Callback owner, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // A listener built when refreshCount had a different value is stale, so its click
                // does nothing.
                if (position == activity.refreshCount) {
                    activity.refreshAfterToggle(true);
                }
                break;
            case 1:
                MainActivity activity2 = (MainActivity) owner;
                if (position == activity2.refreshCount) {
                    activity2.refreshAfterToggle(true);
                }
                break;
            case 2:
                MainActivity activity3 = (MainActivity) owner;
                if (position == activity3.refreshCount) {
                    activity3.refreshAfterToggle(true);
                }
                break;
            default:
                ChannelListView listView = (ChannelListView) owner;
                int categoryIndex = position;
                // An index outside groupList, including a negative one, opens no panel.
                if (categoryIndex < 0 || categoryIndex >= ChannelGuide.groupList.length) {
                    return;
                }
                ChannelGroup group = ChannelGuide.groupList[categoryIndex];
                int channelCount = group.channels.length;
                // Each row takes 40, plus 48 of overhead, and an empty group still reserves one
                // row for its placeholder: 0 channels gives 88 and 5 channels give 248.
                int contentHeight = 40 * (channelCount > 0 ? channelCount : 1) + 48;
                // The height is capped at 360, so 10 channels (448) get a 360-high panel.
                int panelHeight = contentHeight > 360 ? 360 : contentHeight;
                android.view.ViewGroup panel = listView.openPanel(view,
                        ChannelListView.labelFor(group.name), 250, panelHeight);
                // openPanel can return null, and then no rows are added.
                if (panel != null) {
                    // An empty group gets a single placeholder text row and returns early.
                    if (channelCount == 0) {
                        panel.addView(listView.createText("暂无频道"),
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listView.dp(40)));
                        return;
                    }
                    for (int i = 0; i < channelCount; i++) {
                        View channelView = listView.createText(ChannelListView.displayName(group.channels[i].name));
                        channelView.setOnClickListener(
                                new ChannelItemClickListener(listView, group, i, categoryIndex));
                        panel.addView(channelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listView.dp(40)));
                    }
                }
                break;
        }
    }
}
