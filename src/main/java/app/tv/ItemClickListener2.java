/*
 * Handles clicks on a bookmark row, with kind choosing the action: 3 opens the bookmark with
 * false, 1 and any unlisted value open it with true, 2 dismisses the list before showing the
 * editor, and 0 opens a popup panel.
 */
package app.tv;

import android.view.View;
import android.widget.LinearLayout;

public final class ItemClickListener2 implements android.view.View.OnClickListener {

    public final WebBookmark item;
    public final ChannelListView owner;
    public final int kind;

    public ItemClickListener2(ChannelListView owner, WebBookmark item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 3:
                this.owner.openBookmark(this.item, false);
                break;
            case 2:
                this.owner.dismiss();
                this.owner.showEditor(this.item, null, null);
                break;
            case 1:
                this.owner.openBookmark(this.item, true);
                break;
            case 0:
                // The panel is 286 by 360 and titled from the item's url; it is filled only when
                // openPanel returns a layout.
                LinearLayout popup = this.owner.openPanel(v, ChannelListView.labelFor(this.item.url), 286, 360);
                if (popup != null) this.owner.fillPopup(popup, this.item);
                break;
            default:
                this.owner.openBookmark(this.item, true);
                break;
        }
    }
}
