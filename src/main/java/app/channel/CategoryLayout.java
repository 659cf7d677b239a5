/*
 * Builds a two-column picker: the left list shows the items of one category and the right list
 * shows every category name. setSelectedIndex triggers refreshItems, which fetches that category's
 * Bundle from the ProgramListener and then either rebuilds the item adapter or updates it in
 * place. The updating flag blocks nested refreshes while this happens. Key and touch dispatch flip
 * remoteInput, which redraws the rows. onMeasure shrinks the category rows and the text size so
 * every category fits the height.
 */
package app.channel;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.tv.MainActivity;
import app.tv.UiConfig;

public final class CategoryLayout extends LinearLayout implements LayoutHost {
    /**
     * Mode tag passed to the category list's dispatchers; the item list's click and selection
     * dispatchers get 1 instead.
     */
    public static final int MODE_NONE = 0;

    public final ListView categoryList;
    public final ListView itemList;
    public final ProgramListener dataSource;
    public final String[] categories;
    public final UiTheme theme;
    /**
     * When true, the item list rather than the category list takes focus, both at start and in
     * onRequestFocusInDescendants.
     */
    public final boolean focusOptions;
    public final float density;
    public final TextPaint textPaint = new TextPaint();
    public boolean remoteInput;
    /**
     * Bundle for the category at selectedIndex, replaced by each refreshItems; the keys read here
     * are items, selected and firstEnabled.
     */
    public Bundle itemInfo;
    /**
     * Stays -1 until the constructor selects category 0; refreshItems does nothing while it is
     * negative.
     */
    public int selectedIndex = -1;
    /**
     * True only while refreshItems runs; setSelectedIndex ignores every call during that time.
     */
    public boolean updating;
    public float textSize;
    /**
     * Category row height from the last onMeasure, never above the theme's scaled row height.
     */
    public int itemHeight;

    public CategoryLayout(UiTheme theme, Context context, Bundle data, ProgramListener listener) {
        super(context);
        this.theme = theme;
        focusOptions = data.getBoolean("focusOptions");
        remoteInput = data.getBoolean("remoteInput");
        dataSource = listener;
        density = UiTheme.screenScale(theme, context);
        categories = data.getStringArray("categories");
        setOrientation(HORIZONTAL);
        setBackgroundDrawable(UiTheme.createRoundedBackground(UiTheme.backgroundColor(theme), UiTheme.cornerRadiusFor(theme) * density));
        int style = ((UiConfig) theme).mode;
        // Style 3 starts at 22, styles up to 4 at 20 and higher styles at 19; onMeasure reuses
        // these as the upper cap.
        textSize = style == 3 ? 22f : style <= 4 ? 20f : 19f;

        itemList = new ListView(context);
        categoryList = new ListView(context);
        // Both lists drop dividers and the selection highlight but keep single-choice state, so
        // the checked row marks the current choice.
        for (ListView view : new ListView[] {itemList, categoryList}) {
            view.setDivider(null);
            view.setSelector(new ColorDrawable(0));
            view.setCacheColorHint(0);
            view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            view.setFocusableInTouchMode(true);
        }
        int categoryColor = style == 5 ? 0x40101A28 : style == 2 ? 0xA9001C1B : style == 3 ? 0x40202430 : 0x7028313E;
        GradientDrawable categoryBackground = UiTheme.createRoundedBackground(categoryColor, 0f);
        float categoryRadius = UiTheme.cornerRadiusFor(theme) * density;
        // Only the right-hand corners are rounded.
        categoryBackground.setCornerRadii(new float[] {0f, 0f, categoryRadius, categoryRadius, categoryRadius, categoryRadius, 0f, 0f});
        categoryList.setBackgroundDrawable(categoryBackground);
        // Widths come only from weights: styles 3 and 4 use fixed ratios such as 175 to 151, style
        // 2 gives the category list 1.08 against 1, and other styles split evenly.
        addView(itemList, new LayoutParams(0, LayoutParams.MATCH_PARENT, style == 3 ? 175f : style == 4 ? 142f : 1f));
        addView(categoryList, new LayoutParams(0, LayoutParams.MATCH_PARENT, style == 2 ? 1.08f : style == 3 ? 151f : style == 4 ? 133f : 1f));
        categoryList.setPadding(0, Math.round((style == 2 ? 17 : style == 3 ? 20 : 0) * density), 0, 0);
        categoryList.setAdapter(new OptionAdapter(this, context, categories, true, -1));

        categoryList.setOnHoverListener(new HoverConsumer());
        categoryList.setOnItemSelectedListener(new SelectionDispatcher(this, MODE_NONE));
        categoryList.setOnItemClickListener(new ItemClickDispatcher(this, MODE_NONE));
        itemList.setOnItemClickListener(new ItemClickDispatcher(this, 1));
        FocusChangeDispatcher focus = new FocusChangeDispatcher(this, MODE_NONE);
        itemList.setOnFocusChangeListener(focus);
        categoryList.setOnFocusChangeListener(focus);
        itemList.setOnItemSelectedListener(new SelectionDispatcher(this, 1));
        // With selectedIndex still -1, selecting 0 runs refreshItems, which fills itemInfo before
        // the focus branch below reads it.
        categoryList.setSelection(0);
        setSelectedIndex(0);
        if (focusOptions) {
            // Starts on the saved choice but never above the first enabled row; for example,
            // firstEnabled 2 with selected 0 gives row 2.
            itemList.setSelection(Math.max(itemInfo.getInt("firstEnabled", 0), itemInfo.getInt("selected", 0)));
            itemList.requestFocus();
        } else {
            categoryList.requestFocus();
        }
    }

