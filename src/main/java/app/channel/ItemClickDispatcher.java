/*
 * Routes list item clicks by kind: 0 selects a category of a CategoryLayout, 1 reports an item of
 * a CategoryLayout, and any other value passes the position to MainActivity.onProgramSelected.
 */
package app.channel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.tv.MainActivity;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ItemClickDispatcher(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        KeyEvent.Callback target = this.target;

        switch (kind) {
            case 0:
                CategoryLayout owner = (CategoryLayout) target;
                owner.setSelectedIndex(i);
                if (owner.itemInfo.getBoolean("openOnClick")) {
                    // With openOnClick the category is reported at once with item -1; otherwise
                    // focus moves into itemList.
                    owner.dataSource.onSelectionChanged(owner.selectedIndex, -1);
                } else {
                    ListView itemList = owner.itemList;
                    itemList.requestFocus();
                    // Focus lands on the stored selection but never above firstEnabled;
                    // firstEnabled 2 and selected 0 give row 2.
                    itemList.setSelection(Math.max(owner.itemInfo.getInt("firstEnabled", 0), owner.itemInfo.getInt("selected", 0)));
                }
                break;
            case 1:
                ((CategoryLayout) target).dataSource.onSelectionChanged(((CategoryLayout) target).selectedIndex, i);
                ((CategoryLayout) target).refreshItems(true);
                break;
            default:
                ((MainActivity) target).onProgramSelected(i);
                break;
        }
    }
}
