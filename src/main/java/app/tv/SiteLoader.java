package app.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Plays web pages through their CJS site plug-in (MainActivity's siteLoader). A request runs in three steps: LocalSiteLoader
 * finds the site off the UI thread (TaskDispatcher kinds 4 and 5); a cached answer under ten
 * minutes old is used at once, else ResolveTask has resolve() fetch the site's script off the UI
 * thread and target, a hidden WebView on the page's origin, runs it with a JsCacheBridge. The
 * script's answer (JsBridge.resolve) is cached in "cjs-result-cache" and given to the request's
 * SiteCallback. invalidate() starts a new generation: every step of an older request is dropped.
 */
public final class SiteLoader {
    public static final long CACHE_MS = 600000L;
    public static final long TIMEOUT_MS = 30000L;

    public final MainActivity activity;
    public final Runner target;
    public volatile int generation;
    /** The request being resolved; null when none is. */
    public PlaybackToken pendingRequest;

    public SiteLoader(MainActivity activity) {
        this.activity = activity;
        this.target = new Runner(this);
    }

    /** A new request follows: the one pending and its script are dropped. */
    public final void invalidate() {
        generation++;
        pendingRequest = null;
        target.stop();
    }

    /** Off the UI thread: the site's script, downloaded on first use. */
    public final String resolve(PlaybackToken request) throws IOException {
        return CjsPlugin.loadScript(request.source);
    }

    public static String describeError(Exception e) {
        if (e instanceof SocketTimeoutException) return "\u7ad9\u70b9\u63d2\u4ef6\u8fde\u63a5\u8d85\u65f6";
        if (e instanceof UnknownHostException) return "\u65e0\u6cd5\u8fde\u63a5\u7ad9\u70b9\u63d2\u4ef6\u670d\u52a1\u5668";
        String message = e.getMessage();
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }

    /** A cached (or just resolved) address answers request, while it is still the pending one. */
    public final void deliverCachedResult(PlaybackToken request, String url) {
        if (pendingRequest != request || request.generation != generation) return;
        pendingRequest = null;
        request.loadCallback.onResult(request.requestId, url);
    }

    /** The script resolved url: it is cached for CACHE_MS and answers the request. */
    public final void complete(PlaybackToken request, String url) {
        if (pendingRequest != request || request.generation != generation) return;
        target.stop();
        SharedPreferences cache = activity.getSharedPreferences("cjs-result-cache", Context.MODE_PRIVATE);
        cache.edit().putString(request.cacheKey, url)
                .putLong(request.cacheKey + ":until", System.currentTimeMillis() + CACHE_MS).apply();
        Log.i("CjsSiteResolver", "CJS site resolved id=" + request.source.id + " quality=" + request.quality);
        deliverCachedResult(request, url);
    }

    /**
     * Kind 0: the script's answer url, on the UI thread. Kind 1: the request's time is up. A
     * template (url null, kind 0) is the bridge's resultCallback: post(url) sends a kind-0 copy.
     */
    public static final class Result implements Runnable {
        public final SiteLoader loader;
        public final PlaybackToken request;
        public final String url;
        public final int kind;

        public Result(SiteLoader loader, PlaybackToken request, String url, int kind) {
            this.loader = loader;
            this.request = request;
            this.url = url;
            this.kind = kind;
        }

        public final void post(String url) {
            loader.activity.runOnUiThread(new Result(loader, request, url, 0));
        }

        @Override
        public final void run() {
            if (loader.pendingRequest != request || request.generation != loader.generation) return;
            if (kind == 0) {
                if (url != null) loader.complete(request, url);
                return;
            }
            loader.pendingRequest = null;
            loader.target.stop();
            request.loadCallback.onError(request.requestId, "\u7ad9\u70b9\u63d2\u4ef6\u89e3\u6790\u8d85\u65f6");
        }
    }

    /** The hidden WebView the site scripts run in, one at a time. */
    public static final class Runner {
        public final SiteLoader loader;
        public WebView webView;
        public int runs;

        public Runner(SiteLoader loader) {
            this.loader = loader;
        }

        /**
         * On the UI thread: runs script on the origin of the request's page, with bridge as
         * window.ntvKu9 and options (the site's settings for the quality) from getOptions().
         */
        @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
        public final void deliver(String script, JsCacheBridge bridge, JSONObject options) {
            PlaybackToken request = bridge.tab;
            bridge.options = options == null ? "{}" : options.toString();
            bridge.resultCallback = new Result(loader, request, null, 0);
            runs++;
            if (webView == null) {
                webView = new WebView(loader.activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
            } else {
                webView.stopLoading();
                webView.removeJavascriptInterface("ntvKu9");
            }
            webView.addJavascriptInterface(bridge, "ntvKu9");
            webView.setWebViewClient(new RunClient(this, runs, script));
            String page = request.pageUrl == null ? "" : request.pageUrl.trim();
            if (page.regionMatches(true, 0, SitePluginBridge.WEBVIEW_PREFIX, 0, SitePluginBridge.WEBVIEW_PREFIX.length())) {
                page = page.substring(SitePluginBridge.WEBVIEW_PREFIX.length());
            }
            webView.loadDataWithBaseURL(page.length() > 0 ? page : ScriptRunner.HOST_PAGE,
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>", "text/html", "UTF-8", null);
            loader.activity.getWindow().getDecorView().postDelayed(new Result(loader, request, null, 1), TIMEOUT_MS);
        }

        /** The running script is dropped; the WebView is kept for the next one. */
        public final void stop() {
            runs++;
            if (webView != null) {
                webView.stopLoading();
                webView.removeJavascriptInterface("ntvKu9");
            }
        }
    }

    /** Runs the script once the blank page of run number run has loaded. */
    public static final class RunClient extends WebViewClient {
        public final Runner runner;
        public final int run;
        public final String script;
        public boolean started;

        public RunClient(Runner runner, int run, String script) {
            this.runner = runner;
            this.run = run;
            this.script = script;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (started || run != runner.runs || view != runner.webView) return;
            started = true;
            ScriptRunner.WebViewCompat.injectPolyfill(view);
            ScriptRunner.WebViewCompat.evaluate(view, script);
        }
    }
}
