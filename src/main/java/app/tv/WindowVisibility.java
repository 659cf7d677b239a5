package app.tv;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Whether the activity's window is on screen: always while it shares the screen (multi-window),
 * else when its decor view's window is visible.
 */
public final class WindowVisibility {

    public static boolean isVisible(Activity activity) {
        if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
            return true;
        }
        View decor = activity.getWindow().peekDecorView();
        return decor != null && decor.getWindowVisibility() == View.VISIBLE;
    }
}
