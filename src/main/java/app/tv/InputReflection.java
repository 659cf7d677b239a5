package app.tv;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * MotionEvent.setActionButton(int), found by reflection once: the fly-mouse needs it to send
 * button press and release events. Null when the platform lacks it (below API 23) or a call
 * through it failed.
 */
public final class InputReflection {
    public static volatile Method mouseButtonMethod = find();

    static Method find() {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return MotionEvent.class.getMethod("setActionButton", int.class);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }
}
