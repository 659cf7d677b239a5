package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The key guide: which remote key does what, drawn on a 960x540 design canvas scaled to the view.
 * Any key or tap closes it through the listener.
 */
public final class GuideView extends AccessibleView {
    public final ProgramListener listener;

    public GuideView(UiTheme theme, Context context, ProgramListener listener) {
        super(theme, context);
        this.listener = listener;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        StringBuilder text = new StringBuilder("操作说明");
        for (int i = 0; i < UiTheme.hintKeyNames.length; i++) {
            text.append("，").append(UiTheme.hintKeyNames[i]).append(UiTheme.hintActionNames[i]);
        }
        setContentDescription(text.toString());
    }

    public final float scale() {
        return Math.min(getWidth() / 960.0f, getHeight() / 540.0f);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys stay with the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyDown(keyCode, event);
        }
        if (event.getRepeatCount() == 0) listener.onRefresh();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onRefresh();
            performClick();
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
        canvas.save();
        canvas.translate((getWidth() - 960.0f * scale) / 2.0f, (getHeight() - 540.0f * scale) / 2.0f);
        canvas.scale(scale, scale);
        int rows = UiTheme.hintKeyNames.length;
        float top = 270.0f - (rows * 56.0f + 90.0f) / 2.0f;
        float bottom = top + rows * 56.0f + 90.0f;
        drawRoundedRect(canvas, 220.0f, top, 740.0f, bottom, UiTheme.backgroundColor(theme), Math.max(8.0f, UiTheme.cornerRadiusFor(theme)));
        drawRangeText(220.0f, 740.0f, top + 52.0f, 26.0f, -1118481, canvas, "操作说明");
        for (int i = 0; i < rows; i++) {
            float y = top + 100.0f + i * 56.0f;
            drawRoundedRect(canvas, 270.0f, y - 30.0f, 420.0f, y + 12.0f, UiTheme.accentColor(theme), 8.0f);
            drawRangeText(270.0f, 420.0f, y, 20.0f, -1, canvas, UiTheme.hintKeyNames[i]);
            drawText(450.0f, y, 22.0f, 260.0f, -1118481, canvas, UiTheme.hintActionNames[i]);
        }
        canvas.restore();
    }
}
