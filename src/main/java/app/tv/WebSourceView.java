package app.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class WebSourceView extends FrameLayout {
    public WebSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
