/*
 * Hosts a channel plugin's view and optional WebView inside a container frame and ties their
 * lifetime to a state callback. applyViewport pushes the user agent and a quality- and zoom-driven
 * viewport into the WebView. dispatchPointer maps input events into the plugin view's coordinates.
 * updatePlugin forwards ticks to the plugin. Any failure in dispatchPointer, onPluginError or
 * updatePlugin ends in release, which clears every reference and disposes the plugin. release also
 * increments epoch each time it runs.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xiao.bu.tv.jar.ChannelPlugin;
import scheduler.ScheduledTask;

public final class ChannelPluginHost {
    public final MainActivity activity;
    public final FrameLayout container;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public ChannelHost stateCallback;
    public View pluginView;
    public WebView webView;
    public ChannelPlugin channelPlugin;
    public ScrollHelper webBridge;
    public String defaultUserAgent;
    public String quality = "720p";
    public float zoom = 1.0f;
    public final TrackInfoWrapper taskLimiter = new TrackInfoWrapper(3);

    public boolean active;
    public int epoch;

    public ChannelPluginHost(MainActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Writes two lowercase hex digits per digest byte. The mask 0xFF stops negative bytes from
     * sign-extending, so byte -1 becomes "ff" rather than a long run of f's.
     */
    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        return hex.toString();
    }

    public final void applyViewport() {
        if (webView == null) return;
        // With a bridge present, the user agent comes from preferences. "native" keeps the
        // default, "ipad" goes through ipadUserAgent, and any other mode goes through
        // userAgentFor.
        if (webBridge != null) {
            SharedPreferences settings = activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
            String uaMode = settings.getString("web_view_user_agent", "windows");
            String osVersion = settings.getString("web_view_browser_version", "native");
            String userAgent;
            if ("native".equals(uaMode)) {
                userAgent = defaultUserAgent;
            } else if ("ipad".equals(uaMode)) {
                userAgent = ScrollHelper.ipadUserAgent(defaultUserAgent, osVersion);
            } else {
                userAgent = ScrollHelper.userAgentFor(uaMode, defaultUserAgent, osVersion);
            }
            // The setting is written only when the computed string differs from the current one.
            if (!userAgent.equals(webView.getSettings().getUserAgentString()))
                webView.getSettings().setUserAgentString(userAgent);
            int targetWidth = VideoQuality.widthOf(quality);
            // Keeps the view's aspect ratio at the target width. If widthOf returned 1280 for a
            // 1920x1080 view, the height is 1280*1080/1920 = 720. Before layout (width 0) it falls
            // back to 16:9, giving 1280*9/16 = 720.
            int targetHeight = webView.getWidth() > 0
                    ? Math.max(1, Math.round((float) (webView.getHeight() * targetWidth) / webView.getWidth()))
                    : targetWidth * 9 / 16;
            webBridge.configure(uaMode, defaultUserAgent, osVersion, targetWidth, targetHeight, zoom);
            webBridge.apply();
        }
        // Fit the page viewport to the selected quality width and zoom.
        WebView view = webView;
        String viewQuality = quality;
        float viewZoom = zoom;
        // Both scale formulas divide by the view width, so nothing is applied until layout has
        // given the view a size.
        if (view.getWidth() <= 0) return;
        int targetWidth = VideoQuality.widthOf(viewQuality);
        float density = view.getResources().getDisplayMetrics().density;
        // Zoom is clamped to 0.5–3.0 and density is floored at 0.1 before dividing. For example,
        // with a 1920px view, density 2, target width 1280 and zoom 1, initial-scale is
        // 1920/(2*1280) = 0.75 and the viewport width is 1280. setInitialScale takes a percentage
        // computed without density, here 1920/1280*100 = 150.
        float scale = Math.max(0.5f, Math.min(3.0f, viewZoom));
        float baseWidth = targetWidth;
        float initialScale = view.getWidth() / (Math.max(0.1f, density) * baseWidth) * scale;
        int viewportWidth = Math.max(1, Math.round(baseWidth / scale));
        String scaleText = String.format(Locale.US, "%.4f", initialScale);
        String viewport = "width=" + viewportWidth + ",initial-scale=" + scaleText
                + ",minimum-scale=" + scaleText + ",maximum-scale=" + scaleText + ",user-scalable=no";
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.setInitialScale(Math.max(1, Math.round(view.getWidth() / baseWidth * scale * 100.0f)));
        // The script finds or creates the viewport meta tag, sets its content, and fires a resize
        // event so the page lays itself out again. It uses createEvent where available and new
        // Event otherwise.
        String script = "(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}m.content='"
                + viewport
                + "';window.dispatchEvent(document.createEvent? (function(){var e=document.createEvent('Event');e.initEvent('resize',false,false);return e;})():new Event('resize'));})()";
        // On API 19 and newer the script is evaluated through ScriptRunner; older versions load it
        // as a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            ScriptRunner.WebViewCompat.evaluate(view, script);
            return;
        }
        view.loadUrl("javascript:" + script);
    }

    /**
     * Tears down in a fixed order. It bumps epoch and drops the callback, then removes the
     * bridge's scheduled task, ignoring errors from the removal. It then drops the WebView and the
     * limiter callback, detaches the view, and finally disposes the plugin, where any Throwable is
     * only logged. Each reference is null-checked and cleared, so a second call repeats only the
     * epoch increment and the limiter call.
     */
    public final void release() {
        epoch++;
        stateCallback = null;
        ScrollHelper bridge = webBridge;
        if (bridge != null) {
            ScheduledTask task = bridge.scheduledTask;
            if (task != null) {
                try {
                    task.handle.remove();
                } catch (RuntimeException | LinkageError ignored) {
                }
                bridge.scheduledTask = null;
            }
            bridge.scrolling = false;
            webBridge = null;
        }
        webView = null;
        taskLimiter.releaseCallback();
        if (pluginView != null) {
            container.removeView(pluginView);
            pluginView = null;
        }
        ChannelPlugin plugin = channelPlugin;
        if (plugin != null) {
            try {
                plugin.dispose();
            } catch (Throwable e) {
                Log.w("JarChannel", "Plugin dispose", e);
            }
            channelPlugin = null;
        }
    }

    /**
     * Works on a copy that is always recycled in finally. Once the view is visible, it reports
     * true even when dispatch throws, after onPluginError has released the host.
     */
    public final boolean dispatchPointer(MotionEvent source, boolean relative) {
        if (!isVisible()) return false;
        MotionEvent event = MotionEvent.obtain(source);
        try {
            if (!relative) {
                int[] location = new int[2];
                container.getLocationOnScreen(location);
                // rawX minus x is the source view's screen origin, and subtracting the container's
                // origin makes the event container-relative. For example, a raw x of 130, local x
                // of 30 and container at 40 give an offset of 60, so x becomes 90.
                float x = source.getRawX() - source.getX() - location[0];
                float y = source.getRawY() - source.getY() - location[1];
                event.offsetLocation(x, y);
            }
            // Shifts the event from container space into the plugin view's own space, accounting
            // for the container's scroll, then undoes any view transform through the inverted
            // matrix.
            event.offsetLocation(container.getScrollX() - pluginView.getLeft(),
                    container.getScrollY() - pluginView.getTop());
            Matrix inverse = new Matrix();
            if (pluginView.getMatrix().invert(inverse)) event.transform(inverse);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) pluginView.requestFocus();
            // Down, up, move and cancel go through touch dispatch; every other action goes to
            // generic motion dispatch.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL)
                pluginView.dispatchTouchEvent(event);
            else pluginView.dispatchGenericMotionEvent(event);
            return true;
        } catch (RuntimeException | LinkageError error) {
            onPluginError("pointer", error);
            return true;
        } finally {
            event.recycle();
        }
    }

    public final void onPluginError(String stage, Throwable error) {
        Log.w("JarChannel", "Plugin ".concat(stage), error);
        // The callback is read before release, because release sets stateCallback to null; the
        // status is shown only if that callback is still current.
        ChannelHost cb = stateCallback;
        release();
        if (cb != null && cb.current()) cb.status("频道页面运行失败，请重新进入");
    }

    public final void updatePlugin(long timeMillis, boolean start) {
        ChannelHost cb = stateCallback;
        // A callback that is no longer current releases the host. A null callback does not block
        // the update.
        if (cb != null && !cb.current()) {
            release();
            return;
        }
        if (channelPlugin == null) return;
        try {
            channelPlugin.update(timeMillis, start);
        } catch (Throwable error) {
            Log.w("JarChannel", "Plugin update", error);
            release();
        }
    }

    public final boolean isVisible() {
        return pluginView != null && pluginView.isShown();
    }
}
