/*
 * Click handler for one bookmark row. If the entry has a title, it is bound into the given
 * container through bindBookmark. Otherwise the list is dismissed and the entry's url is opened in
 * the WebSourceView held as the owner's listener target, with fallbackItem's url passed alongside.
 */
package app.tv;

import android.view.View;
import android.widget.LinearLayout;

public final class ItemClickListener4 implements View.OnClickListener {
    public final ChannelListView owner;
    public final WebBookmark item;
    public final LinearLayout container;
    public final WebBookmark fallbackItem;

    public ItemClickListener4(ChannelListView owner, WebBookmark item, LinearLayout container, WebBookmark fallbackItem) {
        this.owner = owner;
        this.item = item;
        this.container = container;
        this.fallbackItem = fallbackItem;
    }

    @Override
    public final void onClick(View view) {
        ChannelListView owner = this.owner;
        WebBookmark item = this.item;
        if (item.hasTitle) owner.bindBookmark(container, item);
        else {
            owner.dismiss();
            ((WebSourceView) owner.listener.target).openSource(item.label, item.url, fallbackItem.url, true);
        }
    }
}
