package app.tv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The Yangshipin page resolver (also VideoResolver): loads a channel page in a hidden WebView,
 * polls it with poll-page.js until the page plays a stream, and hands the address to the
 * listener. With keepTrace ("cmg_keep_web_trace") the page stays loaded behind the player and
 * keepalive.js keeps its playback (and so the stream session) running.
 */
public final class WebSourceResolver {
    public static final long LOAD_TIMEOUT_MS = 25000L;
    public static final long POLL_MS = 500L;
    public static final HashMap<String, String> scripts = new HashMap<>();
    public static Context appContext;

    public final MainActivity activity;
    public final FrameLayout container;
    public final boolean keepTrace;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable loadTimeout = new ResolverTask(this, 0);
    public final Runnable pollTask = new ResolverTask(this, 1);
    public final Runnable keepAliveTask = new ResolverTask(this, 2);
    public WebView webView;
    public PageSession pendingSession;
    public ResolveResult result;
    public boolean keepAlive;
    /** Counts resolves; work posted for an older one is dropped. */
    public int pageToken;

    public WebSourceResolver(MainActivity activity, FrameLayout container, boolean keepTrace) {
        this.activity = activity;
        this.container = container;
        this.keepTrace = keepTrace;
        appContext = activity.getApplicationContext();
    }

    /** An asset script (keepalive.js, poll-page.js), read once; context null uses the resolver's. */
    public static String loadScript(String name, Context context) {
        synchronized (scripts) {
            String cached = scripts.get(name);
            if (cached != null) return cached;
            Context source = context != null ? context : appContext;
            try (InputStream input = source.getAssets().open(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
                String text = out.toString("UTF-8");
                scripts.put(name, text);
                return text;
            } catch (IOException e) {
                throw new IllegalStateException("Missing asset " + name, e);
            }
        }
    }

    /** Starts resolving pageUrl for request id; an earlier resolve is dropped. */
    public final void resolve(int id, String pageUrl, YspResultCallback listener) {
        cleanup(false);
        int token = ++pageToken;
        WebView view;
        try {
            view = new WebView(activity);
        } catch (RuntimeException e) {
            listener.onError(id, "无法创建网页组件");
            return;
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 17) settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= 21) {
            WebViewConfigurer.allowMixedSecureContent(settings);
            WebViewConfigurer.acceptThirdPartyCookies(CookieManager.getInstance(), view);
        }
        MediaUtils.setClientCompat(view, new WebViewClient(), new ViewListenerAdapter(this, 3));
        // A 1x1 view behind everything: attached, so the page runs and plays, but not seen.
        container.addView(view, 0, new FrameLayout.LayoutParams(1, 1));
        webView = view;
        result = new ResolveResult(id, listener);
        PageSession session = new PageSession(token, pageUrl, SystemClock.elapsedRealtime());
        pendingSession = session;
        Log.i("YangshipinResolver", "Resolving " + pageUrl + " request=" + id);
        view.loadUrl(pageUrl);
        view.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        view.postDelayed(pollTask, 1000L);
    }

    /** The page plays url: the listener gets it; the page stays only with keepTrace. */
    public final void complete(PageSession session, String url) {
        if (session != pendingSession || webView == null) return;
        ResolveResult reply = result;
        reply.url = url;
        String userAgent = webView.getSettings().getUserAgentString();
        String cookie = CookieManager.getInstance().getCookie(url);
        Log.i("YangshipinResolver", "Resolved request=" + reply.id + " in "
                + (SystemClock.elapsedRealtime() - session.startedAt) + " ms");
        if (keepTrace) {
            cleanup(true);
            keepAlive = true;
            webView.postDelayed(keepAliveTask, 2500L);
        } else {
            cleanup(false);
        }
        reply.listener.onInfo(reply.id, url, session.pageUrl, userAgent, cookie);
    }

    /** Ends the session with message, if it is still the pending one. */
    public final void failSession(PageSession session, String message) {
        if (session != pendingSession) return;
        ResolveResult reply = result;
        cleanup(false);
        if (reply != null) reply.listener.onError(reply.id, message);
    }

    /**
     * Stops polling and the timeout. keepPage leaves the page (and the reply target) in place for
     * the keep-alive; otherwise the page is destroyed and the resolver is idle.
     */
    public final void cleanup(boolean keepPage) {
        pendingSession = null;
        WebView view = webView;
        if (view != null) {
            view.removeCallbacks(loadTimeout);
            view.removeCallbacks(pollTask);
        }
        if (keepPage) return;
        keepAlive = false;
        result = null;
        webView = null;
        if (view != null) {
            view.removeCallbacks(keepAliveTask);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.stopLoading();
            view.destroy();
        }
    }

    public final void release() {
        ++pageToken;
        cleanup(false);
    }
}
