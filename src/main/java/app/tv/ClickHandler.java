package app.tv;

import android.view.View;

/**
 * Click listener of a WebSourceView's overlays. Kind 2 is a tap outside the context menu, which
 * closes it; any other kind is the loading card's "show page" button, which uncovers the page.
 */
public final class ClickHandler implements View.OnClickListener {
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
}
