package app.tv;

import android.app.Activity;
import android.os.Build;

/** Whether the activity runs in a window (multi-window or picture-in-picture, API 24+) rather than full screen. */
public final class DisplayModes {
    private DisplayModes() {
    }

    public static boolean isWindowed(Activity activity) {
        return Build.VERSION.SDK_INT >= 24 && (activity.isInMultiWindowMode() || activity.isInPictureInPictureMode());
    }
}
