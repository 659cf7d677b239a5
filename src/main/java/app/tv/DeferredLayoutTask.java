/*
 * A Runnable that binds a bookmark into a layout later: run passes the captured layout and item to
 * owner.bindBookmark, and every kind value takes that path.
 */
package app.tv;

import android.widget.LinearLayout;

public final class DeferredLayoutTask implements Runnable {
	public final ChannelListView owner;
	public final LinearLayout layout;
	public final WebBookmark item;
	public final int kind;

	public DeferredLayoutTask(ChannelListView owner, LinearLayout layout, WebBookmark item, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.layout = layout;
		this.item = item;
	}

	@Override
	public void run() {
		switch(this.kind) {
			case 0:
			default:
				owner.bindBookmark(this.layout, this.item);
				break;
		}

	}
}
