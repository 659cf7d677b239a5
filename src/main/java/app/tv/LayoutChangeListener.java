package app.tv;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final MainActivity activity;
    public LayoutChangeListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void onLayoutChange(View v,int left,int top,int right,int bottom,int oldLeft,int oldTop,int oldRight,int oldBottom) {
        // Mode 0 tracks subtitle placement. Every other mode resizes the viewport.
        switch(mode){
            case 0:activity.applySubtitleOffset();break;
            // Checked after applyUiScale, so the clock is laid out again only if the stored
            // viewport still differs from this size.
            default:int width=right-left,height=bottom-top;activity.applyUiScale(width,height,false);if(width!=activity.viewportWidth||height!=activity.viewportHeight)activity.layoutClockView(width,height);break;
        }
    }
}
