package app.tv;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * The screen brightness as a percentage 1..100: set on the activity's window, read from the
 * window or, while the window follows the system, from the system setting (0..255).
 */
public final class BrightnessHelper {

    public static void apply(Activity activity, int percent) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = Math.max(1, Math.min(100, percent)) / 100f;
        activity.getWindow().setAttributes(params);
    }

    public static int getBrightness(Activity activity) {
        float level = activity.getWindow().getAttributes().screenBrightness;
        if (level >= 0f) {
            return Math.max(1, Math.min(100, Math.round(level * 100f)));
        }
        int system = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        return Math.max(1, Math.min(100, Math.round(system * 100f / 255f)));
    }
}
