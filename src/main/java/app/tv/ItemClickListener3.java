/*
 * Handles clicks on bookmark entries of a channel list, with the constructor's argument order
 * picking the mode. Mode 0 binds the bookmark into an existing panel. Mode 1 first opens a new
 * panel and then binds the bookmark into that.
 */
package app.tv;

import android.view.View;
import android.widget.LinearLayout;

public final class ItemClickListener3 implements View.OnClickListener {
    public final int mode;
    public final ChannelListView host;
    public final View anchor;
    public final WebBookmark bookmark;

    public ItemClickListener3(ChannelListView host, WebBookmark bookmark, LinearLayout panel) {
        this.mode = 0;
        this.host = host;
        this.bookmark = bookmark;
        this.anchor = panel;
    }

    public ItemClickListener3(ChannelListView host, View panel, WebBookmark bookmark) {
        this.mode = 1;
        this.host = host;
        this.anchor = panel;
        this.bookmark = bookmark;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                ChannelListView host = this.host;
                WebBookmark bookmark = this.bookmark;
                // A null bookmark turns the click into a close action instead.
                if (bookmark == null) {
                    host.dismiss();
                    return;
                } else {
                    host.bindBookmark((LinearLayout) this.anchor, bookmark);
                    return;
                }
            default:
                WebBookmark bookmark2 = this.bookmark;
                ChannelListView host2 = this.host;
                // Opens a panel anchored at the stored view and titled with the host label of the
                // bookmark URL, so the bookmark must be non-null here. If no panel comes back,
                // nothing is bound.
                LinearLayout panel = host2.openPanel(this.anchor, ChannelListView.hostLabel(bookmark2.url), 286, 360);
                if (panel != null) {
                    host2.bindBookmark(panel, bookmark2);
                    return;
                }
                return;
        }
    }
}
