package com.tencent.bugly.crashreport;

import android.app.Activity;
import android.os.Build;

/**
 * The app's own small shared helpers (despite the package, not part of the crash-report SDK):
 * scaled pixel sizes, a kept close failure and the activity-alive test.
 */
public final class AppHelpers {

    private AppHelpers() {
    }

    /** value * factor rounded to whole pixels, never below min. */
    public static int scaledSize(float value, float factor, int min) {
        return Math.max(min, Math.round(value * factor));
    }

    /** Keeps a later failure (e.g. on close) with the first one instead of losing it. */
    public static void addSuppressed(Throwable error, Throwable suppressed) {
        if (error != suppressed) error.addSuppressed(suppressed);
    }

    /** True while the activity can still show UI: not finishing and (from API 17) not destroyed. */
    public static boolean canShowUi(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        return Build.VERSION.SDK_INT < 17 || !activity.isDestroyed();
    }
}
