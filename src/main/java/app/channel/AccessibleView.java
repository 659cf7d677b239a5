package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.tv.UiConfig;

/**
 * Base of the skin's hand-drawn views: the shared paint and rect, the text and box helpers, and
 * the content description read out as the view's text.
 */
public abstract class AccessibleView extends View {
    public final UiTheme theme;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public AccessibleView(UiTheme theme, Context context) {
        super(context);
        this.theme = theme;
        setWillNotDraw(false);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setText(getContentDescription());
    }

    /**
     * text cut with an ellipsis to maxWidth.
     */
    public final String fitText(String text, float maxWidth) {
        measurePaint.set(paint);
        return TextUtils.ellipsize(text == null ? "" : text, measurePaint, Math.max(0.0f, maxWidth), TextUtils.TruncateAt.END).toString();
    }

    /**
     * Left-aligned text from x on the baseline, cut to maxWidth.
     */
    public final void drawText(float x, float baseline, float textSize, float maxWidth, int color, Canvas canvas, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(color);
        canvas.drawText(fitText(text, maxWidth), x, baseline, paint);
    }

    /**
     * Text centred between left and right, cut to that width.
     */
    public final void drawRangeText(float left, float right, float baseline, float textSize, int color, Canvas canvas, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(color);
        String shown = fitText(text, right - left);
        canvas.drawText(shown, (left + right - paint.measureText(shown)) / 2.0f, baseline, paint);
    }

    /**
     * A number centred between left and right; a number too wide is narrowed, not cut.
     */
    public final void drawNumberText(float left, float right, float baseline, float textSize, int color, Canvas canvas, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(color);
        float width = paint.measureText(text);
        float room = Math.max(1.0f, right - left - 4.0f);
        if (width > room) {
            paint.setTextScaleX(room / width);
            width = room;
        }
        canvas.drawText(text, (left + right - width) / 2.0f, baseline, paint);
        paint.setTextScaleX(1.0f);
    }

    public final void drawRoundedRect(Canvas canvas, float left, float top, float right, float bottom, int color, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * The focus box: light in the glass skins (5, 6), the accent colour in the others.
     */
    public final void drawRoundedHighlight(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        int mode = ((UiConfig) theme).mode;
        drawRoundedRect(canvas, left, top, right, bottom, mode == 5 || mode == 6 ? 0xFFF2F2F4 : UiTheme.accentColor(theme), radius);
    }

    /**
     * The focus box with the skin's own corner radius.
     */
    public final void drawFocusBackground(Canvas canvas, float left, float top, float right, float bottom) {
        drawRoundedHighlight(canvas, left, top, right, bottom, UiTheme.cornerRadiusFor(theme) / 2.0f);
    }
}
