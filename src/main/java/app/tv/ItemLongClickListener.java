/*
 * Forwards a long press on a row to the owner's item menu, passing the bookmark and layout task
 * the listener was built with. It returns true so the press is consumed and no click follows.
 */
package app.tv;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final ChannelListView owner;
    public final WebBookmark source;
    public final DeferredLayoutTask item;

    public ItemLongClickListener(ChannelListView owner, WebBookmark source, DeferredLayoutTask item) {
        this.owner = owner;
        this.source = source;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.owner.showItemMenu(view, this.source, this.item);
        return true;
    }
}
