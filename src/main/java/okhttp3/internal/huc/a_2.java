package okhttp3.internal.huc;

import android.content.ClipData;
import android.view.View;

/**
 * The app's own helper (despite the package): starting a drag on API 24+, where startDrag gave
 * way to startDragAndDrop.
 */
public final class a_2 {

    private a_2() {
    }

    /** Starts dragging view with clip, shadow and localState; false when the drag did not start. */
    public static boolean j(View view, ClipData clip, View.DragShadowBuilder shadow, Object localState) {
        return view.startDragAndDrop(clip, shadow, localState, 0);
    }
}
