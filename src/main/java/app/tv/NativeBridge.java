/*
 * Exposes methods to page JavaScript in the management activity's WebView and sends gyroscope
 * readings back to the page. Calls from JavaScript arrive off the UI thread, so each action that
 * touches views or the activity is posted with runOnUiThread, while simple queries read fields
 * directly. The return-navigation calls report false and do nothing unless MainActivity, its
 * content and the launch source allow it. Gyroscope events reach a page callback only while
 * gyroscopeActive is set, and unregisterSensor clears that flag.
 */
package app.tv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge implements SensorEventListener {
    public final ManagementActivity activity;
    public final SensorManager sensorManager;
    public final Sensor gyroscope;
    public boolean gyroscopeActive;
    public long lastTickTime;

    public NativeBridge(ManagementActivity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // This is null when the device has no sensor service or no gyroscope, and hasGyroscope
        // reports exactly that.
        this.gyroscope = this.sensorManager == null ? null : this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    @JavascriptInterface
    public boolean returnFromMultimedia() {
        MainActivity main = ActivityHolder.getActivity();
        if (main == null || main.playbackSession == null || !main.playbackSession.hasUrl()
                || !activity.canReturnTo(activity.launchSource)) {
            return false;
        }
        activity.runOnUiThread(new ActivityActionTask(main, 16));
        return true;
    }

    @JavascriptInterface
    public boolean returnFromSniffedResource() {
        MainActivity main = ActivityHolder.getActivity();
        if (main == null || !main.canReturnToWeb() || !activity.canReturnTo(activity.launchSource)) {
            return false;
        }
        activity.runOnUiThread(new ActivityBridgeTask(this, main, 7));
        return true;
    }

    @JavascriptInterface
    public boolean hasGyroscope() {
        return gyroscope != null;
    }

    @JavascriptInterface
    public void vibrate(int milliseconds) {
        // The duration is clamped to 1..100 ms, so 0 becomes 1 and 250 becomes 100.
        final int duration = Math.max(1, Math.min(100, milliseconds));
        activity.runOnUiThread(new ActionRunnable(this, duration, 1));
    }

    @JavascriptInterface
    public void setKeyboardLandscape(boolean landscape) {
        activity.runOnUiThread(new OrientationTask(this, landscape, 0));
    }

    @JavascriptInterface
    public void startGyroscope() {
        activity.runOnUiThread(new DelayedAction(this, 5));
    }

    @JavascriptInterface
    public void stopGyroscope() {
        activity.runOnUiThread(new DelayedAction(this, 6));
    }

    public final void unregisterSensor() {
        // The listener is unregistered only when active, but the flag is always cleared, so late
        // sensor events are ignored.
        if (sensorManager != null && gyroscopeActive) sensorManager.unregisterListener(this);
        gyroscopeActive = false;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (!gyroscopeActive || event == null || event.values.length < 3 || activity.webView == null) return;
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so the script
        // stays valid JavaScript; each axis gets seven decimals.
        final String script = String.format(Locale.US,
                "window.__ntvNativeGyroscope&&window.__ntvNativeGyroscope(%.7f,%.7f,%.7f)",
                event.values[0], event.values[1], event.values[2]);
        // evaluateJavascript arrived in API 19, so older WebViews run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            ScriptRunner.WebViewCompat.evaluate(activity.webView, script);
        } else {
            activity.webView.loadUrl("javascript:" + script);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @JavascriptInterface
    public boolean isSystemDark() {
        return activity.systemDark;
    }

    @JavascriptInterface
    public void setPageDark(boolean dark) {
        activity.runOnUiThread(new OrientationTask(this, dark, 1));
    }

    @JavascriptInterface
    public void navigateBack() {
        activity.runOnUiThread(new DelayedAction(this, 3));
    }

    @JavascriptInterface
    public void navigateBackAfterSheet() {
        activity.runOnUiThread(new DelayedAction(this, 1));
    }

    @JavascriptInterface
    public void closeManagement() {
        activity.runOnUiThread(new DelayedAction(this, 2));
    }

    @JavascriptInterface
    public void hapticTick() {
        activity.runOnUiThread(new DelayedAction(this, 0));
    }

    @JavascriptInterface
    public String consumeScreenshotPreview() {
        // This is a one-shot read: the preview is cleared, so a second call returns an empty
        // string.
        String value = activity.screenshotPreview;
        activity.screenshotPreview = null;
        return value == null ? "" : value;
    }

    @JavascriptInterface
    public void saveVideoScreenshot() {
        activity.runOnUiThread(new DelayedAction(this, 4));
    }

    @JavascriptInterface
    public String sendPointer(String command) {
        MainActivity main = ActivityHolder.getActivity();
        // An empty string, rather than an error object, signals that remote control is off or
        // disconnected, or that the base URL is not an allowed local proxy.
        if (!activity.remoteEnabled || !activity.remoteConnected || main == null
                || !main.isAllowedLocalProxyUrl(activity.baseUrl)) {
            return "";
        }
        // Commands are null-checked and capped at 4096 characters before parsing.
        if (command == null || command.length() > 4096) {
            return "{\"ok\":false,\"message\":\"飞鼠指令过长\"}";
        }
        final JSONObject payload;
        try {
            payload = new JSONObject(command);
        } catch (JSONException error) {
            return "{\"ok\":false,\"message\":\"飞鼠指令无效\"}";
        }
        try {
            // The handler's reply must itself parse as a JSON object; it is then tagged with the
            // local transport.
            JSONObject response = new JSONObject(main.handleMouseCommand(payload));
            response.put("transport", "local");
            return response.toString();
        } catch (Exception error) {
            activity.runOnUiThread(new TaskDispatcher(this, error, 22));
            return "{\"ok\":false,\"transport\":\"local\",\"message\":\"飞鼠操作失败\"}";
        }
    }
}
