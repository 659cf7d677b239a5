package app.tv;

import android.view.KeyEvent;
import android.view.View;

/**
 * Click listener of a WebSourceView's overlays. Kind 2 is a tap outside the context menu, which
 * closes it; any other kind is the loading card's "show page" button, which uncovers the page.
 * As the context menu overlay's key listener (kind 2, KeyEventRouter's WebSourceView case),
 * BACK on key-up closes the menu.
 */
public final class ClickHandler implements View.OnClickListener, View.OnKeyListener {
    public final WebSourceView owner;
    public final int kind;

    public ClickHandler(WebSourceView owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 2:
                owner.closeContextMenu();
                break;
            default:
                if (owner.statusView != null) owner.statusView.setVisibility(View.GONE);
                if (owner.webView != null) owner.webView.requestFocus();
                break;
        }
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
        owner.closeContextMenu();
        return true;
    }
}
