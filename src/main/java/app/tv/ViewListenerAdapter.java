/*
 * Serves as one listener object for several callbacks, with the behaviour picked by tag and by the
 * type of owner. On render-process exit, tag 2 swaps the management WebView for a native fallback
 * screen, 5 forwards to WebSourceView, 6 ends a gesture wait, and any other tag tears down a
 * WebSourceResolver page. The other callbacks ignore tag and cast owner directly, so each instance
 * needs the owner type that matches the interface it is registered for, or the cast throws
 * ClassCastException.
 */
package app.tv;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 按 tag 分派的多用途监听器：处理网页渲染进程退出、管理消息、DNS 多地址计数、播放器错误与 HTTP 错误码。
 */
public final class ViewListenerAdapter implements IMediaPlayer.OnErrorListener, RenderProcessGoneListener, JsonMessageListener, IjkMediaPlayer.OnNativeInvokeListener {
    public final int tag;
    public final Object owner;

    public ViewListenerAdapter(Object target, int tag) {
        this.tag = tag;
        this.owner = target;
    }

    @Override public void onRenderProcessGone(WebView view, boolean success) {
        switch (this.tag) {
            case 2: {
                ManagementActivity activity = (ManagementActivity) owner;
                // An exit report for a WebView that has already been replaced is ignored, so it
                // cannot tear down the current page.
                if (view != activity.webView) {
                    return;
                }
                // The main activity is fetched before reopenMain is cleared, and only when that
                // flag was set.
                MainActivity target = activity.reopenMain ? ActivityHolder.getActivity() : null;
                activity.reopenMain = false;
                activity.webView = null;
                NativeBridge bridge = activity.nativeBridge;
                // The sensor is unregistered and every bridge reference is dropped, so nothing
                // keeps calling into the dead view.
                if (bridge != null) {
                    bridge.unregisterSensor();
                }
                activity.nativeBridge = null;
                activity.webBridge = null;
                activity.webCallback = null;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                layout.setBackgroundColor(Color.rgb(247, 247, 248));
                TextView label = new TextView(activity);
                label.setText("网页渲染进程已退出，应用仍在运行。\n可重新打开管理界面。");
                label.setTextColor(Color.DKGRAY);
                label.setTextSize(18);
                label.setGravity(Gravity.CENTER);
                layout.addView(label);
                Button button = new Button(activity);
                button.setText("重新打开管理界面");
                button.setOnClickListener(new ManagementClickListener(activity, 0));
                layout.addView(button);
                activity.fallbackView = layout;
                activity.setContentView(layout);
                // Task 21 is posted only when a main activity was captured above.
                if (target != null) activity.handler.post(new TaskDispatcher(activity, target, 21));
                // When crashCount was 0, n becomes 1 and a restart is queued after 750 ms; from n
                // of 2 upward the fallback screen stays.
                int n = activity.crashCount + 1;
                activity.crashCount = n;
                activity.autoReopen = n < 2;
                if (activity.autoReopen) activity.handler.postDelayed(new DelayedRestart(activity, 2), 750L);
                return;
            }
            case 5:
                ((WebSourceView) owner).handleRenderProcessGone(view, success);
                return;
            case 6: {
                GestureState gesture = (GestureState) owner;
                // The finished flag makes this run once, and the pending timeout, poll and retry
                // tasks are removed so none fires after completion.
                if (gesture.finished) return;
                gesture.finished = true;
                Handler handler = gesture.handler;
                handler.removeCallbacks(gesture.timeoutTask);
                handler.removeCallbacks(gesture.pollTask);
                handler.removeCallbacks(gesture.retryTask);
                gesture.onGone.run();
                gesture.complete(true);
                return;
            }
            default: {
                WebSourceResolver resolver = (WebSourceResolver) owner;
                if (view != resolver.webView) return;
                // The result is read before webView is cleared and cleanup runs, and it is posted
                // back with the current page token only when it is non-null.
                ResolveResult finalResult = resolver.result;
                view.removeCallbacks(resolver.loadTimeout);
                view.removeCallbacks(resolver.keepAliveTask);
                view.removeCallbacks(resolver.pollTask);
                resolver.webView = null;
                resolver.cleanup(false);
                int pageToken = resolver.pageToken;
                if (finalResult != null) resolver.handler.post(new TaskRunnable2(resolver, pageToken, finalResult, 4));
            }
        }
    }

    @Override public void onMessage(JSONObject message) throws IOException, JSONException {
        ManagementServer server = (ManagementServer) owner;
        MainActivity.handleReceiverMessage(server.sessionHolder.activity, message, false);
    }

    /**
     * Returns true and bumps the host's counter only when the DNS lookup yields more than one
     * address and a counter exists for that host; for example, three addresses and a counter at 4
     * leave it at 5. A failed lookup throws UnknownHostException.
     */
    public boolean hitDnsPoolHost(URL url) throws UnknownHostException {
        boolean hit = false;
        String host = url.getHost();
        OkHttpClient client = ((OkUrlFactory) owner).client();
        if (client.dns().lookup(host).size() > 1) {
            AtomicInteger server = HttpClientHolder.hostCounters.get(host);
            if (server != null) {
                server.incrementAndGet();
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Releasing the latch wakes whatever waits on it, and returning true tells the player that the
     * error was handled.
     */
    @Override public boolean onError(IMediaPlayer mp, int what, int extra) {
        ((CountDownLatch) owner).countDown();
        return true;
    }

    @Override public boolean onNativeInvoke(int type, Bundle data) {
        if ((type == 2 || type == 4) && data != null) {
            int code = data.getInt("http_code");
            // Only the first HTTP error is kept, because probeError is filled only while it is
            // empty; a missing http_code reads as 0 and is skipped.
            if (code >= 400) {
                ProbeResult result = (ProbeResult) owner;
                if (result.probeError.length() == 0) result.probeError = HintTaskQueue.httpErrorMessage(code);
            }
        }
        return false;
    }
}
