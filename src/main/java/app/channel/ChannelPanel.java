/*
 * Lays out and draws a panel of four child views: lists at indexes 0 and 1, a guide TextView at 2
 * and a side view at 3. onMeasure sizes them from measured text widths and the density, onLayout
 * places them, and onDraw paints column backgrounds behind them. Style 6 takes its own path in
 * each method: a drawn card with header, rules and key hints, and the guide at the bottom-right.
 * Its card fill comes from the FrameSampler shader when one exists, else from a gradient. Layout
 * and visibility changes post RefreshTask to capture a frame, while detaching or hiding clears the
 * sampler.
 */
package app.channel;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.tv.FrameSampler;
import app.tv.UiConfig;

public final class ChannelPanel extends ViewGroup {
    /**
     * Holds the captured shader used to fill the style 6 card; it is cleared on detach and on
     * hide.
     */
    public final FrameSampler shaderState = new FrameSampler(this);
    /**
     * Order matters: every method reads the views by index 0 to 3, and the constructor casts the
     * first three.
     */
    public final View[] children;
    public final UiTheme theme;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final float density;
    /**
     * Fallback fill for the style 6 card when no captured shader exists; rebuilt in onSizeChanged.
     */
    public LinearGradient gradient;
    /**
     * Both are set to the same even item size in onMeasure, computed from the list height and the
     * theme row height.
     */
    public int gridWidth;
    public int gridHeight;

    public ChannelPanel(UiTheme theme, Context context, View[] views) {
        super(context);
        this.theme = theme;
        density = UiTheme.screenScale(theme, context);
        children = views;
        // ViewGroup skips onDraw by default; this panel paints its own column backgrounds and the
        // style 6 card.
        setWillNotDraw(false);
        int style = ((UiConfig) theme).mode;
        // Style 6 gets no background drawable because onDraw fills the whole card itself.
        if (style != 6) {
            setBackgroundDrawable(UiTheme.createRoundedBackground(UiTheme.backgroundColor(theme), UiTheme.cornerRadiusFor(theme) * density));
        }

        for (View child : children) {
            // A view that already has a parent must be removed from it first, or addView would
            // throw.
            if (child.getParent() != null) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            addView(child);
        }

        for (int i = 0; i < 2; i++) {
            ListView listView = (ListView) children[i];
            listView.setPadding(0, 0, 0, 0);
            listView.setDivider(null);
            listView.setSelector(new ColorDrawable(0));
            listView.setCacheColorHint(0);
        }

        TextView guideView = (TextView) children[2];
        // Styles 2 and 3 leave the guide transparent; other styles give it a faint dark tint.
        guideView.setBackgroundDrawable(new ColorDrawable(style != 2 && style != 3 ? 0x15000000 : 0));
        guideView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * density);
        // Style 6 replaces the guide text and clears the tint set just above.
        if (style == 6) {
            guideView.setText("节目单  ›");
            guideView.setBackgroundDrawable(new ColorDrawable(0));
        }

