/*
 * Looks up theme values and builds views, driven by the theme's numeric mode. Every mode-based
 * helper reads that mode by casting the theme to UiConfig, so a theme that is not a UiConfig fails
 * there. The static helpers map the mode to colors, corner radii and row heights, derive the
 * screen-to-design scale, and size list widths from text metrics. createView builds a view by name
 * for this theme, and rebindView pushes a new Bundle into an existing view of the matching kind.
 */
package app.channel;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import app.tv.ChannelGroup;
import app.tv.ChannelGuide;
import app.tv.ChannelListAdapter;
import app.tv.KeyHasher;
import app.tv.MainActivity;
import app.tv.UiConfig;

public abstract class UiTheme {
    /**
     * Parallel arrays: the entry at each index of hintActionNames pairs with the entry at the same
     * index of hintKeyNames, and both have four entries.
     */
    public static final String[] hintActionNames = {"\u5207\u6362\u9891\u9053", "\u6362\u6e90 / \u5feb\u8fdb", "\u9891\u9053\u5217\u8868", "\u64ad\u653e\u8bbe\u7f6e"};
    public static final String[] hintKeyNames = {"\u4e0a\u4e0b\u952e", "\u5de6\u53f3\u952e", "OK\u952e", "\u83dc\u5355\u952e"};
    /** The theme's row selector for the menu lists; null (none set) leaves them a transparent one. */
    public static android.graphics.drawable.Drawable listSelector;

    /**
     * Modes 6, 5, 2 and 3 each have an ARGB accent; every other mode, including 4, gets the last
     * one.
     */
    public static int accentColor(UiTheme theme) {
        int mode = ((UiConfig) theme).mode;
        if (mode == 6) return -731587;
        if (mode == 5) return -4661761;
        if (mode == 2) return -14047522;
        if (mode == 3) return -14912530;
        return -16723457;
    }

    public static float screenScale(UiTheme theme, Context context) {
        // A context that is an ErrorListener must also be a MainActivity, whose own factor is
        // returned unchanged.
        if (context instanceof ErrorListener) {
            return ((MainActivity) context).uiScaleFactor;
        }
        // Otherwise the result is the smaller of the width and height ratios to a 960x540 design
        // screen, floored at 0.25. So 1920x1080 gives 2.0, 1280x1080 gives min(1.33, 2.0) = 1.33,
        // and 200x100 gives 0.19, which is raised to 0.25.
        float widthScale = context.getResources().getDisplayMetrics().widthPixels / 960.0F;
        float heightScale = context.getResources().getDisplayMetrics().heightPixels / 540.0F;
        return Math.max(0.25F, Math.min(widthScale, heightScale));
    }

    public static int backgroundColor(UiTheme theme) {
        int mode = ((UiConfig) theme).mode;
        if (mode == 6) return -1071110618;
        if (mode == 5) return -367582930;
        if (mode == 2) return -1038471119;
        if (mode == 3) return -870046419;
        return -869188790;
    }

    /**
     * Modes other than 6, 5, 2 and 3 get square corners.
     */
    public static float cornerRadiusFor(UiTheme theme) {
        int mode = ((UiConfig) theme).mode;
        if (mode == 6 || mode == 5) return 22.0F;
        if (mode == 2) return 20.0F;
        if (mode == 3) return 10.0F;
        return 0.0F;
    }

