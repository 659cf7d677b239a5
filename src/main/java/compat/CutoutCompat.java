package compat;

import android.view.WindowManager;

/** The API 28 display cutout mode of a window. */
public final class CutoutCompat {
    private CutoutCompat() {
    }

    // mode: 0 default, 1 short edges, 2 never, 3 always.
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
