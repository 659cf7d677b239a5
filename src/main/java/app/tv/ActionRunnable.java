/*
 * Carries one deferred UI action chosen by mode: mode 0 pushes a progress value into an updater's
 * dialog, mode 5 reports a failed page script through the player listener, and every other mode
 * vibrates the device for value milliseconds. The constructors fill either the value field or the
 * view, script and message fields, so each mode reads only what its constructor set.
 */
package app.tv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

import compat.ViewHelper;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;
    public final View view;
    public final String script;
    public final String message;

    /**
     * Value-only form, used for mode 0 and the vibration modes; view, script and message stay
     * null.
     */
    public ActionRunnable(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.view = null;
        this.script = null;
        this.message = null;
    }

    /** Mode 5: a page script of the WebSourceClient target failed to load in view. */
    public ActionRunnable(WebSourceClient target, View view, String script, String message, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = 0;
        this.view = view;
        this.script = script;
        this.message = message;
    }

    /**
     * target must be an AppUpdater in mode 0, a WebSourceClient in mode 5 and a NativeBridge in any
     * other mode, or the cast throws.
     */
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ProgressDialog progressDialog = ((AppUpdater) target).progressDialog;
                // The dialog may be absent, in which case the progress update is simply dropped.
                if (progressDialog != null) {
                    progressDialog.setProgress(this.value);
                }
                break;
            }
            case 5: {
                WebSourceClient client = (WebSourceClient) target;
                WebSourceView owner = client.owner;
                // Only a failure of the page still on screen is reported.
                if (client != owner.client || view != owner.webView || !owner.active || owner.sourceIndex < 0) {
                    break;
                }
                PlayerEventListener listener = owner.listener;
                if (listener != null) {
                    // A null or empty message falls back to a fixed prefix followed by the script
                    // name.
                    listener.onNotice(owner.sourceIndex, message == null || message.length() == 0
                            ? "脚本加载失败：" + script : message);
                }
                break;
            }
            default:
                Vibrator vibrator = (Vibrator) ((NativeBridge) target).activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    int duration = this.value;
                    // From API 26 the vibration is built through ViewHelper.oneShot; older
                    // releases use the deprecated millisecond overload.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(ViewHelper.oneShot(duration));
                    } else {
                        vibrator.vibrate(duration);
                    }
                }
                break;
        }
    }
}
