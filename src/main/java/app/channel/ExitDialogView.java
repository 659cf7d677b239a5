/*
 * Draws a two-button exit confirmation in a fixed 960x540 design space, scaled and centred in the
 * view, and turns keys and taps into listener calls. onDraw, onTouchEvent and getItemX share the
 * same per-mode layout numbers, so a change to a panel or button rectangle must be made in both
 * drawing and hit testing. selectedIndex is the only mutable state. A choice is reported as
 * onSelectionChanged(-1, index), where 0 is the left button and 1 the right one.
 */
package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.tv.UiConfig;

public final class ExitDialogView extends AccessibleView {
    public final UiTheme style;
    public int selectedIndex;
    public final ProgramListener listener;
    public final Drawable icon;

    public ExitDialogView(UiTheme style, Context context, ProgramListener listener) {
        super(style, context);
        // The right button starts selected, so an immediate confirm press reports 1, the same
        // index the back key reports.
        selectedIndex = 1;
        this.style = style;
        this.listener = listener;
        this.icon = context.getResources().getDrawable(context.getApplicationInfo().icon);
        setFocusableInTouchMode(true);
        requestFocus();
        setContentDescription("退出确认，左侧功能设置，右侧确认退出");
    }

    /**
     * Left edge of button i in design units: mode 4 gives 310 and 490, other modes give 267 and
     * 501.
     */
    public final float getItemX(int i) {
        return (((UiConfig) style).mode == 4 ? 310 : 267) + (i * (((UiConfig) style).mode == 4 ? 180 : 234));
    }

    /**
     * Fits the 960x540 design into the view and shrinks it to 76 percent; a 1920x1080 view gives
     * min(2, 2) * 0.76 = 1.52.
     */
    public final float scale() {
        return Math.min(getWidth() / 960.0f, getHeight() / 540.0f) * 0.76f;
    }

