/*
 * Supplies OptionItemView rows for a CategoryLayout list from a string array. allEnabled switches
 * between two row styles. When it is set, every row is enabled and drawn as highlighted with no
 * radio mark. When it is clear, rows before the owner's firstEnabled are disabled and rows may
 * carry a radio mark. selectedIndex names the checked row, and a negative value leaves checking to
 * the label suffixes.
 */
package app.channel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public final class OptionAdapter extends BaseAdapter {
    public final CategoryLayout owner;
    public final Context context;
    public String[] items;
    public final boolean allEnabled;
    public int selectedIndex;

    public OptionAdapter(CategoryLayout owner, Context context, String[] strArr, boolean z, int i) {
        this.owner = owner;
        this.context = context;
        items = strArr;
        allEnabled = z;
        selectedIndex = i;
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override
    public final Object getItem(int i) {
        return items[i];
    }

    @Override
    public final long getItemId(int i) {
        return (long) i;
    }

    @Override
    public final boolean isEnabled(int i) {
        // Example: firstEnabled 2 makes rows 0 and 1 unselectable when allEnabled is false.
        return allEnabled || i >= owner.itemInfo.getInt("firstEnabled", 0);
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return allEnabled || owner.itemInfo.getInt("firstEnabled", 0) == 0;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        OptionItemView optionItemView = view instanceof OptionItemView ? (OptionItemView) view : new OptionItemView(owner, context);
        ViewGroup.LayoutParams layoutParams = optionItemView.getLayoutParams();
        boolean z = allEnabled;
        CategoryLayout categoryLayout = owner;
        // Flagged adapters use the owner's itemHeight when it is positive; all others use the
        // theme's scaled height.
        layoutParams.height = !z || categoryLayout.itemHeight <= 0 ? categoryLayout.theme.scaledItemHeight(categoryLayout.density) : categoryLayout.itemHeight;
        String str = items[i];
        optionItemView.label = str;
        optionItemView.highlighted = z;
        optionItemView.position = i;
        // A trailing " ●" or " ○" gives a row a mark even when selectedIndex is negative, and " ●"
        // also checks it. The content text drops that two-character suffix and adds the checked or
        // unchecked phrase, so "Auto ●" reads as "Auto" plus the checked phrase.
        optionItemView.hasMark = !z && (selectedIndex >= 0 || str.endsWith(" ●") || items[i].endsWith(" ○"));
        optionItemView.checked = !z && (selectedIndex == i || items[i].endsWith(" ●"));
        StringBuilder append = new StringBuilder().append(optionItemView.hasMark && (items[i].endsWith(" ●") || items[i].endsWith(" ○")) ? items[i].substring(0, items[i].length() - 2) : items[i]);
        String str2 = "";
        if (optionItemView.hasMark) {
            str2 = optionItemView.checked ? "，已选中" : "，未选中";
        }
        optionItemView.setContentDescription(append.append(str2).toString());
        optionItemView.invalidate();
        return optionItemView;
    }
}
