/*
 * Runnable that applies a landscape or portrait choice to the management activity, acting only
 * while its web view exists, the activity is not finishing and the loaded page is local. Mode 0
 * sets the requested orientation directly, while any other mode stores the choice on the activity
 * and asks it to apply that state.
 */
package app.tv;

import android.net.Uri;

public final class OrientationTask implements Runnable {
    public final int mode;
    public final NativeBridge holder;
    public final boolean landscape;

    public OrientationTask(final NativeBridge holder, final boolean landscape, final int mode) {
        this.mode = mode;
        this.holder = holder;
        this.landscape = landscape;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                // Only the fly-mouse page may change the screen orientation.
                ManagementActivity activity = this.holder.activity;
                if (activity.webView != null && !activity.isFinishing()) {
                    ManagementActivity inner = this.holder.activity;
                    // The change is skipped when the activity's orientationLocked flag is set or
                    // when ActivityUtils.shouldKeepOrientation returns true.
                    if (!inner.orientationLocked) {
                        if (!ActivityUtils.shouldKeepOrientation(inner) && this.holder.activity.isLocalPage(this.holder.activity.webView.getUrl())) {
                            if ("/pages/flymouse.html".equals(Uri.parse(this.holder.activity.webView.getUrl()).getPath())) {
                                // The values 6 and 1 are Android's
                                // SCREEN_ORIENTATION_SENSOR_LANDSCAPE and
                                // SCREEN_ORIENTATION_PORTRAIT.
                                this.holder.activity.setRequestedOrientation(this.landscape ? 6 : 1);
                            }
                        }
                    }
                }
            break;
            default:
                activity = this.holder.activity;
                if (activity.webView != null && !activity.isFinishing()) {
                    if (this.holder.activity.isLocalPage(this.holder.activity.webView.getUrl())) {
                        // The field is written first and applyRequestedState is called after it,
                        // and this mode does not check the lock or the page path.
                        this.holder.activity.requestedState = this.landscape;
                        this.holder.activity.applyRequestedState();
                    }
                }
            break;
        };
    }
}
