package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;

import app.tv.UiConfig;

/**
 * The skin's channel bar at the bottom of the screen: channel "number" and "title", the programme
 * on now ("program") and next ("next"). Its size follows the screen scale, whatever the layout
 * params say.
 */
public final class ChannelCardView extends AccessibleView {
    public Bundle cardData;
    public final float scale;

    public ChannelCardView(UiTheme theme, Context context, Bundle data) {
        super(theme, context);
        scale = UiTheme.screenScale(theme, context);
        bindData(data);
    }

    public final void bindData(Bundle data) {
        cardData = data;
        setContentDescription(data.getString("number", "") + " " + data.getString("title", "") + " " + data.getString("program", ""));
        invalidate();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int available = getParent() instanceof android.view.View ? ((android.view.View) getParent()).getWidth() : 0;
        int width = Math.round(760.0f * scale);
        if (available > 0) width = Math.min(width, available);
        setMeasuredDimension(width, Math.round(104.0f * scale));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        float width = getWidth() / scale;
        float height = getHeight() / scale;
        int mode = ((UiConfig) theme).mode;
        drawRoundedRect(canvas, 0.0f, 0.0f, width, height - 12.0f, UiTheme.backgroundColor(theme), UiTheme.cornerRadiusFor(theme));
        String number = cardData.getString("number", "");
        float numberRight = 16.0f;
        if (number.length() > 0) {
            drawRoundedRect(canvas, 16.0f, 16.0f, 96.0f, 60.0f, UiTheme.accentColor(theme), mode == 4 ? 0.0f : 8.0f);
            drawNumberText(16.0f, 96.0f, 47.0f, 24.0f, mode == 5 || mode == 6 ? -15457224 : -1, canvas, number);
            numberRight = 96.0f;
        }
        float left = numberRight + 16.0f;
        drawText(left, 47.0f, 26.0f, width - left - 16.0f, -1118481, canvas, cardData.getString("title", ""));
        String program = cardData.getString("program", "");
        String next = cardData.getString("next", "");
        String line = next.length() == 0 ? program : program.length() == 0 ? "下一节目 " + next : program + "    下一节目 " + next;
        drawText(16.0f, height - 26.0f, 16.0f, width - 32.0f, -4407357, canvas, line);
        canvas.restore();
    }
}
