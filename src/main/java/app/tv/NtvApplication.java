package app.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: counts the app's started activities, so MainActivity can tell whether any of
 * its windows (itself, the management page ...) is still in the foreground
 * (syncForegroundPlayback). The manifest names it (android:name=".NtvApplication").
 */
public final class NtvApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public int startedActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        syncForegroundPlayback();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivityCount > 0) startedActivityCount--;
        syncForegroundPlayback();
    }

    /** MainActivity suspends or resumes its playback as the count changes. */
    private static void syncForegroundPlayback() {
        MainActivity main = ActivityHolder.getActivity();
        if (main != null) main.syncForegroundPlayback();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
