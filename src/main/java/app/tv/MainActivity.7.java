package app.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import channel.OnKeyListener;
import channel.OnPlaybackListener;
import compat.CutoutCompat;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {
    public View overlayView;
    public Ku9ScriptLoader ku9ScriptLoader;
    public volatile String resolvedPlayUrl;
    public View overlayView2;
    public JarChannelLoader jarChannelLoader;
    public long resolveStartMs;
    public WebPageResolver webPageResolver;
    public PlaybackSession playbackSession;
    public SourcePanel sourcePanel;
    public LoadingSpinnerView channelProgress;
    public DirectVideoView videoView;
    public boolean menuShown;
    public long lastInteractionMs;
    public TextView statusText;
    public WebSourceView webSourceView;
    public boolean mutedByUser;
    public long lastSeekMs;
    public volatile String requestReferer;
    public TextView channelNumberText;
    public FlyMouseCursorView cursorView;
    public Thread remoteResolveThread;
    public volatile LinkedHashSet knownHardwareDecoders;
    public boolean pointerDown;
    public Thread liveResolveThread;
    public volatile String surfaceMode;
    public volatile boolean playerReleased;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String audioTrackMode;
    public volatile float playbackSpeed;
    public volatile String videoScaleMode;
    public int retryCount;
    public JSONArray sniffedMediaJson;
    public long bufferingStartMs;
    public long lastKeyTime;
    public boolean hasPlayedOnce;
    public boolean pipMode;
    public ChannelInfo2 currentChannel;
    public volatile boolean stopRequested;
    public boolean pausedByBackground;
    public volatile int playGeneration;
    public ListView channelList;
    public ListView channelList2;
    public boolean screensaverAllowed;
    public ListView epgList;
    public long lastSwitchTime;
    public volatile String currentStreamUrl;
    public boolean screensaverPending;
    public int channelIndex2;
    public boolean epgEnabled;
    public int backupIndex;
    public boolean autoPlay;
    public FrameLayout customViewContainer;
    public boolean overlayAnimating;
    public int channelStepDirection;
    public AudioArtworkView audioArtwork;
    public String lastPlayedUrl;
    public int lastErrorCode;
    public volatile boolean webViewLoadImages;
    public boolean fullscreen;
    public ChannelListAdapter categoryAdapter;
    public volatile boolean autoUpdateChannelList;
    public ChannelListAdapter channelAdapter;
    public boolean audioOnly;
    public long lastFrameTime;
    public InputRouter inputRouter;
    public volatile boolean autoSwitchSource;
    public boolean resumeOnSurface;
    public boolean hasHeaders;
    public UpdateChecker updateChecker;
    public int bufferedPercent;
    public boolean menuLocked;
    public int volumeLevel;
    public String lastManifestKey;
    public View settingsView;
    public volatile String pendingLoadingText;
    public View channelPanelView;
    public int sessionCount;
    public boolean screensaverBlocked;
    public TextView currentTitle;
    public volatile boolean hdrPassthrough;
    public boolean layoutSwitching;
    public long firstBackPressTime;
    public volatile boolean dolbyVisionActive;
    public boolean paused;
    public FavoritesStore favoritesStore;
    public boolean fromAutoStart;
    public ProgramGuide programGuide;
    public volatile int autoSwitchSourceSeconds;
    public IjkMediaPlayer ijkPlayer;
    public volatile boolean dolbyAudioActive;
    public ChannelInfo2 previousChannel;
    public String cacheKey;
    public volatile long lastProgressMs;
    public PlaybackOverlayView adBlockTask;
    public YspResolver yspResolver;
    public boolean overlayPinned;
    public boolean lockedForLayout;
    public boolean inCall;
    public View rootView;
    public boolean layoutChanging;
    public int selectedIndexValue = -1;
    public final PendingAction pendingAction = new PendingAction();
    public final ListViewSelectionScroller listState = new ListViewSelectionScroller();
    public final ListViewSelectionScroller groupSelection = new ListViewSelectionScroller();
    public final ListViewSelectionScroller channelListTracker = new ListViewSelectionScroller();
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final UiAction hideInfoRunnable = new UiAction(this, 11);
    public final UiAction menuAutoHideRunnable = new UiAction(this, 12);
    public final UiAction hideMenuRunnable = new UiAction(this, 13);
    public final UiAction clockTickRunnable = new UiAction(this, 17);
    public final SimpleDateFormat timeFormat;
    public final StatusReporter statusReporter;
    public volatile boolean surfaceReady;
    public final Object playerLock;
    public final KeyDispatcher keyDispatcher;
    public final UiAction retryRunnable;
    public final LruCache urlCache;
    public int lastDecoderMode;
    public int fallbackGeneration;
    public String currentGroupName;
    public String currentUserAgent;
    public int sniffSession;
    public int webSniffSession;
    public String currentReferer;
    public final LinkedHashMap sniffedMedia;
    public String currentPageKey;
    public int sniffRetryCount;
    public int decodeFailures;
    public final long[] frameTimestamps;
    public long durationMs;
    public float videoAspect;
    public final LinkedHashMap headerOverrides;
    public CountDownLatch resolveLatch;
    public volatile String lastErrorMessage;
    public volatile String remoteHost;
    public volatile String subtitleUrl;
    public volatile long lastBufferUpdateMs;
    public String lastSearchText;
    public final UiAction hideControlsRunnable;

    /**
     * Routes a channel URL to the right resolver: JAR loader, remote device, web page, embedded
     * id, script, WebView sniffing, or the background live-URL resolver. Each branch hands off
     * playback and returns.
     */
    public final void playChannel(ChannelInfo2 channel, int session) {
        // Any earlier resolve is interrupted first, before anything else runs. This stops an
        // outdated result from starting playback over the new channel.
        Thread previous = liveResolveThread;
        String webUrl = null;
        liveResolveThread = null;
        if (previous != null) {
            previous.interrupt();
        }
        boolean custom;
        // Only source type 3 plays the channel's backup at backupIndex. Every other type uses
        // channel.url.
        if (getPlayerState() == 3) {
            custom = true;
        } else {
            custom = false;
        }
        String url;
        if (custom) {
            url = channel.backupUrl(backupIndex);
            try {
                // If alias resolution throws, the unresolved backup URL is used as is.
                url = UrlUtils.resolveAlias(url);
            } catch (Exception ignored) {
            }
        } else {
            url = channel.url;
        }
        if (url == null) {
            hideLoading();
            releasePlayer();
            showChannelStatus(channel.name, "\u6ca1\u6709\u53ef\u7528\u7684\u5907\u7528\u6e90");
            return;
        }
        if (JarSource.isJarUrl(url)) {
            resolveStartMs = 0L;
            Ku9ScriptLoader scriptLoader = ku9ScriptLoader;
            if (scriptLoader != null) {
                scriptLoader.cancel();
            }
            WebPageResolver pageResolver = webPageResolver;
            if (pageResolver != null) {
                pageResolver.cancel();
            }
            setLoadingText("\u6b63\u5728\u52a0\u8f7d JAR \u9891\u9053");
            JarChannelLoader loader = jarChannelLoader;
            JarChannelCallback callback = new JarChannelCallback(this, session, channel);
            // generation is read after cancel(), so the queued task carries the value current at
            // submission. The player is released right away, and the JAR callback takes over from
            // here.
            loader.cancel();
            loader.callback = callback;
            int generation = loader.generation;
            JarLoadTask task = new JarLoadTask(loader, url, generation, callback, 2);
            loader.executor.execute(task);
            releasePlayer();
            hideLoading();
            return;
        }
        if (RemoteChannelSource.isRemoteUrl(url)) {
            setLoadingText("\u6b63\u5728\u8bf7\u6c42\u624b\u673a\u89e3\u6790\u9891\u9053");
            showChannelStatus(channel.name, decorateStatus("\u6b63\u5728\u8fde\u63a5\u624b\u673a"));
            Thread remoteThread = remoteResolveThread;
            remoteResolveThread = null;
            // Only one remote resolve runs at a time. The previous thread is detached and
            // interrupted before the new one starts.
            if (remoteThread != null) {
                remoteThread.interrupt();
            }
            (remoteResolveThread = new Thread(new RemoteResolveTask(this, url, session, channel, 1),
                    "remote-channel-resolve")).start();
            return;
        }
        // A script load in progress is kept only when the new URL is itself a script.
        if (!Ku9ScriptLoader.isScript(url)) {
            Ku9ScriptLoader scriptLoader = ku9ScriptLoader;
            if (scriptLoader != null) {
                scriptLoader.cancel();
            }
        }
        Uri uri = parseUri(url);
        String pageUrl;
        if (uri != null && uri.getHost() != null) {
            pageUrl = uri.toString();
        } else {
            pageUrl = null;
        }
        // webUrl is set only when the URI has a host and UrlUtils.isWebUrl accepts it. Otherwise
        // it stays null and any page resolve is cancelled.
        if (pageUrl == null || UrlUtils.isWebUrl(pageUrl)) {
            webUrl = pageUrl;
        }
        if (webUrl == null) {
            WebPageResolver pageResolver = webPageResolver;
            if (pageResolver != null) {
                pageResolver.cancel();
            }
        }
        // For web-page sources the order is: real web URL first, then an embedded id, then a known
        // live channel, and the generic WebView last.
        if (isWebPageSource(url)) {
            if (webUrl != null) {
                playWebPage(channel, webUrl, session);
                return;
            }
            String yspId = extractYspId(url);
            if (yspId != null) {
                ChannelInfo2 embedded = ChannelGuide.findById(ChannelGuide.embeddedChannels, yspId);
                if (embedded == null) {
                    embedded = ChannelGuide.findById(ChannelGuide.extraChannels, yspId);
                }
                ChannelInfo2 target = embedded == null
                        ? new ChannelInfo2(channel.id, channel.name, "embedded_ysp_".concat(yspId), (String) null, yspId,
                        (String) null, channel.streamParam, (String) null) : embedded;
                setLoadingText("\u6b63\u5728\u89e3\u6790\u7f51\u9875\u76f4\u64ad\u5730\u5740");
                resolveYspChannel(target, channel, session);
                return;
            }
            ChannelInfo2 cctvChannel = findCctvChannel(url);
            if (cctvChannel != null) {
                playWebPage(channel, com.tencent.bugly.crashreport.a_2.e(new StringBuilder("https://tv.cctv.com/live/"),
                        cctvChannel.liveId, "/"), session);
                return;
            }
            playInWebView(channel, url, session, "", false);
            return;
        }
        if (Ku9ScriptLoader.isScript(url)) {
            setLoadingText("\u6b63\u5728\u6267\u884c\u91779\u6e90\u811a\u672c");
            showChannelStatus(channel.name, decorateStatus("\u6b63\u5728\u89e3\u6790\u91779\u6e90"));
            Ku9ScriptLoader scriptLoader = ku9ScriptLoader;
            String name = channel.name;
            PendingAction callback = new PendingAction(this, channel);
            scriptLoader.cancel();
            int generation = scriptLoader.generation;
            new Thread(new Ku9ScriptTask(scriptLoader, url, session, generation, name, callback), "ku9-script-load").start();
            return;
        }
        if (!custom) {
            playWebPage(channel, com.tencent.bugly.crashreport.a_2.e(new StringBuilder("https://tv.cctv.com/live/"),
                    channel.liveId, "/"), session);
            return;
        }
        setLoadingText(custom ? decorateStatus("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u83b7\u53d6\u9ad8\u6e05\u7ebf\u8def");
        showChannelStatus(channel.name, custom ? decorateStatus("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u89e3\u6790\u5907\u7528\u6e90");
        // Sniffing happens only when sniffSession differs from this session. Otherwise the URL
        // goes on to the resolve thread.
        if (custom && SniffSource.matches(url) && this.sniffSession != session) {
            sniffInWebView(channel, url, false);
            return;
        }
        if (custom && isWebPlayerUrl(url) && this.webSniffSession != session) {
            sniffInWebView(channel, url, true);
            return;
        }
        (liveResolveThread = new Thread(new LiveUrlResolveTask(this, url, custom, session, channel), "live-url-resolve")).start();
    }

    public final void showScriptInstallError(int dialogId, String message) {
        LinearLayout layout = createDialogLayout();
        layout.addView(createText("\u65e0\u6cd5\u5b89\u88c5\u811a\u672c", 24, Color.rgb(28, 31, 36), true));
        TextView messageView = createText(message, 16, Color.rgb(176, 43, 43), false);
        messageView.setPadding(0, dp(12), 0, dp(8));
        // The message text is selectable so it can be copied.
        messageView.setTextIsSelectable(true);
        layout.addView(messageView);
        Button closeButton = createButton("\u5173\u95ed");
        closeButton.setOnClickListener(new DialogButtonListener(this, dialogId, 1));
        layout.addView(buttonRow(closeButton, null));
        showDialog(layout);
        // Focus is requested after showDialog so the close button is reachable by D-pad.
        closeButton.requestFocus();
    }

    /**
     * In a window, the cutout mode stays default and the status bar is shown with a stable layout.
     * Fullscreen hides the bars and extends into the cutout.
     */
    public final void applyWindowFlags() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Cutout mode 3 (always) needs API 30. On 28 and 29, mode 1 (short edges) is used.
            CutoutCompat.setCutoutMode(attributes, DisplayModes.isWindowed(this) ? 0 : sdk >= 30 ? 3 : 1);
            getWindow().setAttributes(attributes);
        }
        if (DisplayModes.isWindowed(this)) {
            getWindow().clearFlags(1024);
            getWindow().addFlags(2048);
            getWindow().getDecorView().setSystemUiVisibility(256);
            return;
        }
        getWindow().clearFlags(2048);
        getWindow().addFlags(1024);
        int visibility;
        if (sdk >= 16) {
            // The value combines layout-stable, layout-hide-navigation and layout-fullscreen with
            // hide-navigation and fullscreen. Below API 16 only the last two exist, hence 6.
            visibility = 1798;
        } else {
            visibility = 6;
        }
        // immersive sticky where available
        int flags = sdk >= 19 ? visibility | 0x1000 : visibility;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * An empty group reports the group's own sourceType. Unlike getCurrentChannel, the clamped
     * index is not stored back.
     */
    public final int getPlayerState() {
        ChannelCategory group = getCurrentGroup();
        ChannelInfo2[] channels = group.channels;
        if (channels.length == 0) {
            return group.sourceType;
        }
        return resolveSourceType(group, channels[ChannelGuide.clampIndex(channels, channelIndex2)]);
    }

    public final void handleScroll(int dx, int dy) {
        View menu = overlayView2;
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            ListView target;
            if (isListFocused(epgList)) {
                target = epgList;
            } else if (isListFocused(channelList)) {
                target = channelList;
            } else if (isListFocused(channelList2)) {
                target = channelList2;
            } else {
                target = null;
            }
            // While the menu is open, only vertical scroll moves the focused list. The EPG list is
            // checked first, then channelList, then channelList2. With no focused list or dy of 0,
            // nothing happens.
            if (target != null && dy != 0) {
                // The pending auto-hide is removed while scrolling, and cancelAutoHide runs
                // afterwards.
                overlayView2.removeCallbacks(menuAutoHideRunnable);
                if (Build.VERSION.SDK_INT >= 19) {
                    target.scrollListBy(dy);
                } else {
                    target.smoothScrollBy(dy, 0);
                }
                cancelAutoHide();
                return;
            }
        } else {
            WebSourceView web = webSourceView;
            if (web != null && web.isCursorMode()) {
                if (dx != 0 && cursorView != null) {
                    View root = this.rootView;
                    if (root != null) {
                        int[] location = new int[2];
                        root.getLocationOnScreen(location);
                        float left = location[0];
                        FlyMouseCursorView cursor = cursorView;
                        cursor.ensurePosition();
                        // The cursor position is offset by the root view's screen location so it
                        // can be compared with the element's global visible rect.
                        float cursorX = left + cursor.cursorX;
                        float top = location[1];
                        FlyMouseCursorView cursorAgain = cursorView;
                        cursorAgain.ensurePosition();
                        float cursorY = top + cursorAgain.cursorY;
                        WebSourceView sourceView = webSourceView;
                        if (sourceView.horizontalScrollEnabled) {
                            ScrollTarget scrollTarget = sourceView.scrollTarget;
                            if (scrollTarget.active) {
                                View scrollView = scrollTarget.view;
                                if (scrollView.getVisibility() == View.VISIBLE && dx != 0) {
                                    Rect rect = new Rect();
                                    // scroll the element under the cursor horizontally
                                    if (scrollView.getGlobalVisibleRect(rect)
                                            && rect.contains(Math.round(cursorX), Math.round(cursorY))) {
                                        scrollView.scrollBy(dx, 0);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // 8 is MotionEvent.ACTION_SCROLL; otherwise the scroll goes to the page as a
                // generic motion event.
                sendScrollEvent(8, SystemClock.uptimeMillis(), dx, dy);
                WebSourceView sourceView = webSourceView;
                // The cursor is redrawn now and again after 120 ms, unless a touch is pending.
                // Removing the callback first keeps the posts from stacking up.
                if (sourceView.pendingTouch == null) {
                    CursorRefreshTask refresh = sourceView.cursorRefresh;
                    sourceView.removeCallbacks(refresh);
                    sourceView.post(refresh);
                    sourceView.postDelayed(refresh, 120L);
                }
            }
        }
    }

    /**
     * Without a videoId, the original channel goes back through playChannel.
     */
    public final void resolveYspChannel(ChannelInfo2 target, ChannelInfo2 channel, int session) {
        if (target.videoId == null) {
            playChannel(channel, session);
            return;
        }
        setLoadingText("\u6b63\u5728\u83b7\u53d6\u592e\u89c6\u9891\u7ebf\u8def");
        showChannelStatus(channel.name, "\u6b63\u5728\u89e3\u6790\u592e\u89c6\u9891\u6e90");
        YspResolver resolver = this.yspResolver;
        String requestKey = UrlUtils.buildRequestKey("yangshipin.cn", getClientId(), target.streamParam);
        YspResultCallback callback = new YspResultCallback(this, target, channel, session);
        YspResolveTask task = new YspResolveTask(resolver, target, callback, session, requestKey);
        // The resolve task runs on the UI thread of the resolver's activity.
        resolver.activity.runOnUiThread(task);
    }

    public final void showScreensaver() {
        // The screensaver shows only with no menu, settings, panel, pending action or custom view,
        // and with a positive delay. While screensaverBlocked, it also needs screensaverAllowed.
        if (overlayView2.getVisibility() != View.VISIBLE && settingsView.getVisibility() != View.VISIBLE
                && channelPanelView.getVisibility() != View.VISIBLE && !pendingAction.isActive()
                && customViewContainer == null && getScreensaverDelay() > 0L && (!screensaverBlocked || screensaverAllowed)) {
            overlayView.removeCallbacks(hideInfoRunnable);
            overlayView.setVisibility(View.GONE);
            // The overlay is created once, filling the root. Later calls reuse it.
            if (this.adBlockTask == null) {
                PlaybackOverlayView created = this.adBlockTask =
                        new PlaybackOverlayView(this, new ScreensaverText(this), getScreensaverStyle());
                ((FrameLayout) rootView).addView(created, new FrameLayout.LayoutParams(-1, -1));
            }
            PlaybackOverlayView overlay = this.adBlockTask;
            TextView title = overlay.titleView;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) title.getLayoutParams();
            ScreensaverText textProvider = overlay.textProvider;
            // leave room on the right when the corner logo is shown
            layoutParams.rightMargin = overlay.dp(textProvider.activity.channelLogo != null ? 132 : 32);
            title.setLayoutParams(layoutParams);
            title.setText(textProvider.currentText());
            overlay.subtitleView.setText("");
            overlay.progressView.setVisibility(View.GONE);
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            overlay.refresh();
            OverlayTick tick = overlay.tickRunnable;
            // The tick is removed before posting so repeated shows run a single update loop.
            overlay.removeCallbacks(tick);
            overlay.post(tick);
            overlay.start();
            // screensaverPending is cleared only when the screensaver actually shows.
            screensaverPending = false;
        }
    }

    public final void applyVideoSettings(DirectVideoView view) {
        view.setLegacySurfaceMode("legacy".equals(surfaceMode));
        view.setStretchVideo("stretch".equals(videoScaleMode));
        view.setFillVideo("fill".equals(videoScaleMode));
        // One mode string drives stretch, fill and ratio, so at most one applies. 16:9 gives
        // 1.7777778, 4:3 gives 1.3333334, and any other mode passes 0.
        view.setAspectRatio("16:9".equals(videoScaleMode) ? 1.7777778F : "4:3".equals(videoScaleMode) ? 1.3333334F : 0.0F);
    }

    /**
     * A pinned currentChannel always wins. Otherwise the index is clamped into the current group
     * and written back to channelIndex2.
     */
    public final ChannelInfo2 getCurrentChannel() {
        ChannelInfo2 pinned = currentChannel;
        if (pinned != null) {
            return pinned;
        }
        ChannelInfo2[] channels = getCurrentGroup().channels;
        // An empty group throws rather than returning null, so callers must not reach here with no
        // channels.
        if (channels == null || channels.length == 0) {
            throw new IllegalStateException("\u5f53\u524d\u5206\u7ec4\u6ca1\u6709\u9891\u9053");
        }
        return channels[channelIndex2 = ChannelGuide.clampIndex(channels, channelIndex2)];
    }

    public final void handlePlaybackError(String url, String message) {
        if (message != null) {
            // A reload-pattern match reloads the current channel and skips every other recovery
            // path.
            if (ErrorPatterns.RELOAD_PATTERN.matcher(message).find()) {
                reloadChannel(getCurrentChannel());
                return;
            }
        } else {
            Pattern pattern = ErrorPatterns.RELOAD_PATTERN;
        }
        if (tryHandleError(url)) {
            return;
        }
        String lowerMessage;
        if (message == null) {
            lowerMessage = "";
        } else {
            lowerMessage = message.toLowerCase(Locale.US);
        }
        boolean networkDown = isNetworkDown();
        // With the network up, a channel with several sources always switches source, whatever the
        // message says.
        if (!networkDown && getCurrentChannel().sources.length > 1) {
            switchSource(1, true, url, true);
            return;
        }
        // With the network up and a single source, a message that does not look network-related
        // still switches source. A null message counts as empty, so it also switches.
        if (!networkDown && !lowerMessage.contains("unknownhost") && !lowerMessage.contains("unable to resolve host")
                && !lowerMessage.contains("timeout") && !lowerMessage.contains("timed out")
                && !lowerMessage.contains("network is unreachable") && !lowerMessage.contains("enetunreach")
                && !lowerMessage.contains("connection refused") && !lowerMessage.contains("connection reset")
                && !lowerMessage.contains("\u7f51\u7edc") && !lowerMessage.contains("\u8d85\u65f6")
                && !lowerMessage.contains("err_name_not_resolved") && !lowerMessage.contains("err_internet_disconnected")) {
            switchSource(1, true, url, true);
            return;
        }
        // Network failures, or a message naming one, stop playback and show a network status. For
        // example, "SocketTimeoutException" matches "timeout".
        hideLoading();
        releasePlayer();
        showChannelStatus(getCurrentChannel().name, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
        Toast.makeText(this, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG)
                .show();
    }

    public final void resetPlaybackUi(boolean isInitialStart) {
        PlaybackOverlayView overlay = this.adBlockTask;
        if (overlay != null) {
            overlay.dismiss();
        }
        hideLoading();
        overlayView.removeCallbacks(hideControlsRunnable);
        pointerDown = false;
        View video = videoView;
        if (video != null) {
            video.animate().cancel();
            video.setTranslationX(0.0F);
            video.setTranslationY(0.0F);
            video.setAlpha(1.0F);
        }
        View web = webSourceView;
        if (web != null) {
            web.animate().cancel();
            web.setTranslationX(0.0F);
            web.setTranslationY(0.0F);
            web.setAlpha(1.0F);
        }
        overlayAnimating = false;
        lockedForLayout = false;
        dismissPopups();
        cancelRetry();
        int session = ++sessionCount;
        listState.reset();
        groupSelection.reset();
        channelListTracker.reset();
        epgEnabled = false;
        setEpgVisible(false);
        this.layoutChanging = isInitialStart;
        hideDetails();
        hideInfoBar();
        lastFrameTime = 0L;
        channelPanelView.removeCallbacks(hideMenuRunnable);
        channelPanelView.setVisibility(View.GONE);
        hideQuickMenu();
        applyWindowFlags();
        // The menu overlay is made visible and brought to front after the info overlay is hidden,
        // so it ends up on top.
        overlayView2.setVisibility(View.VISIBLE);
        overlayView.animate().cancel();
        overlayView.setVisibility(View.GONE);
        overlayView2.bringToFront();
        updateChannelHeader();
        updateGroupList();
        int[] playing = findPlayingPosition();
        int groupIndex = playing[0];
        if (groupIndex < 0) {
            groupIndex = ChannelGuide.defaultGroupIndex();
        }
        // A missing playing position falls back to the default group and to channel 0.
        int channelIndex = Math.max(0, playing[1]);
        selectChannel2(groupIndex);
        paused = false;
        channelList2.setItemChecked(channelIndex, true);
        channelAdapter.setCheckedPosition(channelIndex);
        // requestFocusFromTouch leaves touch mode so the checked row can hold D-pad focus.
        // requestFocus then makes sure it does.
        channelList2.requestFocusFromTouch();
        channelList2.requestFocus();
        // Adapters are attached before refreshLists so the refresh reaches both lists.
        categoryAdapter.attach(channelList);
        channelAdapter.attach(channelList2);
        refreshLists();
        // sessionCount is bumped above and passed on, so a deferred select from an older reset can
        // tell it is outdated.
        channelList2.post(new DeferredSelect(this, groupIndex, session, channelIndex));
        cancelAutoHide();
    }

    public final void reconnectPlayer(ChannelInfo2 channel, String url, boolean fromRetry) throws IOException {
        IMediaPlayer player = mediaPlayer;
        int[] selectedTracks = null;
        long duration = 0L;
        long position = 0L;
        if (player != null) {
            // Reading from a failed player can throw. The reconnect then goes ahead from position
            // 0 with no saved tracks.
            try {
                // audio, video and subtitle tracks currently selected
                selectedTracks = player instanceof IjkMediaPlayer
                        ? new int[]{((IjkMediaPlayer) player).getSelectedTrack(2),
                        ((IjkMediaPlayer) player).getSelectedTrack(1),
                        ((IjkMediaPlayer) player).getSelectedTrack(3)} : null;
                duration = player.getDuration();
                position = player.getCurrentPosition();
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to retain failed player's position", e);
            }
        }
        long resumePosition;
        if (duration > 0L) {
            // Resume point is the old position clamped to one second before the end. For example,
            // duration 60000 and position 59800 give 59000. A duration of 0 or less, as for live
            // streams, always restarts at 0.
            resumePosition = Math.min(Math.max(0L, duration - 1000L), Math.max(0L, position));
        } else {
            resumePosition = 0L;
        }
        int sdk = Build.VERSION.SDK_INT;
        boolean useSystemOutput;
        // System output is forced when the platform player is required, when passthrough is
        // active, or for an Atmos URL. The Atmos case is dropped on a retry or once
        // fallbackGeneration has caught up with playGeneration.
        if (!needsSystemPlayer(sdk, url) && !isDolbyVisionPassthrough()
                && (fromRetry || fallbackGeneration == playGeneration || !isAtmosStream(url))) {
            useSystemOutput = false;
        } else {
            useSystemOutput = true;
        }
        // IJK is used unless system output was forced. Within that, forceIjk or a fallback for
        // this generation wins over preferSystemPlayer.
        if (!useSystemOutput && (channel.forceIjk || fallbackGeneration == playGeneration || !preferSystemPlayer(sdk, url))) {
            // Saved track selections only mean something to another IjkMediaPlayer, so they are
            // dropped when the failed player was of another type.
            startIjkPlayer(channel, url, fromRetry, url != null && url.equals(lastPlayedUrl),
                    !(player instanceof IjkMediaPlayer) ? null : selectedTracks, resumePosition);
        } else {
            startSystemPlayer(channel, url, fromRetry, useSystemOutput);
        }
        if (resumePosition > 0L && mediaPlayer != null && mediaPlayer != player) {
            Log.i("MainActivity", "Resuming reconnected VOD positionMs=" + resumePosition);
        }
    }

    /**
     * Built under the sniffedMedia lock and then cached. Changes to sniffedMedia or currentPageKey
     * show only after sniffedMediaJson is set back to null.
     */
    public final JSONArray getSniffedMediaJson() throws JSONException {
        synchronized (sniffedMedia) {
            JSONArray cached = sniffedMediaJson;
            if (cached != null) {
                return cached;
            }
            JSONArray array = new JSONArray();
            for (SniffedMedia media : (Collection<SniffedMedia>) sniffedMedia.values()) {
                // Entries not yet probed are listed with probeStatus "pending". A null pageUrl is
                // written as an empty string.
                JSONObject object = (media.probe == null ? new JSONObject().put("probeStatus", "pending") : media.probe.toJson())
                        .put("url", media.url).put("pageKey", currentPageKey);
                String pageUrl = media.pageUrl;
                if (pageUrl == null) {
                    pageUrl = "";
                }
                array.put(object.put("pageUrl", pageUrl));
            }
            sniffedMediaJson = array;
            return array;
        }
    }

    /**
     * Decoder names are found once and cached in a volatile field. Two callers racing may both
     * enumerate, and the last write wins.
     */
    public final Set getAvcHardwareDecoders() {
        LinkedHashSet cached = knownHardwareDecoders;
        if (cached != null) {
            return cached;
        }
        LinkedHashSet decoders = new LinkedHashSet<>();
        // MediaCodecList is not available below API 16, so an empty set is cached there.
        if (Build.VERSION.SDK_INT < 16) {
            knownHardwareDecoders = decoders;
            return decoders;
        }
        try {
            int codecCount = MediaCodecList.getCodecCount();
            for (int index = 0; index < codecCount; index++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(index);
                if (codecInfo != null && !codecInfo.isEncoder()) {
                    String name = codecInfo.getName();
                    if (name != null && !isBlacklistedDecoder(name)) {
                        String[] supportedTypes = codecInfo.getSupportedTypes();
                        // Each decoder is added once, at the first AVC type it supports.
                        for (String type : supportedTypes) {
                            if ("video/avc".equalsIgnoreCase(type)) {
                                decoders.add(name);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("MainActivity", "Unable to enumerate AVC hardware decoders", e);
        }
        knownHardwareDecoders = decoders;
        return decoders;
    }

    /**
     * Returns a label for the decoding path. Non-IJK players report system output, with
     * passthrough and Atmos checked first.
     */
    public final String getDecoderLabel() {
        if (!(mediaPlayer instanceof IjkMediaPlayer)) {
            if (isDolbyVisionPassthrough()) {
                return "Dolby Vision \u7cfb\u7edf\u76f4\u51fa";
            }
            if (isAtmosStream(currentStreamUrl)) {
                return "Atmos \u7cfb\u7edf\u97f3\u9891\u8f93\u51fa";
            }
            return "\u7cfb\u7edf\u8f93\u51fa";
        }
        String decoderName = IjkDecoderInfo.getDecoderName((IjkMediaPlayer) mediaPlayer).toLowerCase(Locale.US);
        // Decoder names carrying either vision marker take the hardware passthrough label before
        // the hardware/software check.
        if (!decoderName.contains(".dv.decoder") && !decoderName.contains("dolby.vision")) {
            // Video decoder value 2 is IJK's MediaCodec path. Below API 17 the software label is
            // returned even for hardware decoding.
            boolean hardware = ((IjkMediaPlayer) mediaPlayer).getVideoDecoder() == 2;
            if (Build.VERSION.SDK_INT >= 17) {
                if (hardware) {
                    return NativeHdrOutput.hardwareLabel;
                }
                Context context = NativeHdrOutput.appContext;
            }
            return "\u8f6f\u89e3\u2192SDR";
        }
        return "Dolby Vision \u786c\u89e3\u76f4\u51fa";
    }
}
