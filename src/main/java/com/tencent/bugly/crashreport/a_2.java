package com.tencent.bugly.crashreport;

import android.app.Activity;
import android.os.Build;

/**
 * The app's own small shared helpers (despite the package, not part of the crash-report SDK):
 * scaled pixel sizes, string joins and the activity-alive test.
 */
public final class a_2 {

    private a_2() {
    }

    /** value * factor rounded to whole pixels, never below min. */
    public static int a(float value, float factor, int min) {
        return Math.max(min, Math.round(value * factor));
    }

    /** prefix followed by the number, e.g. a status message "HTTP 404". */
    public static String b(int value, String prefix) {
        return prefix + value;
    }

    /** prefix followed by the number, e.g. "0" and 7 give "07". */
    public static String c(String prefix, long value) {
        return prefix + value;
    }

    /** Appends both parts to builder and returns its text. */
    public static String e(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /** Keeps a later failure (e.g. on close) with the first one instead of losing it. */
    public static void f(Throwable error, Throwable suppressed) {
        if (error != suppressed) error.addSuppressed(suppressed);
    }

    /** True while the activity can still show UI: not finishing and (from API 17) not destroyed. */
    public static boolean g(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        return Build.VERSION.SDK_INT < 17 || !activity.isDestroyed();
    }
}
