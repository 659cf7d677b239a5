/*
 * Waits for the first pre-draw pass of the activity's root view. It then unregisters the
 * activity's stored pre-draw listener and posts any pending task to run after that frame.
 */
package app.tv;

import android.view.ViewTreeObserver;

public final class ViewReadyListener implements ViewTreeObserver.OnPreDrawListener {
    public final MainActivity activity;

    public ViewReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw() {
        PlaybackTask task;
        MainActivity activity = this.activity;
        ViewTreeObserver observer = activity.rootView.getViewTreeObserver();
        // Removing a listener from a dead observer throws, so liveness is checked first.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(activity.preDrawListener);
        }
        activity.preDrawListener = null;
        task = activity.pendingPreDrawTask;
        if (task != null) {
            activity.rootView.post(task);
        }
        // Returning true lets the current frame draw.
        return true;
    }
}
