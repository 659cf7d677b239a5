/*
 * When a popup closes, this listener clears the GestureRouter's popup and anchor references.
 */
package app.tv;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
	public final GestureRouter owner;
	public final PopupWindow window;

	public PopupDismissListener(GestureRouter owner, PopupWindow window) {
		this.owner = owner;
		this.window = window;
	}

	@Override
	public final void onDismiss() {
		GestureRouter thiz = this.owner;
		// Identity check: a late dismissal of a replaced popup must not clear the newer one.
		if ((PopupWindow) thiz.popup == this.window) {
			thiz.popup = null;
			thiz.popupAnchor = null;
		}
	}
}
