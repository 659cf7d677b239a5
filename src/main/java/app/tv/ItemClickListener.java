package app.tv;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item-click listener for the lists of {@link MainActivity}; {@code kind}
 * chooses which list it serves.
 */
@SuppressWarnings({"CommentDefaultAccessModifier", "PMD.ExcessivePublicCount"})
public final class ItemClickListener
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    static final int CATEGORY_ROW_CLICK = 0;

    public final int kind;
    public final MainActivity activity;
    /** Set for the favorite buttons of a channel list (kind 3); their tag is the row position. */
    public final ChannelListAdapter adapter;

    public ItemClickListener(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.adapter = null;
    }

    public ItemClickListener(final ChannelListAdapter adapter, final int kind) {
        this.kind = kind;
        this.activity = null;
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View button) {
        // The favorite button toggles the channel of its row in the open group.
        if (adapter.favorites != null && button.getTag() instanceof Integer) {
            adapter.favorites.activity.toggleFavorite((Integer) button.getTag());
        }
    }

    @Override
    public void onItemClick(final AdapterView parent,
                            final View button, final int index, final long anInt) {
        final MainActivity activity = this.activity;
        switch (kind) {
            case CATEGORY_ROW_CLICK: {
                // requestFocusFromTouch leaves touch mode, so the channel list can take focus even
                // after a touch click. Both adapters are then redrawn to show the new selection.
                activity.selectGroup(index);
                activity.channelList.requestFocusFromTouch();
                activity.channelList.requestFocus();
                activity.groupAdapter.notifyDataSetChanged();
                activity.channelAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                // Clicks are ignored while suppressItemClick is set.
                if (!activity.suppressItemClick) {
                    activity.selectChannel(index);
                }
                break;
            }
        }
    }
}