    public final float textSize() {
        float scale = UiTheme.screenScale(style, getContext());
        int i = ((UiConfig) style).mode;
        int round = Math.round((i == 2 ? 8 : i == 4 ? 0 : 22) * scale);
        int height = Math.max(1, getHeight() - (round * 2));
        // The size is worked out in screen pixels, capped per mode and floored at 12 scaled units,
        // then divided by scale() because onDraw draws after canvas.scale(scale()). Example:
        // screen scale 1, mode 1, a 540-high view and a scaled item height of at least 62 give
        // padding 22 and usable height 496. Then 496 / 8 = 62 (integer division) and 62 - 20 = 42,
        // which the cap cuts to 20. On a 960x540 view 20 / 0.76 is about 26.3.
        return (Math.min(i == 3 ? 22.0f : i <= 4 ? 20.0f : 19.0f, Math.max(12.0f, Math.min(style.scaledItemHeight(scale), Math.max(1, height / Math.max(1, 8))) / scale - 20.0f)) * scale) / scale();
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Keycodes 21 and 22 are D-pad left and right; they only move the selection and redraw,
        // without reporting a choice.
        if (i != 21 && i != 22) {
            ProgramListener programListener = this.listener;
            if (i == 23 || i == 66) {
                programListener.onSelectionChanged(-1, this.selectedIndex);
                return true;
            } else if (i != 4) {
                return super.onKeyDown(i, keyEvent);
            } else {
                // Keycode 4 is back: it reports index 1 only when the repeat count is 0, so a held
                // key does not report again, yet every back event is consumed.
                if (keyEvent.getRepeatCount() == 0) {
                    programListener.onSelectionChanged(-1, 1);
                }
                return true;
            }
        } else {
            this.selectedIndex = i == 21 ? 0 : 1;
            invalidate();
            return true;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Only ACTION_UP (1) is handled; other actions reach the final return true and are
        // consumed with no effect.
        if (motionEvent.getAction() == 1) {
            float scale = scale();
            float width = (getWidth() - (960.0f * scale)) / 2.0f;
            float height = (getHeight() - (540.0f * scale)) / 2.0f;
            // Undoes onDraw's centring and scaling to get design coordinates; f then removes the
            // same -3 or -1 vertical shift that onDraw applies.
            float x = (motionEvent.getX() - width) / scale;
            float y = (motionEvent.getY() - height) / scale;
            UiConfig config = (UiConfig) this.style;
            float f = y - (config.mode == 4 ? -3 : -1);
            int i = 0;
            while (true) {
                // This branch runs only after both buttons missed; a tap inside the panel but off
                // the buttons does nothing.
                if (i >= 2) {
                    // a tap outside the dialog panel
                    if (f < (config.mode == 4 ? 82 : 105) || f > (config.mode == 4 ? 464 : 437) || x < (config.mode == 4 ? 161 : 178) || x > (config.mode == 4 ? 799 : 782)) {
                        this.listener.onRefresh();
                    }
                    break;
                } else if (f >= (config.mode == 4 ? 386 : 300) && f <= (config.mode == 4 ? 386 : 300) + 60.0f && x >= getItemX(i) && x <= getItemX(i) + (config.mode == 4 ? 160 : 192)) {
                    this.selectedIndex = i;
                    this.listener.onSelectionChanged(-1, i);
                    break;
                }
                i++;
            }
            super.performClick();
        }
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float scale = scale();
        float width = (getWidth() - (960.0f * scale)) / 2.0f;
        float height = (getHeight() - (540.0f * scale)) / 2.0f;
        canvas.save();
        UiTheme uiTheme = this.style;
        UiConfig config = (UiConfig) uiTheme;
        canvas.translate(width, ((config.mode == 4 ? -3.0f : -1.0f) * scale) + height);
        canvas.scale(scale, scale);
        if (config.mode == 4) {
            drawRoundedRect(canvas, 161.0f, 82.0f, 799.0f, 464.0f, -870308045, 0.0f);
            this.icon.setBounds(432, 139, 528, 235);
            this.icon.draw(canvas);
            drawRangeText(180.0f, 780.0f, 286, textSize() * 1.35f, -1118481, canvas, "网页电视");
            drawRangeText(180.0f, 780.0f, 326, textSize(), -4537393, canvas, "感谢使用，精彩下次继续");
        } else {
            drawRoundedRect(canvas, 178.0f, 105.0f, 782.0f, 437.0f, UiTheme.backgroundColor(uiTheme), config.mode == 2 ? 18.0f : 8.0f);
            drawRangeText(210.0f, 750.0f, 223, textSize(), -1118481, canvas, "您确认现在退出吗？");
        }
        for (int i = 0; i < 2; i++) {
            float itemX = getItemX(i);
            float f = config.mode == 4 ? 386.0f : 300.0f;
            float f2 = config.mode == 4 ? 160.0f : 192.0f;
            float f3 = config.mode == 4 ? 54.0f : 60.0f;
            if (i == this.selectedIndex) {
                if (config.mode == 4) {
                    drawRoundedRect(canvas, itemX, f, f2 + itemX, f + f3, -16741121, 3.0f);
                } else {
                    drawFocusBackground(canvas, itemX, f, f2 + itemX, f + f3);
                }
            } else {
                int i2 = config.mode;
                drawRoundedRect(canvas, itemX, f, f2 + itemX, f + f3, i2 == 2 ? -8947849 : 1715420991, i2 == 2 ? 30.0f : 3.0f);
            }
            float textSize = textSize();
            this.paint.setTextSize(textSize);
            // Baseline that centres the label in the button; ascent is negative, so height 60,
            // ascent -18 and descent 5 give (60 + 18 - 5) / 2 = 36.5 below the button top.
            float ascent = f + ((f3 - this.paint.ascent()) - this.paint.descent()) / 2.0f;
            drawRangeText(itemX, itemX + f2, ascent, textSize, (config.mode == 5 || config.mode == 6) && i == this.selectedIndex ? -15457224 : -1118481, canvas, i == 0 ? "功能设置" : "确认退出");
        }
        canvas.restore();
    }
}
