package compat;

import android.app.Activity;
import android.os.VibrationEffect;
import android.view.View;
import android.view.Window;

/** Calls into API 26+ view, window and vibrator members, kept apart so older releases never load them. */
public final class ViewHelper {
    private ViewHelper() {
    }

    // A one-shot vibration of the given length in milliseconds at the default strength.
    public static VibrationEffect oneShot(long durationMs) {
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    // The short 7 ms tick used for haptic feedback.
    public static VibrationEffect createVibrationEffect() {
        return oneShot(7L);
    }

    public static Window windowOf(Activity activity) {
        return activity.getWindow();
    }

    // The system's default focus highlight is turned off for the whole window; the app draws its own.
    public static void applyFlags(Activity activity, Window window) {
        if (android.os.Build.VERSION.SDK_INT >= 26 && window != null) {
            applyApi26Defaults(window.getDecorView());
        }
    }

    public static void applyApi26Defaults(View view) {
        view.setDefaultFocusHighlightEnabled(false);
    }
}
