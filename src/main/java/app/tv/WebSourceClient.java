/*
 * WebViewClient for a WebSourceView that filters and reroutes the WebView's requests and keeps the
 * owner's page state in step with navigation. Most callbacks first check that this client and the
 * view are still the owner's current ones and the owner is active, so callbacks from a replaced
 * WebView do nothing. Requests are blocked, answered through UrlResolver for the owner's redirect
 * URL or a queued load with cookies, or reported to the owner via dispatchRequest. Page start and
 * finish reset and refresh owner state and inject scripts. Errors go to publishError and the
 * listener, except that on pre-Lollipop devices a failed HTTPS document is retried once through
 * the intercepting path.
 */
package app.tv;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Map;

public final class WebSourceClient extends WebViewClient {
    public WebSourceClient(WebSourceView owner) {
        this.owner = owner;
    }

    public final WebSourceView owner;
    /**
     * Queues one load for the legacy shouldInterceptRequest, which serves it with these cookies
     * the next time the same normalized URL is requested; null cookies become an empty string.
     */
    public final synchronized void setPendingUrl(String url, String cookies) {
        pendingUrl = WebSourceView.normalizeUrl(url);
        pendingCookies = cookies == null ? "" : cookies;
    }
    /**
     * Returns true only for user-script URLs, which are passed to listener.onTitle and never
     * loaded; any other URL returns false so the WebView loads it itself.
     */
    public final boolean handleUrlOverride(WebView view, String url) {
        // A stale client or view, an inactive owner, a negative sourceIndex or a null URL leave
        // the navigation to the WebView.
        if (this != owner.client || view != owner.webView || !owner.active || owner.sourceIndex < 0 || url == null) return false;
        if (WebSourceView.isUserScriptUrl(url)) {
            PlayerEventListener listener = owner.listener;
            if (listener != null) {
                listener.onTitle(url);
            }
            return true;
        }
        String lower = url.toLowerCase(Locale.US);
        // While a load is deferred, each http or https navigation is remembered in canonical form
        // so onPageStarted and doUpdateVisitedHistory will accept it as the awaited page.
        if ((lower.startsWith("http://") || lower.startsWith("https://")) && deferredLoad) lastUrl = WebSourceView.canonicalUrl(url);
        return false;
    }
    // On pre-Lollipop WebViews, reloads a failed HTTPS main document once through the intercepting path.
    public final boolean retryLegacyHttps(WebView view, String url) {
        String failed = WebSourceView.normalizeUrl(url);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && failed.startsWith("https://")) {
            String current = WebSourceView.normalizeUrl(view == null ? null : view.getUrl());
            String declared = WebSourceView.normalizeUrl(owner.currentUrl);
            // Only the main document qualifies: the failed URL must match the view's URL or the
            // owner's currentUrl, so a failing sub-resource is never retried.
            if (!failed.equals(current) && !failed.equals(declared)) return false;
            synchronized (this) {
                // Retries a given URL at most once until a different URL is retried; the flags
                // mark a retry in progress with no SSL failure yet.
                if (failed.equals(retryUrl)) return false;
                retryUrl = failed;
                retryStarted = true;
                retryFailed = false;
            }
            // The retried request is answered by shouldInterceptRequest(WebView, String), which
            // picks up this URL and the cookies the WebView holds for it.
            setPendingUrl(failed, CookieManager.getInstance().getCookie(failed));
            Log.i("WebSourceView", "Retry legacy HTTPS document after WebView error: " + failed);
            view.stopLoading();
            // The failing load is stopped first, and the retry is posted to run after the current
            // callback returns.
            view.post(new LegacyRetryTask(this, view, failed, 1));
            return true;
        }
        return false;
    }
    /**
     * Volatile because shouldInterceptRequest is called on WebView's background threads, not the
     * UI thread.
     */
    public volatile String interceptUrl;
    public volatile boolean interceptPending;
    public String lastUrl;
    public String previousUrl;
    /**
     * Set while a load is deferred; onPageStarted clears it once the awaited URL starts.
     */
    public volatile boolean deferredLoad;
    public Bitmap favicon;
    public String faviconUrl;
    /**
     * pendingUrl, pendingCookies and the retry fields are read and written under this object's
     * lock.
     */
    public String pendingUrl;
    public String pendingCookies;
    public String retryUrl;
    public boolean retryStarted;
    public boolean retryFailed;
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets the WebView load the request normally.
        if (request == null) return null;
        String uri = request.getUrl() == null ? null : request.getUrl().toString();
        // Blocked sub-resources get an empty response.
        if (interceptPending && !request.isForMainFrame() && WebSettings2.isBlocked(uri)) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        if (this != owner.client || view != owner.webView || !owner.active) return null;
        // A main-frame GET to the owner's redirect URL is answered by UrlResolver using the
        // owner's resolver key and resolved value instead of the network.
        if (request.isForMainFrame() && "GET".equals(request.getMethod()) && WebSourceView.isSameUrl(uri, owner.redirectUrl)) {
            return UrlResolver.resolve(uri, owner.resolverKey, owner.resolvedValue, new ResponseFactory(view, 1), new InterceptCallback(this, view, uri), true);
        }
        if (!request.isForMainFrame()) {
            // The Referer is found by a case-insensitive header scan; without one, null is
            // reported.
            String referer = null;
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if ("Referer".equalsIgnoreCase(header.getKey())) {
                    referer = header.getValue();
                    break;
                }
            }
            // Sub-resources are only reported to the owner; the WebView still fetches them.
            owner.dispatchRequest(view, this, uri, referer);
            return null;
        }
        return null;
    }
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrlOverride(view, url);
    }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request == null || !request.isForMainFrame() ? false
                : handleUrlOverride(view, request.getUrl() == null ? null : request.getUrl().toString());
    }
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The older callback has no main-frame flag, so only interceptUrl itself is exempt from
        // blocking.
        if (interceptPending && !WebSourceView.isSameUrl(url, interceptUrl) && WebSettings2.isBlocked(url)) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        if (this != owner.client || view != owner.webView || !owner.active) return null;
        if (WebSourceView.isSameUrl(url, owner.redirectUrl)) {
            return UrlResolver.resolve(url, owner.resolverKey, owner.resolvedValue, new ResponseFactory(view, 1), new InterceptCallback(this, view, url), true);
        }
        // Every other URL is reported before the queued-load check.
        owner.dispatchRequest(view, this, url, null);
        String cookies;
        synchronized (this) {
            if (!WebSourceView.normalizeUrl(url).equals(pendingUrl)) return null;
            pendingUrl = null;
            cookies = pendingCookies;
            pendingCookies = null;
            if (cookies == null) cookies = "";
        }
        return UrlResolver.resolve(url, owner.resolverKey, cookies, new ResponseFactory(view, 0), new InterceptCallback(this, view, url), false);
    }
    @Override public void doUpdateVisitedHistory(final WebView view, String url, boolean isReload) {
        // During a deferred load, a history update for the remembered URL that matches the view's
        // current URL is handled as a page start, which also ends the deferral.
        if (this == owner.client && view == owner.webView && owner.active && deferredLoad
                && WebSourceView.canonicalUrl(url).equals(lastUrl) && (url == null ? "" : url).equals(view.getUrl())) {
            onPageStarted(view, url, null);
        }
        // Outside a deferred load, each visited URL that matches the view's current URL updates
        // page info and title; history is recorded only when the URL changed.
        if (this == owner.client && view == owner.webView && owner.active && owner.sourceIndex >= 0 && !deferredLoad
                && !WebSourceView.isIgnoredUrl(url) && WebSourceView.isSameUrl(url, view.getUrl())) {
            if (!url.equals(owner.currentUrl)) {
                owner.updateHistory(url, false);
            }
            owner.currentUrl = url;
            owner.infoPanel.setPageInfo(url, view.getTitle());
            owner.pageTitle = view.getTitle() == null ? "" : view.getTitle();
            // Two refreshes, right away and after 300 ms, catch page state that settles shortly
            // after the history update.
            owner.postRefresh(0L); owner.postRefresh(300L);
        }
        super.doUpdateVisitedHistory(view, url, isReload);
    }
    @Override public void onLoadResource(WebView view, String url) {
        if (this == owner.client && owner.isCurrentView(view)) {
            // Per page, the scroll helper is restarted at most six times, the zoom helper three
            // times and the polyfills injected three times; onPageStarted resets all three
            // counters.
            if (owner.scrollRetries < 6 && owner.scrollHelper != null && !owner.scrollHelper.busy && ScrollHelper.needsScroll(owner.scrollState)) {
                owner.scrollRetries++;
                owner.scrollHelper.start();
            }
            if (owner.zoomRetries < 3 && owner.zoomHelper != null && !owner.zoomHelper.busy) { owner.zoomRetries++; owner.zoomHelper.start(); }
            if (owner.polyfillCount < 3 && url != null) {
                String lower = url.toLowerCase(Locale.US);
                int queryMark = lower.indexOf('?');
                // Scripts get the missing ES polyfills injected a few times per page.
                if ((queryMark >= 0 ? lower.substring(0, queryMark) : lower).endsWith(".js")) {
                    owner.polyfillCount++; KeyHasher.prepare(view);
                    final WebView current = view;
                    UrlResolver.attach(current);
                    if (!owner.isMultimediaAllowed()) owner.setMultimediaPaused(true);
                    // API 19 and up evaluate the polyfill through ScriptRunner; older versions run
                    // the same kind of code as a javascript: URL.
                    if (Build.VERSION.SDK_INT >= 19) ScriptRunner.WebViewCompat.injectPolyfill(current);
                    else current.loadUrl("javascript:(function(w){if(typeof w.globalThis==='undefined')w.globalThis=w;if(!String.prototype.replaceAll)Object.defineProperty(String.prototype,'replaceAll',{configurable:true,writable:true,value:function(s,r){var v=String(this);if(s instanceof RegExp){if(!s.global)throw new TypeError('replaceAll requires a global RegExp');return v.replace(s,r)}s=String(s);if(typeof r!=='function')return v.split(s).join(r);var o='',p=0,i;while((i=v.indexOf(s,p))!==-1){o+=v.slice(p,i)+r(s,i,v);p=i+s.length;if(!s.length)p++}return o+v.slice(p)}});if(!Array.prototype.flat)Object.defineProperty(Array.prototype,'flat',{configurable:true,writable:true,value:function(d){d=d===undefined?1:Number(d)||0;var o=[];(function f(a,n){for(var i=0;i<a.length;i++)if(i in a){var v=a[i];if(n>0&&Array.isArray(v))f(v,n-1);else o.push(v)}})(this,d);return o}});if(!Array.prototype.flatMap)Object.defineProperty(Array.prototype,'flatMap',{configurable:true,writable:true,value:function(f,t){return this.map(f,t).flat(1)}});})(window);");
                }
            }
            // Before Lollipop the resource is reported at once; later versions report it after 100
            // ms, passing the loadStamp read here so the task can compare it with the owner's
            // stamp when it runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                owner.dispatchRequest(view, this, url, null);
            } else {
                final long checkId = owner.loadStamp;
                owner.postDelayed(new LoadResourceTask(this, checkId, view, url), 100L);
            }
            super.onLoadResource(view, url);
        }
    }
    @Override public void onPageCommitVisible(WebView view, String url) {
        // Only a commit for the owner's current URL re-syncs navigation and schedules a check for
        // the current load.
        if (this == owner.client && owner.isCurrentView(view) && WebSourceView.isSameUrl(url, owner.currentUrl)) {
            owner.syncNavigation(view);
            if (owner.scrollHelper != null && !owner.scrollHelper.busy && ScrollHelper.needsScroll(owner.scrollState)) owner.scrollHelper.start();
            owner.scheduleCheck(view, owner.loadId, 0L);
        }
    }
    @Override public void onPageFinished(final WebView view, String url) {
        // Ignores finishes for stale clients or views, inactive or unassigned owners, ignored
        // URLs, URLs other than the view's own and anything during a deferred load.
        if (this != owner.client || view != owner.webView || !owner.active || owner.sourceIndex < 0 || WebSourceView.isIgnoredUrl(url) || !url.equals(view.getUrl()) || deferredLoad) return;
        owner.currentUrl = url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (this == owner.client && owner.isCurrentView(view)) {
                final long callbackId = owner.loadStamp;
                final String callbackUrl = owner.currentUrl;
                // The callback receives the loadStamp and URL from this moment, tying its result
                // to this page load.
                ScriptRunner.WebViewCompat.evaluate(view, new ScriptCallback(owner, this, callbackId, view, callbackUrl));
            }
        }
        // onPageCommitVisible is only called from API 23, so older versions sync navigation here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) owner.syncNavigation(view);
        if (owner.scrollHelper != null && ScrollHelper.needsScroll(owner.scrollState)) owner.scrollHelper.start();
        if (owner.zoomHelper != null) owner.zoomHelper.start();
        // Pending history clearing waits for a finished page and then runs once.
        if (owner.clearHistoryPending) {
            owner.clearHistoryPending = false;
            view.clearHistory();
        }
        owner.clearState();
        owner.postRefresh(250L);
        owner.postRefresh(1000L);
        KeyHasher.prepare(view);
        UrlResolver.attach(view);
        if (owner.pageScript.length() > 0) {
            // The window flag makes the page script run at most once per page even though
            // onPageFinished can fire repeatedly, and its errors are only logged as console
            // warnings.
            String script = "(function(){if(window.__ntvKu9PageScript)return;window.__ntvKu9PageScript=true;try{"
                    + owner.pageScript + "\n}catch(e){console.warn('Ku9 page script: '+e);}})();";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ScriptRunner.WebViewCompat.evaluate(view, script);
            else view.loadUrl("javascript:" + script);
        }
        if (!owner.isMultimediaAllowed()) owner.setMultimediaPaused(true);
        WebSourceView.releaseOverlay(owner, view, owner.loadId, "page-finished");
        synchronized (this) {
            // A successful finish of the retried URL clears the retry flags but keeps retryUrl, so
            // that URL is not retried again.
            if (WebSourceView.normalizeUrl(url).equals(retryUrl)) {
                retryStarted = false;
                retryFailed = false;
            }
        }
    }
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // While a load is deferred, a start is accepted only if its canonical URL differs from
        // previousUrl or equals lastUrl.
        if (this == owner.client && view == owner.webView && owner.active && owner.sourceIndex >= 0 && !WebSourceView.isIgnoredUrl(url) && url.equals(view.getUrl())
                && (!deferredLoad || !WebSourceView.canonicalUrl(url).equals(previousUrl) || WebSourceView.canonicalUrl(url).equals(lastUrl))) {
            deferredLoad = false;
            owner.infoPanel.clear();
            owner.currentUrl = url;
            owner.infoPanel.setPageInfo(url, null);
            // A stored favicon is shown only if it belongs to the same canonical URL; it is
            // discarded either way.
            if (favicon != null && WebSourceView.canonicalUrl(url).equals(faviconUrl)) {
                owner.infoPanel.setFavicon(url, favicon);
            }
            favicon = null;
            faviconUrl = null;
            owner.resetState();
            owner.updateHistory(url, false);
            owner.polyfillCount = 0;
            owner.scrollRetries = 0;
            owner.zoomRetries = 0;
            KeyHasher.prepare(view);
            UrlResolver.attach(view);
            owner.resetSession();
            if (!owner.isMultimediaAllowed()) owner.setMultimediaPaused(true);
            owner.applyViewport();
            owner.updateLayout(owner.getWidth(), owner.getHeight());
            if (owner.scrollHelper != null && !owner.scrollHelper.busy) owner.scrollHelper.start();
            if (owner.zoomHelper != null && !owner.zoomHelper.busy) owner.zoomHelper.start();
            // Resetting state, viewport, layout and helpers here gives each new page a fresh
            // start, including the per-page retry counters.
            view.setInitialScale(owner.initialScale());
            if (owner.listener != null) owner.listener.onWarning(owner.sourceIndex, url);
        }
    }
    @Override public void onReceivedError(WebView view, int code, String description, String url) {
        if (this != owner.client || view != owner.webView || !owner.active || owner.sourceIndex < 0 || WebSourceView.isIgnoredUrl(url)
                || !WebSourceView.isSameUrl(url, owner.currentUrl)) return;
        // Code -11 is ERROR_FAILED_SSL_HANDSHAKE; when a legacy HTTPS retry is started, the error
        // is not reported.
        if (code == -11 && retryLegacyHttps(view, url)) return;
        synchronized (this) {
            // While a retry of this URL is running and no SSL error was seen, further errors are
            // swallowed; otherwise the retry ends and the error is reported.
            if (WebSourceView.normalizeUrl(url).equals(retryUrl) && retryStarted && !retryFailed) return;
            retryStarted = false;
        }
        Log.w("WebSourceView", "Web source failed code=" + code + " url=" + url + " description=" + description);
        // Records which load failed and uses a default message when the WebView gives no
        // description.
        owner.failedLoadId = owner.loadId;
        owner.errorMessage = description == null ? "网页加载失败" : description;
        WebSourceView.publishError(owner);
        PlayerEventListener listener = owner.listener;
        if (listener != null) listener.onNotice(owner.sourceIndex, description == null ? "网页加载失败" : description);
    }
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame responses on API 23 and up are reported, with a message such as HTTP
        // 404.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this != owner.client || view != owner.webView
                || !owner.active || !request.isForMainFrame()) return;
        owner.failedLoadId = owner.loadId;
        owner.errorMessage = "HTTP " + response.getStatusCode();
        WebSourceView.publishError(owner);
        PlayerEventListener listener = owner.listener;
        if (listener != null) listener.onNotice(owner.sourceIndex, "HTTP " + response.getStatusCode());
    }
    /** The renderer is gone: the owner drops the WebView instead of the app going down with it. */
    @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
        owner.handleRenderProcessGone(view, detail != null && detail.didCrash());
        return true;
    }
    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A null SslError gives a null URL, which then never starts a retry.
        String failed = error == null ? null : error.getUrl();
        if (this == owner.client && view == owner.webView && owner.active && owner.sourceIndex >= 0
                && retryLegacyHttps(view, failed)) {
            // The handshake is cancelled because the document is reloaded through the intercepting
            // path instead.
            handler.cancel();
            return;
        }
        synchronized (this) {
            // Marks the running retry as failed so onReceivedError reports the next error for this
            // URL instead of swallowing it.
            if (WebSourceView.normalizeUrl(failed).equals(retryUrl)) retryFailed = true;
        }
        // The default WebViewClient behaviour cancels the request.
        super.onReceivedSslError(view, handler, error);
    }
}
