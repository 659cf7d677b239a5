package app.tv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import compat.ViewHelper;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;

    public ActionRunnable(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    /**
     * target must be an AppUpdater in mode 0 and a NativeBridge in any other mode, or the cast
     * throws.
     */
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ProgressDialog progressDialog = ((AppUpdater) target).progressDialog;
                // The dialog may be null or already gone, so an update can arrive after it is
                // cleared.
                if (progressDialog != null) {
                    progressDialog.setProgress(this.value);
                }
                break;
            }
            default:
                Vibrator vibrator = (Vibrator) ((NativeBridge) target).activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // value is the vibration length in milliseconds.
                    int duration = this.value;
                    // From API 26 a one-shot effect is used; older releases only have the duration
                    // overload.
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
