/*
 * Immutable holder for a list of channel groups, a selected index and an untyped list of items.
 */
package app.tv;

import java.util.ArrayList;

public final class ChannelSnapshot {
	public ChannelSnapshot(ChannelGroup[] groups, int selectedIndex,
		ArrayList items) {
		this.groups = groups;
		this.selectedIndex = selectedIndex;
		this.items = items;
	}

	public final ChannelGroup[] groups;
	public final int selectedIndex;
	public final ArrayList items;
}
