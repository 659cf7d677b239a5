/*
 * Shares the MainActivity through a static weak reference; getActivity returns null until one is
 * set or after it is cleared.
 */
package app.tv;

import java.lang.ref.WeakReference;

public abstract class ActivityHolder {
    public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);

    public static MainActivity getActivity() {
        return activityRef.get();
    }
}