    /**
     * Redraws only the row views currently attached to the list; rows that are scrolled out are
     * not touched.
     */
    public static void invalidateChildren(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).invalidate();
        }
    }

    /**
     * Returns early during a refresh and when the index is unchanged, so repeated selection
     * callbacks for one category do not reload its items.
     */
    public final void setSelectedIndex(int index) {
        if (updating || index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        refreshItems(false);
    }

    /**
     * Rows are redrawn only when the flag actually changes, but the controls-visibility call below
     * runs on every call.
     */
    public final void setRemoteInput(boolean value) {
        if (remoteInput != value) {
            remoteInput = value;
            invalidateChildren(categoryList);
            invalidateChildren(itemList);
        }
        if (getContext() instanceof ErrorListener) {
            ((MainActivity) getContext()).setControlsVisible(value);
        }
    }

    /**
     * With keepSelection and an existing OptionAdapter, the items and the checked index are
     * replaced in place. Otherwise a new adapter is installed and a row is selected.
     */
    public final void refreshItems(boolean keepSelection) {
        if (selectedIndex < 0) {
            return;
        }
        // Set before the fetch so that setSelectedIndex calls made while the adapters change are
        // dropped.
        updating = true;
        itemInfo = dataSource.getProgramData(selectedIndex);
        String[] values = itemInfo.getStringArray("items");
        // A missing items array is treated as an empty list.
        if (values == null) {
            values = new String[0];
        }
        int selected = itemInfo.getInt("selected", -1);
        if (keepSelection && itemList.getAdapter() instanceof OptionAdapter) {
            OptionAdapter optionAdapter = (OptionAdapter) itemList.getAdapter();
            optionAdapter.items = values;
            optionAdapter.selectedIndex = selected;
            optionAdapter.notifyDataSetChanged();
        } else {
            itemList.setAdapter(new OptionAdapter(this, getContext(), values, false, selected));
            if (values.length > 0) {
                // Clamps the selection: with 5 items, selected 9 becomes 4, and selected -1 with
                // firstEnabled 1 becomes 1.
                itemList.setSelection(Math.max(itemInfo.getInt("firstEnabled", 0), Math.min(values.length - 1, selected)));
            }
        }
        // Center the items vertically.
        int available = Math.max(0, getHeight() - itemList.getCount() * theme.scaledItemHeight(density));
        // Odd leftovers go to the bottom, so 101 spare pixels give 50 above and 51 below; when the
        // rows overflow the height, both paddings are 0.
        itemList.setPadding(0, available / 2, 0, available - available / 2);
        ((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
        updating = false;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // A press of any D-pad key, enter, menu or back switches to remote-control mode before the
        // key is handled.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_MENU
                || key == KeyEvent.KEYCODE_BACK)) {
            setRemoteInput(true);
        }
        if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_MENU) {
            // Left and right are consumed on both press and release; only the press moves focus,
            // left to the item list and right to the category list.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        itemList.requestFocus();
                        // Focus arriving in the item list is moved off rows above firstEnabled.
                        if (itemList.getSelectedItemPosition() < itemInfo.getInt("firstEnabled", 0)) {
                            itemList.setSelection(itemInfo.getInt("firstEnabled", 0));
                        }
                    } else {
                        categoryList.requestFocus();
                        // Re-selects the category whose items are shown, not the row the list was
                        // last on.
                        categoryList.setSelection(selectedIndex);
                    }
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Back and menu are consumed on both actions. On press, back from the item list returns
        // focus to the categories; menu, or back from the categories, calls onRefresh.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_BACK && itemList.hasFocus()) {
                categoryList.requestFocus();
            } else {
                dataSource.onRefresh();
            }
        }
        return true;
    }

    @Override
    public final boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is caught before an input method can take it, so it follows the same path as in
        // dispatchKeyEvent.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return dispatchKeyEvent(event);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // A touch press switches remote mode off; the event is still passed on as usual.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setRemoteInput(false);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Rows shrink so all categories fit. For example, height 600 with 10 categories and a
        // theme row of 72 gives rows of 60 and no top padding; with 5 categories the rows stay 72
        // and 120 pixels pad above and below.
        int height = MeasureSpec.getSize(heightSpec);
        if (height > 0) {
            int count = categories.length;
            int topPadding = Math.max(0, (height - Math.min(theme.scaledItemHeight(density), Math.max(1, height / Math.max(1, count))) * count) / 2);
            itemHeight = Math.min(theme.scaledItemHeight(density), Math.max(1, height / Math.max(1, count)));
            int style = ((UiConfig) theme).mode;
            // Text size is the row height in unscaled units minus 20, kept between 12 and the
            // style cap; 60-pixel rows at density 1.5 give 40 - 20 = 20.
            float nextTextSize = Math.min(style == 3 ? 22f : style <= 4 ? 20f : 19f, Math.max(12f, itemHeight / density - 20f));
            if (Math.abs(textSize - nextTextSize) > 0.001f) {
                textSize = nextTextSize;
                invalidateChildren(categoryList);
                invalidateChildren(itemList);
            }
            categoryList.setPadding(0, topPadding, 0, Math.max(0, height - topPadding - count * itemHeight));
            for (int i = 0; i < categoryList.getChildCount(); i++) {
                View child = categoryList.getChildAt(i);
                // Only rows already attached are resized here; the check skips requestLayout when
                // the height already matches.
                if (child.getLayoutParams().height != itemHeight) {
                    child.getLayoutParams().height = itemHeight;
                    child.requestLayout();
                }
            }
            // Repeats the centering from refreshItems, because the height may have changed since
            // then.
            int itemPadding = Math.max(0, height - theme.scaledItemHeight(density) * itemList.getCount());
            itemList.setPadding(0, itemPadding / 2, 0, itemPadding - itemPadding / 2);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public final boolean onRequestFocusInDescendants(int direction, Rect previous) {
        // Focus entering the layout goes to the list chosen by focusOptions, from whatever
        // direction it comes.
        return (focusOptions ? itemList : categoryList).requestFocus(direction, previous);
    }
}
