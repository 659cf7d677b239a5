package app.tv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The web-page channel view (R.id.web_source): hosts one SourceWebView for a {@code webview://}
 * channel, shows a loading card until the page is ready, injects the page helpers, sniffs media
 * requests and hands them to the listener, and keeps the page paused while the sniffed stream
 * plays over it. A load is identified by loadId (per channel open or reload) and loadStamp (per
 * page started in it); tasks posted for an older load or a replaced WebView do nothing.
 */
public final class WebSourceView extends FrameLayout {
    /** An http(s) address. */
    public static final Pattern URL_PATTERN = Pattern.compile("^https?://[^\\s/?#]+[^\\s]*$", Pattern.CASE_INSENSITIVE);
    /** Addresses of streams and media files that the page requests. */
    public static final Pattern MEDIA_PATTERN = Pattern.compile(
            "\\.(m3u8|mpd|flv|mp4|m4s|ts|mkv|webm|mp3|aac|m4a)(?:[?#]|$)|[?&](?:type|format|ext)=(?:m3u8|flv|mp4)(?:&|$)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Page state read back on every refresh: the first video's state and the page's size. It
     * returns the object itself, so evaluateJavascript hands back its JSON (ScriptResultCallback).
     */
    public static final String STATE_SCRIPT = "(function(){var v=document.querySelector('video');"
            + "var o={url:location.href,title:document.title||'',ready:document.readyState,"
            + "width:document.documentElement.scrollWidth,height:document.documentElement.scrollHeight};"
            + "if(v){o.hasVideo=true;o.paused=v.paused;o.ended=v.ended;o.currentTime=v.currentTime;"
            + "o.duration=isFinite(v.duration)?v.duration:-1;o.muted=v.muted;o.src=v.currentSrc||v.src||'';}"
            + "else{o.hasVideo=false;}return o;})()";
    /** Pauses every video and audio element of the page. */
    public static final String PAUSE_SCRIPT = "(function(){var m=document.querySelectorAll('video,audio');"
            + "for(var i=0;i<m.length;i++){try{m[i].pause();}catch(e){}}})()";
    /** Reads what lies under a point of the page, for the context menu. */
    public static final String HIT_SCRIPT = "(function(x,y){var e=document.elementFromPoint(x,y),o={};"
            + "var s=window.getSelection?String(window.getSelection()):'';if(s)o.selection=s;"
            + "for(var n=e;n;n=n.parentElement){if(!o.imageUrl&&n.tagName==='IMG'&&n.src)o.imageUrl=n.src;"
            + "if(!o.linkUrl&&n.tagName==='A'&&n.href)o.linkUrl=n.href;}return JSON.stringify(o);})";
    /** Resolution names and the page width, in CSS pixels, each lays the page out at. */
    public static final String[] RESOLUTIONS = {"480p", "720p", "1080p", "native"};
    public static final int[] RESOLUTION_WIDTHS = {854, 1280, 1920, 0};

    public WebView webView;
    public WebSourceClient client;
    public WebLoadingView statusView;
    public PlayerEventListener listener;
    public FrameLayout sourceRunnable;
    public final PageInfo infoPanel = new PageInfo();
    /** Redraws the fly-mouse cursor after a fly-mouse scroll (MainActivity posts it). */
    public final CursorRefreshTask cursorRefresh = new CursorRefreshTask(this);
    public ScrollHelper scrollHelper;
    public PageScript zoomHelper;
    public WebLoadState loadState;
    public DelayedCheckTask pendingCheck;

    /** A web source is open in this view (it may be hidden under the sniffed stream). */
    public boolean active;
    /** The activity is paused: timers do not reload or refresh. */
    public boolean suspended;
    public boolean destroyed;
    /** The session number given to load; listener calls carry it. -1 while no source is open. */
    public int sourceIndex = -1;
    public int loadId;
    public long loadStamp;
    public int failedLoadId = -1;
    public int releasedLoadId = -1;
    public String errorMessage;
    public String source;
    public String referer;
    public String channelName = "";
    public String groupName = "";
    public String currentUrl;
    public String pageTitle = "";
    public String pageScript = "";
    public String redirectUrl;
    public String resolverKey;
    public String resolvedValue;
    public boolean clearHistoryPending;
    public boolean canGoBack;
    public boolean pageReady;
    public boolean hideStatusPending;
    public boolean scaleUpdatePending;
    public int polyfillCount;
    public int scrollRetries;
    public int zoomRetries;
    public int scrollState;
    public int currentLeft;
    public int currentTop;
    public boolean loading;
    public long requestSerial;
    public JSONObject displayState = new JSONObject();
    /** The page video's playback from the last state read into displayState; null without a video. */
    public WebPlayback playback;
    /** The bar shows, so a fly-mouse horizontal scroll may go to one of its rows (updateScrollTarget). */
    public boolean horizontalScrollEnabled;
    /** The bar's sideways-scrolling row under the fly-mouse pointer (updateScrollTarget). */
    public final ScrollTarget scrollTarget = new ScrollTarget();
    public final ArrayList<String> history = new ArrayList<>();
    public final HashSet<String> sniffedUrls = new HashSet<>();

    // Settings from MainActivity (configure, setMinimalMode, setPageCover, setInterfaceScale).
    public String resolution = "720p";
    public boolean loadImages = true;
    public String userAgentMode = "windows";
    /** The User-Agent string last given to the page's WebView (applySettings); null before. */
    public String userAgent;
    public String browserVersion = "native";
    public float pageScale = 1.0f;
    public boolean adBlock;
    public boolean webRtc;
    public boolean userScriptEnabled;
    public String userScripts = "[]";
    public boolean minimalMode;
    public boolean pageCover;
    public float interfaceScale = 1.0f;
    public boolean scaledMode;
    public boolean mouseHoverMode;
    public boolean isGlobalUiLocked;
    public boolean contextMenuLongPressEnabled = true;
    /** The in-app browser's bar (tabs, bookmarks, page menu), built with the first WebView. */
    public ChannelListView pageList;
    /** Ad-block applies to the page on screen (the setting, the tab's and the site's exceptions). */
    public boolean adBlockActive;
    /** Opens the page in the legacy web activity (LegacyWebActivity) and talks to it. */
    public final CastLauncher launcher = new CastLauncher(this);

    /** The page close() left, its referer and session, until reset() opens it again or another loads. */
    public String closedPage, closedReferer;
    public int closedSession = -1;

    public WebSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public WebSourceView(Context context) {
        this(context, null);
    }

    // ---- settings -------------------------------------------------------------------------

    public final void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public final void setMinimalMode(boolean minimal) {
        minimalMode = minimal;
    }

    public final void setPageCover(boolean cover) {
        pageCover = cover;
    }

    /**
     * Takes the web settings from the preferences; an open page gets the new identity, images and
     * scale at once. With ad-block on, the anti-ad list is read (saved) and kept up to date.
     */
    public final void configure(String resolution, boolean loadImages, String userAgent, String browserVersion,
            float pageScale, boolean adBlock, boolean webRtc, boolean userScriptEnabled, String userScripts) {
        this.resolution = resolution == null ? "720p" : resolution;
        this.loadImages = loadImages;
        this.userAgentMode = userAgent == null ? "windows" : userAgent;
        this.browserVersion = browserVersion == null ? "native" : browserVersion;
        this.pageScale = pageScale > 0f ? pageScale : 1.0f;
        this.adBlock = adBlock;
        if (adBlock) AdBlockRules.preload(false);
        updateAdBlockState(true);
        this.webRtc = webRtc;
        this.userScriptEnabled = userScriptEnabled;
        this.userScripts = userScripts == null ? "[]" : userScripts;
        scaledMode = resolutionWidth() > 0;
        if (webView != null) {
            applySettings(webView);
            postScaleUpdate();
        }
    }

    public final void setInterfaceScale(float scale) {
        interfaceScale = scale > 0f ? scale : 1.0f;
        if (statusView != null) statusView.applyScale(interfaceScale);
    }

    public final int resolutionWidth() {
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            if (RESOLUTIONS[i].equalsIgnoreCase(resolution)) return RESOLUTION_WIDTHS[i];
        }
        return 1280;
    }

    /**
     * The WebView's initial scale in percent: the view's width laid out at the chosen page width,
     * times the page scale. 0 leaves the WebView's own default.
     */
    public final int initialScale() {
        int target = resolutionWidth();
        int width = getWidth();
        if (target <= 0 || width <= 0) return pageScale == 1.0f ? 0 : Math.round(100f * pageScale);
        return Math.max(1, Math.round(width * 100f / target * pageScale));
    }

    public final void applySettings(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(loadImages);
        settings.setBlockNetworkImage(!loadImages);
        if (Build.VERSION.SDK_INT >= 21) PlatformHelper.allowMixedContent(settings);
        String ua = "native".equals(userAgentMode) ? WebSettings.getDefaultUserAgent(getContext())
                : "ipad".equals(userAgentMode) ? ScrollHelper.ipadUserAgent(WebSettings.getDefaultUserAgent(getContext()), browserVersion)
                : ScrollHelper.userAgentFor("macos".equals(userAgentMode) ? "mac" : userAgentMode,
                        WebSettings.getDefaultUserAgent(getContext()), browserVersion);
        settings.setUserAgentString(ua);
        userAgent = ua;
    }

    // ---- the WebView -----------------------------------------------------------------------

    /**
     * Builds the page's WebView on first use. A system without a working WebView raises
     * WebViewUnavailableException.
     */
    public final WebView ensureWebView() {
        if (webView != null) return webView;
        SourceWebView view;
        try {
            view = new SourceWebView(this, getContext());
        } catch (RuntimeException e) {
            throw new WebViewUnavailableException(e);
        }
        client = new WebSourceClient(this);
        applySettings(view);
        view.setWebViewClient(client);
        view.setWebChromeClient(new WebChromeClient());
        view.setDownloadListener(new WebDownloadListener(this));
        view.setOnHoverListener(new WebHoverListener(this));
        view.setBackgroundColor(Color.BLACK);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) WebViewConfigurer.acceptThirdPartyCookies(cookies, view);
        addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = view;
        ensurePageList();
        updateAdBlockState(true);
        scrollHelper = new ScrollHelper(view);
        zoomHelper = new PageScript(view);
        loadState = new WebLoadState(this, view);
        post(new WebViewTask(this, 1));
        return view;
    }

    public final WebLoadingView ensureStatusView() {
        if (statusView == null) {
            statusView = new WebLoadingView(getContext(), new ClickHandler(this, 0));
            statusView.applyScale(interfaceScale);
            addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return statusView;
    }

    /**
     * Opens a web source for playback session {@code session}. The same page still open is only
     * shown again unless forceReload is set.
     */
    public final void load(int session, String url, String referer, String channelName, String groupName, boolean forceReload) {
        closedPage = null;
        boolean samePage = active && url != null && url.equals(source) && webView != null && !forceReload;
        sourceIndex = session;
        this.channelName = channelName == null ? "" : channelName;
        this.groupName = groupName == null ? "" : groupName;
        active = true;
        suspended = false;
        setVisibility(VISIBLE);
        if (samePage) {
            webView.setVisibility(VISIBLE);
            setMultimediaPaused(false);
            if (listener != null && releasedLoadId == loadId) listener.onError(sourceIndex, "page-shown");
            return;
        }
        source = url;
        this.referer = referer;
        openUrl(url, referer);
    }

    /**
     * Loads url in the page's WebView as a new load: the loading card shows until it is ready, and
     * the context menu of the page before closes.
     */
    public final void openUrl(String url, String referer) {
        closeContextMenu();
        WebView view = ensureWebView();
        view.setVisibility(VISIBLE);
        loadId++;
        loadStamp = SystemClock.elapsedRealtime() * 1000L + loadId;
        failedLoadId = -1;
        errorMessage = null;
        pageReady = false;
        currentUrl = url;
        client.deferredLoad = false;
        if (loadState != null) loadState.started = false;
        clearHistoryPending = true;
        showLoading(url);
        view.setInitialScale(initialScale());
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        if (referer != null && referer.length() > 0) headers.put("Referer", referer);
        view.loadUrl(url == null ? "about:blank" : url, headers);
        // The card is released at full progress, on DOM ready or after 15 seconds at the latest.
        postDelayed(new WebSourceTask(this, view, loadId, 1), 15000L);
        postDelayed(new WebSourceTask(this, view, loadId, 2), 1000L);
        scheduleCheck(view, loadId, 500L);
    }

    public final void showLoading(String url) {
        WebLoadingView card = ensureStatusView();
        hideStatusPending = false;
        card.titleView.setText("\u7f51\u9875\u52a0\u8f7d\u4e2d\u2026");
        card.subtitleView.setText(url == null ? "" : url);
        card.setVisibility(pageCover ? VISIBLE : GONE);
        card.bringToFront();
    }

    /**
     * Opens an address from the context menu or a bookmark in this view, for the current session.
     */
    public final void loadUrl(String url) {
        if (url == null || url.length() == 0) return;
        if (!active) {
            load(sourceIndex, url, null, channelName, groupName, true);
        } else {
            openUrl(url, currentUrl);
        }
    }

    public final void openUrlExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), "\u6ca1\u6709\u53ef\u4ee5\u6253\u5f00\u8be5\u94fe\u63a5\u7684\u5e94\u7528", Toast.LENGTH_SHORT).show();
        }
    }

    public final boolean isCurrentView(WebView view) {
        return view != null && view == webView && active && !destroyed;
    }

    public final boolean isCurrentLoad(WebView view, int token) {
        return isCurrentView(view) && token == loadId;
    }

    public final boolean isActive() {
        return active;
    }

    /** The page is open and shown (not hidden under the sniffed stream). */
    public final boolean isPageOpen() {
        return active && getVisibility() == VISIBLE && webView != null && webView.getVisibility() == VISIBLE;
    }

    /** The page's bar (tabs, bookmarks, search, menu) shows. */
    public final boolean isBarShowing() {
        return pageList != null && pageList.getVisibility() == VISIBLE;
    }

    public final boolean isReady() {
        return active && !destroyed && webView != null;
    }

    public final boolean isAttached(WebView view) {
        return view != null && view.getParent() == this;
    }

    public final boolean isStillValid() {
        return active && !destroyed && !suspended;
    }

    public final String currentUrl() {
        return currentUrl == null ? "" : currentUrl;
    }

    public final boolean hasCurrentUrl() {
        return currentUrl != null && currentUrl.length() > 0;
    }

    /** The page's first video plays (from the last page state read by refresh). */
    public final boolean isPlaying() {
        return displayState.optBoolean("hasVideo", false) && !displayState.optBoolean("paused", true);
    }

    public final boolean isEnded() {
        return displayState.optBoolean("hasVideo", false) && displayState.optBoolean("ended", false);
    }

    /** The page's video has no finite duration (a live stream, or not yet known): it cannot seek. */
    public final boolean isLiveSource() {
        return displayState.optBoolean("hasVideo", false) && displayState.optDouble("duration", -1d) < 0d;
    }

    /** Bytes held by the WebView's disk cache (the directories WebCacheCleaner empties). */
    public final long getCacheSize() {
        File cache = getContext().getCacheDir();
        return WebCacheCleaner.sizeOf(new File(cache, "WebView"))
                + WebCacheCleaner.sizeOf(new File(cache, "org.chromium.android_webview"));
    }

    public final String currentChannelName() {
        return channelName;
    }

    /** Identifies the page for the sniffed-stream cache: its address without the fragment. */
    public final String pageKey() {
        return canonicalUrl(currentUrl);
    }

    /** Media may play only while the page is open and shown. */
    public final boolean isMultimediaAllowed() {
        return isPageOpen() && !suspended;
    }

    /** The page's video element, as the last state read (refresh) reported it. */
    public final boolean hasVideo() {
        return displayState.optBoolean("hasVideo", false);
    }

    /** A mouse drag on the page is under way: SourceWebView sent its start and not yet its end. */
    public final boolean isTouchActive() {
        return webView instanceof SourceWebView && ((SourceWebView) webView).touchActive;
    }

    /**
     * The remote's screen brightness (percent 1..100) for the page: MainActivity's window has it
     * already; a page handed to the legacy web activity shows in that activity's window, which is
     * given it too (LegacyWebActivity action "brightness").
     */
    public final void setPlaybackBrightness(int percent) {
        if (!launcher.active || launcher.target == null) return;
        Intent intent = launcher.buildIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("action", "brightness");
        intent.putExtra("brightness", percent);
        try {
            getContext().startActivity(intent);
        } catch (RuntimeException e) {
            launcher.showError("\u65e0\u6cd5\u542f\u52a8\u7f51\u9875\u8fdb\u7a0b");
        }
    }

    /** Follows the activity: the page's WebView pauses while suspended and resumes after. */
    public final void updatePageActivity() {
        if (webView == null) return;
        if (suspended) {
            webView.onPause();
        } else if (active) {
            webView.onResume();
        }
    }

    public final void setMultimediaPaused(boolean paused) {
        if (webView == null) return;
        if (paused) {
            if (Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(PAUSE_SCRIPT, null);
            else webView.loadUrl("javascript:" + PAUSE_SCRIPT);
        } else if (!suspended) {
            webView.onResume();
        }
    }

    public final void applyViewport() {
        WebView view = webView;
        int width = resolutionWidth();
        if (view == null || width <= 0) return;
        String script = "(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');"
                + "m.name='viewport';(document.head||document.documentElement).appendChild(m);}m.content='width=" + width + "';})()";
        if (Build.VERSION.SDK_INT >= 19) view.evaluateJavascript(script, null);
        else view.loadUrl("javascript:" + script);
    }

    public final void postScaleUpdate() {
        if (scaleUpdatePending) return;
        scaleUpdatePending = true;
        post(new WebViewTask(this, 0));
    }

    /** Re-reads the page state after a layout or scale change. */
    public final void refreshContent() {
        postRefresh(0L);
    }

    public final void updateLayout(int width, int height) {
        if (webView == null || width <= 0 || height <= 0) return;
        int left = webView.getLeft();
        int top = webView.getTop();
        if (left != currentLeft || top != currentTop || scaledMode) {
            currentLeft = left;
            currentTop = top;
            new DelayedCheckTask(this, webView, client, left, top, 0).run();
        }
    }

    public final void applyPendingLayout() {
        if (webView == null) return;
        webView.setInitialScale(initialScale());
        applyViewport();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (webView != null && active) {
            updateLayout(w, h);
            postScaleUpdate();
        }
    }

    /** Gesture state is only built for unscaled pages; the mouse then hovers the page directly. */
    public final void attachGestureState(GestureState state) {
        mouseHoverMode = state != null;
    }

    // ---- page lifecycle, called by WebSourceClient ------------------------------------------

    /** A new page started: its per-page state is cleared. */
    public final void resetState() {
        pageReady = false;
        scrollState = 0;
        displayState = new JSONObject();
        playback = null;
        requestSerial++;
        loading = false;
    }

    /** The page finished: an earlier error no longer stands. */
    public final void clearState() {
        pageReady = true;
        if (failedLoadId != loadId) errorMessage = null;
    }

    /** A new page session: a new stamp and a fresh set of sniffed streams. */
    public final void resetSession() {
        loadStamp = SystemClock.elapsedRealtime() * 1000L + loadId;
        synchronized (sniffedUrls) {
            sniffedUrls.clear();
        }
        if (listener != null && sourceIndex >= 0) listener.onRequest(sourceIndex, pageKey());
    }

    public final void updateHistory(String url, boolean replace) {
        if (url == null || isIgnoredUrl(url)) return;
        if (replace && !history.isEmpty()) history.remove(history.size() - 1);
        if (history.isEmpty() || !url.equals(history.get(history.size() - 1))) history.add(url);
        while (history.size() > 50) history.remove(0);
    }

    public final void syncNavigation(WebView view) {
        canGoBack = view != null && view.canGoBack();
    }

    /** Checks the load's progress after delay; the card goes once the page is complete. */
    public final void scheduleCheck(WebView view, int token, long delay) {
        postDelayed(new WebSourceTask(this, view, token, 3), delay);
    }

    public final void postRefresh(long delay) {
        if (webView == null) return;
        postDelayed(new WebSourceTask(this, webView, loadId, 4), delay);
    }

    /** Reads the page state into displayState. */
    public final void refresh() {
        if (webView == null || Build.VERSION.SDK_INT < 19) return;
        loading = true;
        requestSerial++;
        webView.evaluateJavascript(STATE_SCRIPT, new ScriptResultCallback(this, loadStamp, requestSerial, webView));
    }

    public final void prepareForReload(WebView view) {
        pageReady = false;
        polyfillCount = 0;
        scrollRetries = 0;
        zoomRetries = 0;
        showLoading(currentUrl);
    }

    /** Reloads the open page; a forced reload opens the source address again. */
    public final void refreshPage(boolean force) {
        if (!active || webView == null) return;
        if (force) {
            openUrl(source, referer);
        } else {
            loadId++;
            postDelayed(new WebSourceTask(this, webView, loadId, 0), 0L);
        }
    }

    public final void refreshPageNow(boolean force) {
        if (!active || webView == null) return;
        if (force) {
            openUrl(source, referer);
        } else {
            loadId++;
            new WebSourceTask(this, webView, loadId, 0).run();
        }
    }

    public final void restoreUrl(String url) {
        if (url != null && url.length() > 0) openUrl(url, referer);
    }

    /**
     * Releases the loading card once per load and tells the listener the page is ready.
     */
    public static void releaseOverlay(WebSourceView view, WebView webView, int token, String reason) {
        if (!view.isCurrentLoad(webView, token) || view.releasedLoadId == token) return;
        view.releasedLoadId = token;
        Log.i("WebSourceView", "Web page ready (" + reason + ") url=" + webView.getUrl());
        view.hideStatusPending = true;
        view.post(new WebViewTask(view, 2));
        if (view.listener != null) view.listener.onError(view.sourceIndex, reason);
    }

    /** Shows the load's error on the loading card. */
    public static void publishError(WebSourceView view) {
        WebLoadingView card = view.ensureStatusView();
        card.titleView.setText(view.errorMessage == null ? "\u7f51\u9875\u52a0\u8f7d\u5931\u8d25" : view.errorMessage);
        card.subtitleView.setText(view.currentUrl == null ? "" : view.currentUrl);
        view.hideStatusPending = false;
        card.setVisibility(VISIBLE);
        card.bringToFront();
    }

    /**
     * A request made by the page: a media address is reported once per page session, with the
     * page as referer, through PageInfoTask on the UI thread.
     */
    public final void dispatchRequest(WebView view, WebSourceClient fromClient, String url, String referer) {
        if (url == null || !isStreamUrl(url)) return;
        synchronized (sniffedUrls) {
            if (!sniffedUrls.add(url)) return;
        }
        final String pageUrl = referer != null && referer.length() > 0 ? referer : currentUrl;
        post(new PageInfoTask(this, view, fromClient, sourceIndex, loadStamp, pageUrl, url));
    }

    // ---- back, hide, release ----------------------------------------------------------------

    /** Back while the page is open: closes the context menu first, then the bar's popup, then the bar. */
    public final boolean handleBack() {
        if (sourceRunnable != null) {
            closeContextMenu();
            return true;
        }
        if (isBarShowing()) {
            if (pageList.popupRoot != null) pageList.dismiss(); else pageList.hideMenu();
            return true;
        }
        return false;
    }

    /** Goes back in the page's own history; false when it has none. */
    public final boolean goBack() {
        if (webView != null && active && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Goes forward in the page's own history (remote "webForward"); false when it has none. */
    public final boolean navigateForward() {
        if (webView != null && active && webView.canGoForward()) {
            webView.goForward();
            return true;
        }
        return false;
    }

    /** Zooms the page by factor (remote pinch); WebView takes 0.01 to 100. */
    public final void zoomBy(float factor) {
        if (webView == null || Build.VERSION.SDK_INT < 21 || !(factor >= 0.01f && factor <= 100f)) return;
        webView.zoomBy(factor);
    }

    /** A remote key press: down and up sent to the page. */
    public final void sendKey(int keyCode, int metaState) {
        if (webView == null) return;
        long now = SystemClock.uptimeMillis();
        webView.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        webView.dispatchKeyEvent(new KeyEvent(now, now + 24L, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    /** Text typed on the phone, inserted at the page's focused field. */
    public final void inputText(String text) {
        if (webView == null || text == null || text.length() == 0) return;
        ScriptRunner.WebViewCompat.evaluate(webView, "(function(t){var e=document.activeElement;if(!e)return;"
                + "if(!document.execCommand('insertText',false,t)&&'value' in e){e.value+=t;"
                + "e.dispatchEvent(new Event('input',{bubbles:true}));}})(" + JSONObject.quote(text) + ")");
    }

    /**
     * Shows the page again after the sniffed stream stopped, once the video has made way for it
     * (returnToWebSource hides it first). Otherwise the web source is left (resetSession): an open
     * page closes, and a page closed for a sniffed stream is not reopened.
     */
    public final void reset() {
        View video = getContext() instanceof MainActivity ? ((MainActivity) getContext()).videoView : null;
        if (!active && closedPage != null && webView != null && video != null && video.getVisibility() != VISIBLE) {
            // The page closed for a sniffed stream opens again, for the session it belonged to.
            String page = closedPage;
            closedPage = null;
            load(closedSession, page, closedReferer, channelName, groupName, true);
            return;
        }
        if (active) close();
        closedPage = null;
    }

    /**
     * Closes the web source: the page is left on about:blank and the view hidden. The page is
     * remembered, so reset() can open it again.
     */
    public final void close() {
        closedPage = currentUrl;
        closedReferer = referer;
        closedSession = sourceIndex;
        closeContextMenu();
        active = false;
        sourceIndex = -1;
        source = null;
        currentUrl = null;
        loadId++;
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.onPause();
        }
        if (statusView != null) statusView.setVisibility(GONE);
        setVisibility(GONE);
    }

    public final void release() {
        close();
        destroyed = true;
        if (webView != null) {
            WebView old = webView;
            webView = null;
            client = null;
            removeView(old);
            old.setWebViewClient(null);
            old.destroy();
        }
    }

    /**
     * The page's renderer is gone (WebSourceClient, ViewListenerAdapter tag 5): its gesture state ends, the dead
     * WebView is dropped (the next load builds a new one) and the card shows the render-process-gone
     * page.
     */
    public final void handleRenderProcessGone(WebView view, boolean crashed) {
        GestureState state = view instanceof SourceWebView ? ((SourceWebView) view).inputState : null;
        // As ViewListenerAdapter tag 6 does for a GestureState: once, with its tasks cancelled.
        if (state != null && !state.finished) {
            state.onGone.run();
            state.complete(true);
        }
        if (view == null || view != webView) return;
        Log.w("WebSourceView", "Web renderer gone crashed=" + crashed + " url=" + currentUrl);
        webView = null;
        client = null;
        scrollHelper = null;
        zoomHelper = null;
        loadState = null;
        removeView(view);
        view.destroy();
        failedLoadId = loadId;
        errorMessage = "\u7f51\u9875\u6e32\u67d3\u8fdb\u7a0b\u5df2\u9000\u51fa";
        if (!active) return;
        publishError(this);
        if (listener != null) listener.onNotice(sourceIndex, errorMessage);
    }

    /** Frees the WebView's memory and disk caches. */
    public final void releaseCaches() {
        if (webView != null) {
            webView.clearCache(true);
            webView.freeMemory();
        }
    }

    // ---- context menu ------------------------------------------------------------------------

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density * interfaceScale);
    }

    /** Reads what lies under screen point (x, y) and opens the menu for it through callback. */
    public final void showContextMenu(float x, float y, ContextMenuCallback callback) {
        WebView view = webView;
        if (view == null || Build.VERSION.SDK_INT < 19) return;
        int[] offset = new int[2];
        view.getLocationOnScreen(offset);
        float density = getResources().getDisplayMetrics().density;
        float scale = view.getScale() > 0f ? view.getScale() : density;
        int pageX = Math.round((x - offset[0]) / scale);
        int pageY = Math.round((y - offset[1]) / scale);
        view.evaluateJavascript(HIT_SCRIPT + "(" + pageX + "," + pageY + ")",
                new WebEvaluateCallback(this, view, loadStamp, callback));
    }

    public final JSONObject fallbackResult() {
        return new JSONObject();
    }

    public final void addMenuItem(LinearLayout menu, String label, Runnable action) {
        TextView item = new TextView(getContext());
        item.setText(label);
        item.setTextColor(Color.rgb(32, 33, 36));
        item.setTextSize(2, 15f * interfaceScale);
        item.setPadding(dp(14), 0, dp(14), 0);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackgroundDrawable(ChannelListView.rowBackground());
        item.setOnClickListener(new MenuItemClick(this, action));
        menu.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }

    public final void closeContextMenu() {
        FrameLayout overlay = sourceRunnable;
        if (overlay != null) {
            sourceRunnable = null;
            removeView(overlay);
            if (webView != null) webView.requestFocus();
        }
    }

    /** Adds an image address to the ad rules; false when it is there already. */
    public final boolean addAdRule(String url) {
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("tv_player", Context.MODE_PRIVATE);
        try {
            JSONArray rules = new JSONArray(prefs.getString("web_view_ad_rules", "[]"));
            for (int i = 0; i < rules.length(); i++) {
                if (url.equals(rules.optString(i))) return false;
            }
            rules.put(url);
            prefs.edit().putString("web_view_ad_rules", rules.toString()).apply();
            return true;
        } catch (org.json.JSONException e) {
            prefs.edit().putString("web_view_ad_rules", new JSONArray().put(url).toString()).apply();
            return true;
        }
    }

    public static void copyToClipboard(WebSourceView view, String label, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        if (view.listener != null) view.listener.onMetadata(text, toast);
        Toast.makeText(view.getContext(), toast, Toast.LENGTH_SHORT).show();
    }

    // ---- touch forwarding ----------------------------------------------------------------------

    public static boolean isMouseEvent(MotionEvent event) {
        return event != null && (event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE);
    }

    /** Tells the page's touch helper about a mouse drag (start, move, end) in page coordinates. */
    public static void sendTouch(WebSourceView view, String phase, MotionEvent event) {
        WebView page = view.webView;
        if (page == null || Build.VERSION.SDK_INT < 19) return;
        float scale = page.getScale() > 0f ? page.getScale() : 1f;
        String script = "window.dispatchEvent(new CustomEvent('ntv-touch',{detail:{phase:'" + phase + "',x:"
                + Math.round(event.getX() / scale) + ",y:" + Math.round(event.getY() / scale) + "}}))";
        page.evaluateJavascript(script, null);
    }

    /**
     * A fly-mouse event at screen point (event x, y) given to the page under it, in the WebView's
     * coordinates. False (not taken) where shouldClickNatively says the app's own views get it.
     */
    public final boolean dispatchMouse(MotionEvent event) {
        WebView view = webView;
        if (view == null || shouldClickNatively(event.getX(), event.getY())) return false;
        float[] local = toLocal(view, event.getX(), event.getY());
        if (local == null) return false;
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(local[0], local[1]);
        try {
            int action = copy.getActionMasked();
            return action <= MotionEvent.ACTION_CANCEL ? view.dispatchTouchEvent(copy) : view.dispatchGenericMotionEvent(copy);
        } finally {
            copy.recycle();
        }
    }

    /**
     * A fly-mouse hover (move or exit) in root's coordinates handed to the page's WebView; a point
     * off the page becomes (-1, -1), so the page sees the pointer leave.
     */
    public final void dispatchToView(View root, MotionEvent event) {
        WebView view = webView;
        if (view == null) return;
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        float[] local = toLocal(view, event.getX() + rootAt[0], event.getY() + rootAt[1]);
        updateScrollTarget(event.getX() + rootAt[0], event.getY() + rootAt[1]);
        MotionEvent copy = MotionEvent.obtain(event);
        if (local == null) copy.setLocation(-1f, -1f);
        else copy.setLocation(local[0], local[1]);
        try {
            view.dispatchGenericMotionEvent(copy);
        } finally {
            copy.recycle();
        }
    }

    /**
     * Follows the fly-mouse hover at screen point (x, y): while the bar shows, its sideways-scrolling
     * row (bookmarks, channel folders) under the point becomes the scroll target.
     */
    public final void updateScrollTarget(float x, float y) {
        ChannelListView bar = pageList;
        horizontalScrollEnabled = bar != null && bar.getVisibility() == VISIBLE;
        View row = null;
        if (horizontalScrollEnabled) {
            if (bar.bookmarkScroll.getVisibility() == VISIBLE && toLocal(bar.bookmarkScroll, x, y) != null) {
                row = bar.bookmarkScroll;
            } else if (bar.folderScroll.getVisibility() == VISIBLE && toLocal(bar.folderScroll, x, y) != null) {
                row = bar.folderScroll;
            }
        }
        scrollTarget.view = row;
        scrollTarget.active = row != null;
    }

    // ---- fly-mouse clicks and media control ------------------------------------------------------

    /** Screen point (x, y) in the view's own coordinates, or null when the view is not on screen. */
    public final float[] toLocal(View child, float x, float y) {
        int[] offset = new int[2];
        child.getLocationOnScreen(offset);
        float localX = x - offset[0];
        float localY = y - offset[1];
        if (localX < 0f || localY < 0f || localX >= child.getWidth() || localY >= child.getHeight()) return null;
        return new float[]{localX, localY};
    }

    /**
     * True when a fly-mouse click at screen point (x, y) belongs to the app's own views (the bar,
     * a popup, the context menu, the loading card) or when no page is open under it: the activity
     * then clicks natively. False: the click goes to the page (clickAt).
     */
    public final boolean shouldClickNatively(float x, float y) {
        if (!isPageOpen() || toLocal(webView, x, y) == null) return true;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == webView) break;
            if (child.getVisibility() == VISIBLE && toLocal(child, x, y) != null) return true;
        }
        return false;
    }

    /** A tap on the page at screen point (x, y): touch down and up sent to the WebView. */
    public final void clickAt(float x, float y) {
        WebView view = webView;
        if (view == null) return;
        float[] local = toLocal(view, x, y);
        if (local == null) return;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, local[0], local[1], 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(now, now + 40L, MotionEvent.ACTION_UP, local[0], local[1], 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.dispatchTouchEvent(up);
        up.recycle();
        view.requestFocus();
    }

    /**
     * A right click at screen point (x, y). While the app's context menu is on (and the UI not
     * locked) the page does not get it and false is returned, so the app's menu opens; otherwise a
     * mouse secondary-button press and release go to the page under the point.
     */
    public final boolean dispatchRightClick(float x, float y) {
        WebView view = webView;
        if (!isPageOpen() || view == null) return false;
        float[] local = toLocal(view, x, y);
        if (local == null || (contextMenuLongPressEnabled && !isGlobalUiLocked)) return false;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = local[0];
        coords[0].y = local[1];
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0,
                MotionEvent.BUTTON_SECONDARY, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 40L, MotionEvent.ACTION_UP, 1, properties, coords, 0,
                0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        boolean handled = view.dispatchTouchEvent(down);
        handled |= view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return handled;
    }

    /**
     * A media control from the phone for the page's media: play, pause, toggle, stop, mute or
     * unmute on the element whose source is token (the first video or audio element when none
     * matches). callback gets the page's JSON answer {ok, message}.
     */
    public final void sendMediaControl(String action, String pageKey, String token, ValueCallback<String> callback) {
        WebView view = webView;
        if (view == null || !active || Build.VERSION.SDK_INT < 19) {
            callback.onReceiveValue("{\"ok\":false,\"message\":\"\u7f51\u9875\u5df2\u5173\u95ed\"}");
            return;
        }
        String script = "(function(a,t){var m=document.querySelectorAll('video,audio'),e=null;"
                + "for(var i=0;i<m.length;i++){if(t&&(m[i].currentSrc===t||m[i].src===t)){e=m[i];break;}}"
                + "if(!e)e=m.length?m[0]:null;if(!e)return{ok:false,message:'\u7f51\u9875\u6ca1\u6709\u5a92\u4f53'};"
                + "try{if(a==='play'||(a==='toggle'&&e.paused)){var p=e.play();if(p&&p.catch)p.catch(function(){});}"
                + "else if(a==='pause'||a==='toggle')e.pause();"
                + "else if(a==='stop'){e.pause();try{e.currentTime=0;}catch(x){}}"
                + "else if(a==='mute')e.muted=true;else if(a==='unmute')e.muted=false;"
                + "else return{ok:false,message:'\u7f51\u9875\u4e0d\u652f\u6301\u8be5\u64cd\u4f5c: '+a};"
                + "return{ok:true,playing:!e.paused};}catch(x){return{ok:false,message:String(x&&x.message||x)};}})("
                + JSONObject.quote(action == null ? "" : action) + "," + JSONObject.quote(token == null ? "" : token) + ")";
        view.evaluateJavascript(script, callback);
        postRefresh(300L);
    }

    // ---- the browser bar ------------------------------------------------------------------------

    /** Builds the browser bar over the top of the page on first use; it stays hidden until shown. */
    public final ChannelListView ensurePageList() {
        if (pageList == null) {
            pageList = new ChannelListView(getContext(), new MediaFormatWrapper(this));
            pageList.setVisibility(GONE);
            addView(pageList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return pageList;
    }

    /** Reloads the page on screen in place. */
    public static void reload(WebSourceView view) {
        view.refreshPage(false);
    }

    public static void reloadCurrentPage(WebSourceView view) {
        view.refreshPage(false);
    }

    /** Before a setting that needs a reload: the page stops, and with showCard the loading card covers it. */
    public final void prepareReload(boolean showCard) {
        if (webView == null) return;
        webView.stopLoading();
        if (showCard) prepareForReload(webView);
    }

    /** Writes the bar's page settings (images, ad-block, WebRTC) to the settings and tells the activity (onFlags). */
    public static void saveSettings(WebSourceView view) {
        view.getContext().getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                .putBoolean("web_view_load_images", view.loadImages)
                .putBoolean("web_view_ad_block", view.adBlock)
                .putBoolean("web_view_webrtc_enabled", view.webRtc)
                .apply();
        if (view.listener != null) view.listener.onFlags(view.loadImages, view.adBlock, view.webRtc);
    }

    /** Re-applies request filtering (ad-block) after its settings changed. */
    public final void updateFilters() {
        updateAdBlockState(true);
        refreshAdBlockIndicator();
    }

    /**
     * Whether ad-block applies to the page on screen: the setting is on and neither the tab nor its
     * site is excepted. With apply, the page's client filters requests accordingly.
     */
    public final void updateAdBlockState(boolean apply) {
        boolean on = adBlock;
        if (on && pageList != null) {
            WebPageState page = pageList.currentPage;
            if (page != null && page.adBlockDisabled) on = false;
            String host = ChannelListView.extractHost(page != null && page.url != null ? page.url : currentUrl());
            if (host != null && pageList.adBlockDisabledDomains.contains(host)) on = false;
        }
        adBlockActive = on;
        if (apply && client != null) client.interceptPending = on;
    }

    /** The bar's rows that show the ad-block state are redrawn. */
    public final void refreshAdBlockIndicator() {
        if (pageList == null) return;
        pageList.adBlockEnabled = adBlock;
        pageList.rebuildList();
    }

    /** A tab's ad-block exception changed: applied to the page on screen and reloaded. */
    public final void applyAdBlock() {
        updateAdBlockState(true);
        refreshAdBlockIndicator();
        reload(this);
    }

    /** The bar showed or hid a row: the page is laid out below the bar while it shows. */
    public final void refreshLayout() {
        if (webView == null) return;
        int top = 0;
        if (isBarShowing()) {
            pageList.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getWidth()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            top = pageList.getMeasuredHeight();
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (params.topMargin != top) {
            params.topMargin = top;
            webView.setLayoutParams(params);
        }
        postScaleUpdate();
    }

    /** The bar hides and the page takes the whole view. */
    public static void enterFullscreen(WebSourceView view) {
        if (view.pageList != null) view.pageList.hideMenu();
        view.refreshLayout();
    }

    /** Opens a bookmark from a folder popup (url, else fallbackUrl), in the open tab when inPlace. */
    public final void openSource(String title, String url, String fallbackUrl, boolean inPlace) {
        String address = isWebUrl(url) ? url : fallbackUrl;
        if (address == null || address.length() == 0) return;
        if (pageList == null) {
            loadUrl(address);
            return;
        }
        pageList.openBookmark(new WebBookmark(title, address, false), inPlace);
    }

    // ---- addresses -----------------------------------------------------------------------------

    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /** The address without its fragment, for comparing pages. */
    public static String canonicalUrl(String url) {
        String value = normalizeUrl(url);
        int hash = value.indexOf('#');
        return hash >= 0 ? value.substring(0, hash) : value;
    }

    public static boolean isSameUrl(String a, String b) {
        return a != null && b != null && canonicalUrl(a).equals(canonicalUrl(b));
    }

    /** about:, data:, javascript: and blob: addresses are no pages of their own. */
    public static boolean isIgnoredUrl(String url) {
        if (url == null) return true;
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("javascript:")
                || lower.startsWith("blob:");
    }

    public static boolean isWebUrl(String url) {
        return url != null && URL_PATTERN.matcher(url.trim()).matches();
    }

    public static boolean isUsableUrl(String url) {
        return isWebUrl(url);
    }

    /** Loopback and private-network addresses. */
    public static boolean isLocalUrl(String url) {
        if (!isWebUrl(url)) return false;
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("localhost") || host.startsWith("127.") || host.startsWith("10.") || host.startsWith("192.168.")
                || host.endsWith(".local") || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
    }

    /** A user script to install: an http(s) address of a .user.js file. */
    public static boolean isUserScriptUrl(String url) {
        if (!isWebUrl(url)) return false;
        String path = Uri.parse(url.trim()).getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".user.js");
    }

    /** An address the page requests that is a stream or a media file. */
    public static boolean isStreamUrl(String url) {
        return isWebUrl(url) && MEDIA_PATTERN.matcher(url).find();
    }

    // ---- nested helpers -------------------------------------------------------------------------

    /** What the web menu shows about the open page. */
    public static final class PageInfo {
        public String url = "";
        public String title = "";
        public Bitmap favicon;

        public final void setPageInfo(String url, String title) {
            this.url = url == null ? "" : url;
            if (title != null) this.title = title;
        }

        public final void setFavicon(String url, Bitmap icon) {
            if (isSameUrl(url, this.url)) favicon = icon;
        }

        public final void clear() {
            url = "";
            title = "";
            favicon = null;
        }
    }

    /**
     * Fits the page to the view: with a page scale other than 1 the page is zoomed by CSS; busy
     * until the page answered.
     */
    public final class PageScript implements android.webkit.ValueCallback<String> {
        public final WebView view;
        public boolean busy;

        public PageScript(WebView view) {
            this.view = view;
        }

        public final void start() {
            if (busy || pageScale == 1.0f || scaledMode || Build.VERSION.SDK_INT < 19) return;
            busy = true;
            view.evaluateJavascript("(function(){if(document.body)document.body.style.zoom='" + pageScale + "';})()", this);
        }

        @Override
        public final void onReceiveValue(String value) {
            busy = false;
        }
    }

    /** A context-menu entry: closes the menu, then runs its action. */
    public static final class MenuItemClick implements View.OnClickListener {
        public final WebSourceView owner;
        public final Runnable action;

        public MenuItemClick(WebSourceView owner, Runnable action) {
            this.owner = owner;
            this.action = action;
        }

        @Override
        public final void onClick(View v) {
            owner.closeContextMenu();
            action.run();
        }
    }
}
