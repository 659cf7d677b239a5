/*
 * Builds a label that takes no input. Its text comes from the bundle's "text" key. The 20-unit
 * text and the 9 by 4 padding are multiplied by the theme's screen scale, and the background
 * colour depends on mode.
 */
package app.channel;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import app.tv.UiConfig;

public final class LabelView extends TextView {
    public LabelView(UiTheme uiTheme, Context context, Bundle bundle) {
        super(context);
        float screenScale = UiTheme.screenScale(uiTheme, context);
        setText(bundle.getString("text", ""));
        setTextColor(-1118481);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale * 20.0f);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        // With a screen scale of 1.5 the text is 30 px and the padding rounds to 14 by 6.
        setPadding(Math.round(9.0f * screenScale), Math.round(4.0f * screenScale), Math.round(9.0f * screenScale), Math.round(4.0f * screenScale));
        setShadowLayer(1.0f * screenScale, 0.0f, 1.0f * screenScale, -2013265920);
        int mode = ((UiConfig) uiTheme).mode;
        setBackgroundDrawable(UiTheme.createRoundedBackground(mode == 5 ? -1290131914 : mode == 3 ? 1610612736 : 1343035168, 28.0f * screenScale));
        // Neither clickable nor focusable, so it never takes key focus or handles clicks itself.
        setClickable(false);
        setFocusable(false);
    }
}
