/*
 * Draws one row of a CategoryLayout list in density-independent units, reading the owner's
 * selection, focus, density, text size and firstEnabled on every draw. Highlighted rows follow the
 * owner's selectedIndex. Other rows follow itemList's selected position and may show a radio mark
 * drawn in raw pixels. OptionAdapter sets label, highlighted, position, hasMark and checked before
 * each bind.
 */
package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.AbsListView;

import app.tv.UiConfig;

public final class OptionItemView extends AccessibleView {
    public String label;
    public boolean highlighted;
    public boolean checked;
    public boolean hasMark;
    public int position;
    public final CategoryLayout owner;

    public OptionItemView(CategoryLayout categoryLayout, Context context) {
        super(categoryLayout.theme, context);
        owner = categoryLayout;
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, categoryLayout.theme.scaledItemHeight(categoryLayout.density)));
    }

    @Override
    public final void drawableStateChanged() {
        // Redraws on every drawable-state change, because the focus look is painted in onDraw and
        // not by a state drawable.
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        CategoryLayout categoryLayout = owner;
        float f = categoryLayout.density;
        canvas.scale(f, f);
        float width = ((float) getWidth()) / f;
        float height = ((float) getHeight()) / f;
        int i = 1;
        boolean z = highlighted && position == categoryLayout.selectedIndex;
        if (!(categoryLayout.remoteInput && categoryLayout.itemList.hasFocus())) {
            i = 0;
        }
        // z2 picks the focus look. A highlighted row gets it only while it is the selected row and
        // remote focus is not in itemList. Another row gets it only with remote focus in itemList,
        // at or past firstEnabled, and at itemList's selected position.
        boolean z2 = highlighted ? z && i == 0 : i != 0 && position >= categoryLayout.itemInfo.getInt("firstEnabled", 0) && categoryLayout.itemList.getSelectedItemPosition() == position;
        UiTheme uiTheme = categoryLayout.theme;
        int mode = ((UiConfig) uiTheme).mode;
        if (z2) {
            switch (mode) {
                case 2:
                case 5:
                case 6:
                    float inset = 0.08f * height;
                    float edge = mode == 2 ? 8.0f : 0.0f;
                    drawRoundedHighlight(canvas, edge, inset, width - edge, height - inset, 0.18f * height);
                    break;
                case 4:
                    drawFocusBackground(canvas, 8.0f, 3.0f, width - 8.0f, height - 3.0f);
                    break;
                default:
                    drawFocusBackground(canvas, 0.0f, 0.0f, width, height);
                    break;
            }
        }
        int color;
        if (mode == 6) {
            color = z2 ? -15457224 : -1513235;
        } else if (mode == 5 && z2) {
            color = -15457224;
        } else {
            // Here the accent colour is used only on an unfocused row that is either the selected
            // highlighted row or a checked unhighlighted row.
            color = (!z && (highlighted || !checked)) || z2 ? -1973274 : UiTheme.accentColor(uiTheme);
        }
        float textSize = categoryLayout.textSize;
        paint.setTypeface(Typeface.DEFAULT);
        paint.setFakeBoldText(false);
        paint.setTextScaleX(1.0f);
        paint.setTextSkewX(0.0f);
        paint.setTextSize(textSize);
        // Baseline that centres the text; with height 40, ascent -15 and descent 4 it is (40 + 15
        // - 4) / 2 = 25.5.
        float ascent = ((height - paint.ascent()) - paint.descent()) / 2.0f;
        if (hasMark) {
            String substring = !label.endsWith(" ●") && !label.endsWith(" ○") ? label : label.substring(0, label.length() - 2);
            float f2 = (float) ((mode == 2 ? 14 : 8) + (highlighted ? 4 : 0));
            paint.setTextSize(textSize);
            // The text plus a 20-unit mark slot is centred, and the text is capped at the width
            // minus both paddings minus 20; width 300, padding 8 and text 100 give f3 120 and f4
            // 90.
            float f3 = 20.0f + Math.min(paint.measureText(substring), Math.max(0.0f, (width - (2.0f * f2)) - 20.0f));
            float f4 = (width - f3) / 2.0f;
            drawText(f4, ascent, textSize, f3 - 20.0f, color, canvas, substring);
            int strokeWidth = com.tencent.bugly.crashreport.AppHelpers.scaledSize(f, 1.5f, 1);
            // odd stroke widths are centred on half pixels
            float f5 = 0.0f;
            if ((strokeWidth & 1) != 0) {
                f5 = 0.5f;
            }
            // Example: 203.2 px with stroke 1 becomes round(202.7) + 0.5 = 203.5, 7 units left of
            // the block's right edge.
            float round = ((float) Math.round(((f4 + f3) - 7.0f) * f - f5)) + f5;
            float round2 = ((float) Math.round((height / 2.0f) * f - f5)) + f5;
            int save = canvas.save();
            // Undoes the density scale so circles are sized in pixels; the ring radius is round(6
            // * density) but at least 3.
            canvas.scale(1.0f / f, 1.0f / f);
            Paint paint = this.paint;
            paint.setColor(mode == 6 && !z2 ? -4868419 : color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(round, round2, (float) Math.max(3, Math.round(6.0f * f)), paint);
            paint.setStyle(Paint.Style.FILL);
            if (checked) {
                canvas.drawCircle(round, round2, com.tencent.bugly.crashreport.AppHelpers.scaledSize(f, 2.7f, 1), paint);
            }
            canvas.restoreToCount(save);
        } else {
            String str = label;
            float f6 = (float) ((mode == 2 ? 14 : 8) + (highlighted ? 4 : 0));
            if (paint.measureText(str) > width - (2.0f * f6)) {
                TextPaint textPaint = categoryLayout.textPaint;
                textPaint.set(paint);
                CharSequence ellipsize;
                // Too-wide labels are cut in the middle. Unhighlighted labels that start with the
                // fixed prefix and a space are the exception: they keep everything from the last
                // space and shorten only the prefix, at its end, to fit the width left.
                if (highlighted || !label.startsWith("网页电视 ")) {
                    ellipsize = TextUtils.ellipsize(label, textPaint, Math.max(0.0f, (width - (2.0f * f6))), TextUtils.TruncateAt.MIDDLE);
                } else {
                    str = label.substring(label.lastIndexOf(32));
                    ellipsize = TextUtils.ellipsize("网页电视", textPaint, Math.max(0.0f, Math.max(0.0f, width - (2.0f * f6)) - paint.measureText(str)), TextUtils.TruncateAt.END).toString() + str;
                }
                str = ellipsize.toString();
            }
            drawRangeText(f6, width - f6, ascent, textSize, color, canvas, str);
        }
        canvas.restore();
    }
}