    /**
     * Estimates a list column width. The view must be a ListView, and an adapter that is a
     * MeasurableAdapter must also be a ChannelListAdapter. Channel lists use a cached
     * character-count factor, group lists use the widest measured group name, and any other
     * adapter uses charCount times textSize.
     */
    public static float measureTextWidth(UiTheme theme, View view, float textSize, int charCount, float minWidth) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);

        Adapter adapter = ((ListView) view).getAdapter();
        float cachedWidth;
        if (adapter instanceof MeasurableAdapter) {
            int count = adapter.getCount();
            ChannelListAdapter listAdapter = (ChannelListAdapter) adapter;
            if (!listAdapter.showGroups) {
                // The width factor (the longest channel name, in characters) is computed once and
                // kept within 0..7.
                float widthFactor = KeyHasher.listWidthFactor;
                if (widthFactor < 0.0F) {
                    KeyHasher.listWidthFactor = Math.max(0.0F, Math.min(7.0F, MainActivity.computeMaxNameChars(ChannelGuide.groupList)));
                    widthFactor = KeyHasher.listWidthFactor;
                }
                // At text size 20 and the largest factor, 7, this is 140.
                cachedWidth = paint.getTextSize() * widthFactor;
            } else {
                // Re-measure the longest group name only when text size or item count changed.
                if (listAdapter.measuredTextSize != paint.getTextSize() || listAdapter.measuredOffset != 0
                        || listAdapter.measuredCount != count) {
                    listAdapter.measuredOffset = 0;
                    listAdapter.measuredCount = count;
                    listAdapter.measuredTextSize = paint.getTextSize();
                    listAdapter.scale = 0.0F;
                    if (listAdapter.showGroups) {
                        for (ChannelGroup group : listAdapter.groups) {
                            listAdapter.scale = Math.max(listAdapter.scale, paint.measureText(group.name));
                        }
                    }
                }
                // The adapter's scale field holds the widest group name in pixels at the cached
                // text size.
                cachedWidth = listAdapter.scale;
            }
        } else {
            cachedWidth = charCount * textSize;
        }
        // The estimate is capped at charCount characters and then raised to minWidth, which wins
        // over the cap. With charCount 6 at size 20, the cap turns 140 into 120, and a minWidth of
        // 150 makes it 150.
        float availableWidth = charCount * textSize;
        cachedWidth = Math.min(availableWidth, cachedWidth);
        return Math.max(minWidth, cachedWidth);
    }

    /**
     * Mode 6 rows are 50 design units, mode 2 rows 70, mode 4 rows 60 and all others 65;
     * ProgramView multiplies this by the screen scale.
     */
    public static float rowHeightFor(UiTheme theme) {
        int mode = ((UiConfig) theme).mode;
        if (mode == 6) return 50.0F;
        if (mode == 2) return 70.0F;
        if (mode == 4) return 60.0F;
        return 65.0F;
    }

    /**
     * The item size that shares total evenly among the whole items of itemSize that fit in it
     * (at least one), always at least 1. Total 10 with size 3 gives 10/(10/3) = 3. With size 4 it
     * gives 10/2 = 5. With a size above total, it returns total.
     */
    public static int evenItemSize(int total, int itemSize) {
        // With no positive total there is nothing to share, so the requested size comes back,
        // floored at 1: (0, 0) gives 1.
        if (total <= 0) {
            return Math.max(1, itemSize);
        }
        int size = Math.max(1, itemSize);
        return Math.max(1, total / Math.max(1, total / size));
    }

    /**
     * Uses the same table as rowHeightFor, keyed by name; any other name, null included, gives 65.
     */
    public static int heightForUiName(String name) {
        if ("ui6".equals(name)) return 50;
        if ("ui2".equals(name)) return 70;
        if ("ui4".equals(name)) return 60;
        return 65;
    }

    public static GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Unknown names, null included, fall back to a ProgramView, which reads data in its
     * constructor and so needs a non-null Bundle. args reaches only the panel, and listener
     * reaches only the menu, the exit dialog and the guide.
     */
    public final View createView(Context context, String name, Bundle data, View[] args, ProgramListener listener) {
        if ("clock".equals(name) || "traffic".equals(name)) {
            return new LabelView(this, context, data);
        }
        if ("panel".equals(name)) {
            return new ChannelPanel(this, context, args);
        }
        if ("card".equals(name)) {
            return new ChannelCardView(this, context, data);
        }
        if ("menu".equals(name)) {
            return new CategoryLayout(this, context, data, listener);
        }
        if ("exit".equals(name)) {
            return new ExitDialogView(this, context, listener);
        }
        if ("guide".equals(name)) {
            return new GuideView(this, context, listener);
        }
        if ("epg-row".equals(name)) {
            return new EpgRowView(this, context, data);
        }
        return new ProgramView(this, context, data);
    }

    /**
     * Mode 2 uses 58, mode 3 uses 65 and other modes use 60, so mode 2 at scale 1.5 gives 87.
     */
    public final int scaledItemHeight(float screenScale) {
        int baseHeight;
        int mode = ((UiConfig) this).mode;
        if (mode == 2) baseHeight = 58;
        else if (mode == 3) baseHeight = 65;
        else baseHeight = 60;
        return Math.round(baseHeight * screenScale);
    }

    /**
     * Rows and cards take the new Bundle, a CategoryLayout ignores it and refreshes its items, and
     * other view kinds are left unchanged.
     */
    public final void rebindView(View view, Bundle data) {
        if (view instanceof ProgramView) {
            ((ProgramView) view).bindData(data);
        } else if (view instanceof EpgRowView) {
            ((EpgRowView) view).bindData(data);
        } else if (view instanceof ChannelCardView) {
            ((ChannelCardView) view).bindData(data);
        } else if (view instanceof CategoryLayout) {
            ((CategoryLayout) view).refreshItems(true);
        }
    }
}
