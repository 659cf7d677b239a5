package app.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Runs Ku9 channel scripts: a hidden WebView opens the host page https://ntv.local/ku9/ and
 * PageLoadClient evaluates the script there once. The script answers through the "ntvKu9"
 * interface (ScriptRequest.resolve / reject); a request without an answer fails after
 * TIMEOUT_MS (TimeoutTask kind 0). One request runs at a time: a new one supersedes the last.
 */
public final class ScriptRunner {
    public static final String HOST_PAGE = "https://ntv.local/ku9/";
    public static final long TIMEOUT_MS = 20000L;

    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public int currentGeneration;
    public ScriptRequest currentTask;
    /** The request still waiting for its answer; null once it is answered, failed or cleared. */
    public ScriptRequest pending2;

    public ScriptRunner(Activity activity) {
        this.activity = activity;
    }

    /** Starts request with script on the UI thread; an earlier request is cancelled. */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public final void run(ScriptRequest request, String script) {
        if (currentTask != null && currentTask != request) currentTask.cancel();
        currentGeneration++;
        currentTask = request;
        pending2 = request;
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
        } else {
            webView.removeJavascriptInterface("ntvKu9");
            webView.stopLoading();
        }
        webView.addJavascriptInterface(request, "ntvKu9");
        webView.setWebViewClient(new PageLoadClient(this, currentGeneration, request, script));
        webView.loadDataWithBaseURL(HOST_PAGE, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>",
                "text/html", "UTF-8", null);
        handler.postDelayed(new TimeoutTask(this, request, 0), TIMEOUT_MS);
    }

    /**
     * Runs a RemoteHelper job's script (source, loaded from url); listener gets the stream address,
     * a second ResolveListener (kind 1) the failure.
     */
    public final void fetch(String url, ResolveListener listener, String source) {
        android.util.Log.i("Ku9ScriptResolver", "Running Ku9 script " + url);
        run(new ScriptRequest(this, listener, new ResolveListener(listener.resolver, listener.request, 1)), source);
    }

    public final void clearPending2() {
        pending2 = null;
    }

    /** Cancels the running request and frees the WebView. */
    public final void release() {
        if (currentTask != null) currentTask.cancel();
        currentTask = null;
        pending2 = null;
        currentGeneration++;
        if (webView != null) {
            WebView old = webView;
            webView = null;
            old.stopLoading();
            old.destroy();
        }
    }

    /**
     * The app's one evaluateJavascript wrapper (API 19+): plain scripts, the DOM-ready check and
     * the ES polyfills. A WebView that is already destroyed throws; such calls are dropped.
     */
    public static final class WebViewCompat {
        /** "true" once the document is parsed (interactive or complete). */
        public static final String DOM_READY_SCRIPT = "(function(){return document.readyState!=='loading';})()";
        /** globalThis, String.prototype.replaceAll, Array.prototype.flat and flatMap, each only where missing. */
        public static final String POLYFILL = "(function(w){if(typeof w.globalThis==='undefined')w.globalThis=w;"
                + "if(!String.prototype.replaceAll)Object.defineProperty(String.prototype,'replaceAll',{configurable:true,writable:true,"
                + "value:function(s,r){var v=String(this);if(s instanceof RegExp){if(!s.global)throw new TypeError('replaceAll requires a global RegExp');"
                + "return v.replace(s,r)}s=String(s);if(typeof r!=='function')return v.split(s).join(r);var o='',p=0,i;"
                + "while((i=v.indexOf(s,p))!==-1){o+=v.slice(p,i)+r(s,i,v);p=i+s.length;if(!s.length)p++}return o+v.slice(p)}});"
                + "if(!Array.prototype.flat)Object.defineProperty(Array.prototype,'flat',{configurable:true,writable:true,"
                + "value:function(d){d=d===undefined?1:Number(d)||0;var o=[];(function f(a,n){for(var i=0;i<a.length;i++)if(i in a){"
                + "var v=a[i];if(n>0&&Array.isArray(v))f(v,n-1);else o.push(v)}})(this,d);return o}});"
                + "if(!Array.prototype.flatMap)Object.defineProperty(Array.prototype,'flatMap',{configurable:true,writable:true,"
                + "value:function(f,t){return this.map(f,t).flat(1)}});})(window);";

        private WebViewCompat() {
        }

        public static void evaluate(WebView view, String script) {
            evaluate(view, script, null);
        }

        /** Runs the DOM-ready check; callback gets "true" or "false". */
        public static void evaluate(WebView view, ValueCallback<String> callback) {
            evaluate(view, DOM_READY_SCRIPT, callback);
        }

        public static void evaluate(WebView view, String script, ValueCallback<String> callback) {
            if (view == null || script == null || Build.VERSION.SDK_INT < 19) return;
            try {
                view.evaluateJavascript(script, callback);
            } catch (RuntimeException e) {
                android.util.Log.w("WebViewCompat", "evaluateJavascript failed", e);
            }
        }

        public static void injectPolyfill(WebView view) {
            evaluate(view, POLYFILL);
        }
    }
}
