package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import app.tv.UiConfig;

/**
 * One programme-guide row: the "time" range and the "title"; the programme on now ("current") is
 * drawn in the accent colour.
 */
public final class EpgRowView extends AccessibleView {
    public Bundle rowData;
    public final float scale;

    public EpgRowView(UiTheme theme, Context context, Bundle data) {
        super(theme, context);
        scale = UiTheme.screenScale(theme, context);
        bindData(data);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(UiTheme.rowHeightFor(theme) * scale)));
    }

    public final void bindData(Bundle data) {
        rowData = data;
        setContentDescription(data.getString("time", "") + " " + data.getString("title", ""));
        invalidate();
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        float width = getWidth() / scale;
        float height = getHeight() / scale;
        int mode = ((UiConfig) theme).mode;
        boolean focused = isPressed() || getParent() instanceof ListView && ((ListView) getParent()).hasFocus()
                && ((ListView) getParent()).getSelectedView() == this;
        if (focused) drawFocusBackground(canvas, 4.0f, 3.0f, width - 4.0f, height - 3.0f);
        int textColor = focused && (mode == 5 || mode == 6) ? -15457224 : -1118481;
        int timeColor = rowData.getBoolean("current") && !focused ? UiTheme.accentColor(theme) : focused ? textColor : -4407357;
        float baseline = height / 2.0f + 7.0f;
        drawText(16.0f, baseline, 16.0f, 124.0f, timeColor, canvas, rowData.getString("time", ""));
        drawText(148.0f, baseline, 20.0f, Math.max(0.0f, width - 164.0f),
                rowData.getBoolean("current") && !focused ? UiTheme.accentColor(theme) : textColor, canvas, rowData.getString("title", ""));
        canvas.restore();
    }
}
