/*
 * Declares the view a radio screen drives: active and playing state, the channel title and cover
 * bitmap, and a channel switch with slide preview, reset, restore and finish calls plus a Runnable
 * transition listener.
 */
package xiao.bu.tv.radio;

import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.view.View;

public interface RadioUi {
    View view();
    void setActive(boolean active);
    void setPlaying(boolean playing);
    void setCover(Bitmap cover);
    void clear(boolean preferPoster);
    void show(String channel, boolean preferPoster, Bitmap cover);
    Bitmap cover();
    int coverRevision();
    void showPending(String current, String pending, Bitmap cover);
    void beginChannelSwitch(int delta);
    void previewSlide(float progress, boolean fromRight, String channel, Bitmap cover);
    void setTransitionListener(Runnable listener);
    boolean isTransitionRunning();
    boolean hasPendingPresentation();
    void resetSlide();
    /**
     * The caller supplies the duration and TimeInterpolator, so the implementation does not choose
     * the slide-back timing itself.
     */
    void restoreSlide(long duration, TimeInterpolator interpolator);
    void updateNeighborCover(String channel, Bitmap cover);
    void finishChannelSwitch();
    void trimMemory();
    void dispose();
}
