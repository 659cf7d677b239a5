/*
 * Routes key events to one of three owners chosen by kind: for 0 and 1 the owner is a
 * ChannelListView that gets dismissed, otherwise a WebSourceView whose context menu is closed.
 */
package app.tv;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.regex.Pattern;

public final class KeyEventRouter implements View.OnKeyListener {
	public final int kind;
	public final ViewGroup owner;

	public KeyEventRouter(ViewGroup owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		ViewGroup group = owner;
		switch (kind) {
		case 0:
			ChannelListView channelList = (ChannelListView) group;
			// Only the release of Back is consumed; its press and every other key return false, so
			// normal handling continues.
			if (keyCode != KeyEvent.KEYCODE_BACK
				|| event.getAction() != KeyEvent.ACTION_UP) return false;
			channelList.dismiss();
			return true;
		case 1:
			ChannelListView listView = (ChannelListView) group;
			if (keyCode != KeyEvent.KEYCODE_BACK
				|| event.getAction() != KeyEvent.ACTION_UP) return false;
			listView.dismiss();
			return true;
		default:
		    Pattern pattern = WebSourceView.URL_PATTERN;
			WebSourceView sourceView = (WebSourceView) group;
			if (keyCode != KeyEvent.KEYCODE_BACK
				|| event.getAction() != KeyEvent.ACTION_UP) return false;
			sourceView.closeContextMenu();
			return true;
		}
	}
}
