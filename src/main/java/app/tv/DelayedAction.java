/*
 * Runs one action on a NativeBridge's activity, chosen by the kind number given at construction: a
 * throttled haptic tick, page reload, finish, back, video screenshot capture, gyroscope
 * registration or sensor teardown. Most page actions first check that the web view exists and
 * shows a local page, so they do nothing once the view has navigated elsewhere. The capture path
 * sets the activity's capturing flag and then hands this object to a TaskDispatcher on a new
 * thread.
 */
package app.tv;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;
import compat.ViewHelper;

/**
 * Runs one of several {@link NativeBridge} actions, chosen by {@code kind}.
 */
public final class DelayedAction implements Runnable {
    public final NativeBridge target;
    public final int kind;

    public DelayedAction(NativeBridge appModifier, int i) {
        this.kind = i;
        target = appModifier;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                long now = SystemClock.elapsedRealtime();
                // Ticks closer than 18 ms to the previous one are dropped; lastTickTime lives on
                // the bridge, so every run of this case throttles the next.
                if (now - target.lastTickTime < 18) {
                    return;
                }
                target.lastTickTime = now;
                ManagementActivity activity = target.activity;
                Vibrator vibrator = (Vibrator) activity.getSystemService("vibrator");
                if (vibrator == null || !vibrator.hasVibrator()) return;
                // API 29 and later get a predefined tick effect. Before API 26, the view's haptic
                // feedback is tried first and a 7 ms vibration is used only if that reports
                // failure. A RuntimeException from the vibrator falls back to view feedback.
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(ViewHelper.createVibrationEffect());
                    } else if (!activity.webView.performHapticFeedback(4)) {
                        vibrator.vibrate(7L);
                    }
                } catch (RuntimeException e) {
                    activity.webView.performHapticFeedback(4);
                }
                break;
            }
            case 1: {
                if (target.activity.webView == null || target.activity.isFinishing()) {
                    break;
                }
                if (!target.activity.isLocalPage(target.activity.webView.getUrl())) break;
                target.activity.refreshPage();
                break;
            }
            case 2: {
                if (target.activity.webView == null || !target.activity.isLocalPage(target.activity.webView.getUrl()))
                        break;
                String path = Uri.parse(target.activity.webView.getUrl()).getPath();
                // Only the root or index page closes the activity; other local pages leave it
                // open.
                if (!"/".equals(path) && !"/index.html".equals(path)) break;
                target.activity.finish();
                break;
            }
            case 3: {
                if (target.activity.webView == null || target.activity.isFinishing()) {
                    break;
                }
                if (!target.activity.isLocalPage(target.activity.webView.getUrl())) break;
                target.activity.onBackPressed();
                break;
            }
            case 4: {
                ManagementActivity activity = target.activity;
                if (activity.webView == null || activity.isFinishing()) break;
                // The flag is set before the capture thread starts, so repeated runs during a
                // capture are ignored.
                if (activity.capturing) break;
                if (!activity.isLocalPage(activity.webView.getUrl())) break;
                if ("/video-recorder.html".equals(Uri.parse(target.activity.webView.getUrl()).getPath())
                        || "/pages/media.html".equals(Uri.parse(target.activity.webView.getUrl()).getPath())
                ) {
                    // Only API 23 to 28 need the write-storage check; outside that range capture
                    // starts directly.
                    if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 28
                            || PermissionHelper.hasWriteStoragePermission(activity) == 0) {
                        activity.capturing = true;
                        activity.lastScreenshot = null;
                        String screenshotApiUrl = Uri.parse(activity.baseUrl).buildUpon().path("/api/recording/screenshot").clearQuery().fragment(null).build().toString();
                        Toast.makeText(activity, "正在截取视频画面…", Toast.LENGTH_SHORT).show();
                        new Thread(new TaskDispatcher(this, screenshotApiUrl, 25), "capture-video-screenshot").start();
                    } else {
                        // The request is made only while permissionRequested is unset; after that,
                        // later runs stop without asking again.
                        if (!activity.permissionRequested) {
                            activity.permissionRequested = true;
                            PermissionHelper.requestManagementPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                        }
                        break;
                    }
                }
                break;
            }

            case 5: {
                // gyroscopeActive stores what registerListener returned, so a failed registration
                // leaves it false and a later run tries again.
                if (!target.gyroscopeActive && target.sensorManager != null && target.gyroscope != null) {
                    target.gyroscopeActive = target.sensorManager.registerListener(target, target.gyroscope, 1);
                }
                break;
            }
            // Any kind outside 0 to 5 unregisters the sensor.
            default: {
                target.unregisterSensor();
            }
        }
    }
}
