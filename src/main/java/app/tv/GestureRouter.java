package app.tv;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import app.channel.ProgramListener;
import app.channel.UiTheme;

/**
 * Shows one skin popup at a time (menu, exit, guide ...), built by the current skin or, with the
 * built-in UI, by the ui2 theme. listener answers the popup's data requests and choices.
 */
public final class GestureRouter {
    public Object popup;
    public View popupAnchor;
    public ProgramListener listener;
    public String popupName;
    public Bundle popupArgs;

    public final boolean isShowing() {
        return popup != null && ((PopupWindow) popup).isShowing();
    }

    /**
     * Replaces any popup shown before with the view named name, full size over anchor's window.
     */
    public final void show(View anchor, String name, Bundle args, ProgramListener listener) {
        refresh();
        UiTheme theme = UiSkinManager.currentBinding();
        if (theme == null) theme = new UiConfig(2);
        View content = theme.createView(anchor.getContext(), name, args, null, listener);
        PopupWindow window = new PopupWindow(content, -1, -1, true);
        window.setOnDismissListener(new PopupDismissListener(this, window));
        popup = window;
        popupAnchor = anchor;
        this.listener = listener;
        popupName = name;
        popupArgs = args;
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        content.requestFocus();
    }

    /**
     * Redraws the shown popup from its listener's current data.
     */
    public final void update() {
        if (!isShowing()) return;
        UiTheme theme = UiSkinManager.currentBinding();
        if (theme == null) theme = new UiConfig(2);
        theme.rebindView(((PopupWindow) popup).getContentView(), popupArgs);
    }

    /**
     * Closes the popup; the dismiss listener clears the fields.
     */
    public final void refresh() {
        PopupWindow window = (PopupWindow) popup;
        if (window != null) {
            window.dismiss();
            popup = null;
            popupAnchor = null;
            listener = null;
        }
    }

    /**
     * Closes the popup without reporting anything, for teardown and skin changes.
     */
    public final void reset() {
        refresh();
        popupName = null;
        popupArgs = null;
    }
}