        View videoView = children[3];
        // When the side view is a group, its lists lose selector, divider and padding, and its
        // text views get a density-scaled size and padding.
        if (videoView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) videoView;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ListView) {
                    ListView listView = (ListView) child;
                    listView.setSelector(new ColorDrawable(0));
                    listView.setDivider(null);
                    listView.setPadding(0, 0, 0, 0);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density);
                    child.setPadding(
                            Math.round((style == 2 ? 24 : style == 3 ? 12 : 16) * density),
                            Math.round(6f * density),
                            Math.round(12f * density),
                            Math.round(8f * density));
                }
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Same reset as when the panel is hidden, so onDraw falls back to the gradient until a new
        // frame is captured.
        shaderState.generation++;
        shaderState.copyInFlight = false;
        shaderState.lastGeneration = 0;
        shaderState.shader = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint ink = paint;
        int style = ((UiConfig) theme).mode;
        RectF frame = bounds;
        View[] views = children;
        float scale = density;
        // Style 6 draws its own card with header, divider lines and key hints.
        if (style == 6) {
            frame.set(0f, 0f, getWidth(), getHeight());
            float radius = 22f * scale;
            BitmapShader shader = shaderState.shader;
            if (shader != null) {
                Paint copyInk = shaderState.paint;
                copyInk.setShader(shader);
                canvas.drawRoundRect(frame, radius, radius, copyInk);
                copyInk.setShader(null);
            } else {
                ink.setShader(gradient);
                ink.setColor(0xffffffff);
                canvas.drawRoundRect(frame, 22f * scale, 22f * scale, ink);
                ink.setShader(null);
            }

            // The border is at least 1 pixel wide and is inset by half its width so the stroke
            // stays inside the view; scale 1.5 gives stroke 2, inset 1 and radius 33 - 1 = 32.
            float stroke = Math.max(1, Math.round(scale));
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(stroke);
            ink.setColor(0x668F8E8B);
            frame.inset(stroke / 2f, stroke / 2f);
            float strokeRadius = 22f * scale - stroke / 2f;
            canvas.drawRoundRect(frame, strokeRadius, strokeRadius, ink);
            ink.setStyle(Paint.Style.FILL);

            ink.setTextSize(18f * scale);
            ink.setColor(0xFFBDBDBF);
            canvas.drawText("频道", 28f * scale, 42f * scale, ink);
            // The header title comes from the checked row of list 0 (the group shown, wherever the
            // focus is), falling back to the default text when that row is not on screen.
            ListView groups = (ListView) views[0];
            View checkedRow = groups.getChildAt(groups.getCheckedItemPosition() - groups.getFirstVisiblePosition());
            Bundle itemData = checkedRow instanceof ProgramView ? ((ProgramView) checkedRow).programData : null;
            ink.setColor(0xffffffff);
            canvas.drawText(itemData != null ? itemData.getString("title", "频道列表") : "频道列表", views[1].getLeft() + 18f * scale, 42f * scale, ink);
            ink.setTextSize(13f * scale);
            ink.setColor(0xFFBDBDBF);
            // The count line shows the number of rows in list 1.
            canvas.drawText(((ListView) views[1]).getCount() + " 个频道", views[1].getLeft() + 18f * scale, 62f * scale, ink);

            ink.setStrokeWidth(scale / 2f);
            ink.setColor(0x55AAAAAA);
            // Draws a vertical rule along the right edge of list 0 and a horizontal rule 48 times
            // scale above the bottom, over the key hint line.
            canvas.drawLine(views[0].getRight(), 24f * scale, views[0].getRight(), getHeight() - 60f * scale, ink);
            canvas.drawLine(22f * scale, getHeight() - 48f * scale, getWidth() - 22f * scale, getHeight() - 48f * scale, ink);
            ink.setTextSize(13f * scale);
            ink.setColor(0xFFDDDDDF);
            canvas.drawText("OK 确定 播放    ≡ 长按 ☆ 收藏", 24f * scale, getHeight() - 18f * scale, ink);
            return;
        }

        // Non-6 styles paint only the column of list 0, plus the guide column in style 2.
        ink.setColor(style == 2 ? 0x6B001C20 : style == 3 ? 0x30202430 : style == 4 ? 0x80000106 : 0x74141C26);
        float maxRight = views[0].getRight();
        float radius = UiTheme.cornerRadiusFor(theme) * scale;
        canvas.save();
        canvas.clipRect(0f, 0f, maxRight, getHeight());
        // The rect reaches one radius past the clip, so only the left corners appear rounded and
        // the right edge stays straight.
        frame.set(0f, 0f, maxRight + radius, getHeight());
        canvas.drawRoundRect(frame, radius, radius, ink);
        canvas.restore();
        // The rect starts one radius left of the clip, so only the guide column's right corners
        // appear rounded.
        if (style == 2 && views[2].getVisibility() != GONE) {
            float left = views[2].getLeft();
            float right = views[2].getRight();
            ink.setColor(0x30000000);
            canvas.save();
            canvas.clipRect(left, 0f, right, getHeight());
            frame.set(left - radius, 0f, right, getHeight());
            canvas.drawRoundRect(frame, radius, radius, ink);
            canvas.restore();
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view;
        int x;
        int y;
        int style = ((UiConfig) theme).mode;
        // Top inset shared with the list height in onMeasure: 0 for style 4, 20 for style 3, 12
        // for style 2 and 6 otherwise, each times density.
        int padding = style == 4 ? 0 : Math.round((style == 3 ? 20 : style == 2 ? 12 : 6) * density);
        int panelHeight = bottom - top;
        View[] views = children;
        if (style == 6) {
            // Style 6 places list 0, list 1 and the side view in a row starting 12 units in, each
            // with top at 70 units; x holds that top, not a horizontal position.
            int offset = Math.round(12f * density);
            x = Math.round(70f * density);
            for (int i = 0; i < 4; i++) {
                if (i == 2) {
                    continue;
                }
                view = views[i];
                view.layout(offset, x, offset + view.getMeasuredWidth(), x + view.getMeasuredHeight());
                offset += view.getMeasuredWidth();
            }

            // The guide goes bottom-right in a 100 by 40 box, the size onMeasure gave it; here x
            // is its top, y its left and top its bottom.
            x = panelHeight - Math.round(44f * density);
            y = getWidth() - Math.round(116f * density);
            top = panelHeight - Math.round(4f * density);
            views[2].layout(y, x, getWidth() - Math.round(16f * density), top);
            // Only a layout that changed the bounds posts a capture.
            if (changed) {
                post(new RefreshTask(this, 0));
            }
            return;
        }

        // right serves as a running x: children sit side by side from the left edge, each with top
        // at padding except the guide, which is centered vertically.
        right = 0;
        for (int i = 0; i < views.length; i++) {
            int widthOffset;
            view = views[i];
            if (i == 2) {
                widthOffset = (panelHeight - view.getMeasuredHeight()) / 2;
            } else {
                widthOffset = padding;
            }
            view.layout(right, widthOffset, right + view.getMeasuredWidth(), widthOffset + view.getMeasuredHeight());
            right += view.getMeasuredWidth();
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int fullWidth = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int style = ((UiConfig) theme).mode;
        if (style == 6) {
            // Text widths are in unscaled units, so a fixed margin is added before scaling by
            // density.
            int listWidth = Math.round((UiTheme.measureTextWidth(theme, children[0], 18f, 8, 90f) + 110f) * density);
            int itemTextWidth = Math.round((UiTheme.measureTextWidth(theme, children[1], 18f, 7, 90f) + 180f) * density);
            boolean showSide = children[3].getVisibility() != GONE;
            int contentWidth = itemTextWidth + listWidth;
            // Example at density 1 with list width 200, item text 300 and the side view shown: the
            // natural width is 754. In 600 pixels, the first list gets 200 and the side view
            // min(230, 600 - 200 - 180) = 220. The items get 600 - 200 - 220 - 24 = 156.
            int width = Math.min(fullWidth, Math.round(24f * density) + contentWidth + (showSide ? Math.round(230f * density) : 0));
            // The first list never takes more than half the panel width.
            int firstWidth = Math.min(listWidth, width / 2);
            int sideWidth;
            if (showSide) {
                // The side view shrinks first, always leaving at least 180 units after the first
                // list.
                sideWidth = Math.min(Math.round(230f * density), Math.max(0, width - firstWidth - Math.round(180f * density)));
            } else {
                sideWidth = 0;
            }
            int itemWidth = Math.max(1, width - firstWidth - sideWidth - Math.round(24f * density));
            setMeasuredDimension(width, height);
            // The 124 units cover the 70-unit top offset used by onLayout plus 54 below for the
            // rules, guide and hints.
            int listHeight = Math.max(1, height - Math.round(124f * density));
            gridWidth = gridHeight = UiTheme.evenItemSize(listHeight, Math.round(UiTheme.rowHeightFor(theme) * density));
            for (int i = 0; i < 4; i++) {
                children[i].measure(MeasureSpec.makeMeasureSpec(i == 0 ? firstWidth
                                : i == 1 ? itemWidth : i == 2 ? Math.round(100f * density) : sideWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(i == 2 ? Math.round(40f * density) : listHeight, MeasureSpec.EXACTLY));
            }
        } else {
            int guideWidth;
            // A hidden guide takes no width.
            if (children[2].getVisibility() == GONE) {
                guideWidth = 0;
            } else {
                guideWidth = com.tencent.bugly.crashreport.AppHelpers.scaledSize(density, 30f, 32);
            }
            float listTextWidth = UiTheme.measureTextWidth(theme, children[0], 20f, 8, 100f);
            float itemTextWidth = UiTheme.measureTextWidth(theme, children[1], 20f, 7, 80f);
            int listWidth = Math.round((listTextWidth + 36f) * density);
            int contentWidth = Math.round((itemTextWidth
                    + (style == 2 ? 96f : style == 3 ? 63f : style == 4 ? 83f : 78f)) * density)
                    + listWidth + guideWidth;
            boolean showSide = children[3].getVisibility() != GONE;
            // The side view is offered 246 units beyond the main content; on a narrower screen it
            // gets only what the main columns leave.
            int width = Math.min(fullWidth, (showSide ? Math.round(246f * density) : 0) + contentWidth);
            setMeasuredDimension(width, height);
            int mainWidth = Math.min(width, contentWidth);
            int sideWidth = showSide ? Math.max(0, width - mainWidth) : 0;
            // The first list gets its text width, at least 132 units and otherwise at most 42% of
            // the main width, and always leaves room for the guide plus one pixel. With main 600,
            // guide 30 and list 200, min(200, 252) = 200, so the items get 370.
            int firstWidth = Math.min(Math.max(1, mainWidth - guideWidth - 1),
                    Math.max(Math.round(132f * density), Math.min(listWidth, Math.round(mainWidth * 0.42f))));
            int itemWidth = Math.max(1, mainWidth - firstWidth - guideWidth);
            // Uses the same top and bottom inset that onLayout applies.
            int listHeight = height
                    - (style == 4 ? 0 : Math.round((style == 3 ? 20 : style == 2 ? 12 : 6) * density)) * 2;
            gridWidth = gridHeight = UiTheme.evenItemSize(Math.max(1, listHeight), Math.round(UiTheme.rowHeightFor(theme) * density));
            for (int i = 0; i < children.length; i++) {
                int childWidth = i == 0 ? firstWidth : i == 1 ? itemWidth : i == 2 ? guideWidth : sideWidth;
                // The guide is 110 units tall and centered by onLayout; the other views take the
                // full list height.
                int childHeight = i == 2 ? Math.round(110f * density) : listHeight;
                children[i].measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(1, childHeight), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (((UiConfig) theme).mode == 6) {
            // Diagonal gradient for the style 6 card, rebuilt at each size because it spans the
            // view's full width and height.
            gradient = new LinearGradient(0f, 0f, width, height, 0xFF414141, 0xFF262525, Shader.TileMode.CLAMP);
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (((UiConfig) theme).mode == 6) {
            // Becoming visible posts a frame capture; hiding clears the sampler as
            // onDetachedFromWindow does.
            if (visibility == VISIBLE) {
                post(new RefreshTask(this, 1));
            } else {
                shaderState.generation++;
                shaderState.copyInFlight = false;
                shaderState.lastGeneration = 0;
                shaderState.shader = null;
            }
        }
    }
}
