/*
 * Reacts to list selection moves by kind: 0 makes the selected row the owner's selectedIndex, and
 * any other kind only invalidates the rows of the owner's itemList.
 */
package app.channel;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionDispatcher implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final CategoryLayout owner;

    public SelectionDispatcher(CategoryLayout owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        switch (kind) {
            case 0:
                owner.setSelectedIndex(i);
                break;
            default:
                // Rows read itemList's selected position when drawing their focus look, so they
                // must redraw when that position changes or clears.
                CategoryLayout.invalidateChildren(owner.itemList);
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        switch (kind) {
            case 0:
                break;
            default:
                CategoryLayout.invalidateChildren(owner.itemList);
                break;
        }
    }
}
