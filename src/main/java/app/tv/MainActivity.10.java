package app.tv;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import app.channel.AnimationTicker;
import channel.ErrorListener;
import channel.OnTouchListener;
import xiao.bu.tv.radio.RadioUi;

public final class MainActivity extends Activity implements PlaybackHost, OnTouchListener, ErrorListener {
    public View overlayView;
    public SitePluginBridge channelPlugin;
    public volatile boolean remotePlaying;
    public boolean gestureLocked;
    public View channelPanel;
    public PageChannelView channelPage;
    public long resumePositionMs;
    public String sourceKey;
    public DirectVideoView videoView;
    public long sourceStartedAt;
    public WebSourceView webSourceView;
    public long webReturnCount;
    public long sourceRetryTime;
    public Thread remoteResolveThread;
    public Thread preloadThread;
    public float offsetX;
    public volatile boolean stopping;
    public volatile AbstractMediaPlayer mediaPlayer;
    public float offsetY;
    public volatile boolean castPaused;
    public volatile float playbackSpeed;
    public boolean releasePending;
    public long lastKeyTime;
    public volatile String lastPlayUrl;
    public int retryCount;
    public JSONArray programs;
    public Runnable pendingStart;
    public InfoPanel infoPanel;
    public long lastSeekTime;
    public boolean destroyed;
    public boolean paused;
    public ChannelInfo2 preloadChannel;
    public CrashRecoveryConnection crashRecoveryConnection;
    public boolean castActive;
    public boolean crashRecoveryBound;
    public TextView titleText;
    public boolean castReady;
    public volatile int currentSession;
    public TextView subtitleText;
    public boolean radioMode;
    public ListView groupList;
    public boolean mouseMode;
    public int errorCount;
    public ListView channelList;
    public int visibleGroup;
    public boolean firstFrameShown;
    public ListView epgList;
    public volatile String currentUrl;
    public int groupIndex;
    public boolean audioStarted;
    public int channelIndex;
    public boolean backPressed;
    public long statusId;
    public int sourceIndex;
    public AppPreferences preferences;
    public TextView clockText;
    public int bufferPercent;
    public boolean groupListMode;
    public FrameLayout dialogOverlay;
    public int videoWidth;
    public AudioArtworkView audioArtworkView;
    public int videoHeight;
    public TextView statusText;
    public EpgLoader epgLoader;
    public boolean cctvSource;
    public long firstBackTime;
    public volatile boolean castConnected;
    public boolean proxySource;
    public KeyHandler keyHandler;
    public int switchDirection;
    public boolean directHostSource;
    public ChannelListAdapter channelAdapter;
    public int focusIndex;
    public String resolvedUrl;
    public volatile String castMessage;
    public CatchupInfo catchupInfo;
    public View exitPrompt;
    public int screenWidth;
    public boolean catchupActive;
    public String failedUrl;
    public long startTime;
    public DecodeHintCache decodeHintCache;
    public int screenHeight;
    public long lastFrameTime;
    public ChannelController channelController;
    public ChannelInfo2 openedChannel;
    public String openedUrl;
    public boolean sniffing;
    public SniffState activeSniff;
    public volatile long castPosition;
    public long openedAt;
    public int sourceAttempts;
    public boolean playerPrepared;
    public boolean fullscreen;
    public volatile long castDuration;
    public View rootView;
    public AnimationTicker pendingTicker;
    public int lastKeyCode = -1;
    public final ActivityTaskRunner hideOverlayTask = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner hideExitPromptTask = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner refreshTask = new ActivityTaskRunner(this, 17);
    public float scale;
    public final SpeedMeter speedMeter;
    public String catchupTitle;
    public int controllerSession;
    public int catchupGroup;
    public int catchupChannel;
    public int preloadIndex;
    public final ActivityTaskRunner statusTask;
    public int lastGroup;
    public int lastChannel;
    public final ArtworkLoader artworkLoader;
    public int resumeSession;
    public final Object statusLock;
    public String statusType;
    public String statusValue;
    public String statusMessage;
    public int retryDelay;
    public int maxRetries;
    public int audioTrack;
    public String sniffMediaUrl;
    public String sniffPageUrl;
    public String sniffCookie;
    public String sniffReferer;
    public String sniffUserAgent;
    public int webSession;
    public String webPageUrl;
    public final LinkedHashMap sourceStats;
    public String lastGroupName;
    public int selectedTrack;
    public int bitrate;
    public int sarNum;
    public int sarDen;
    public long lastBufferTime;
    public final NetworkMonitor networkMonitor;
    public long lastProgressTime;
    public final long[] latencySamples;
    public String castDeviceId;
    public int bufferLevel;
    public int pendingSourceIndex;
    public final LinkedHashMap failedSources;
    public volatile String castState;
    public volatile String castError;
    public String lastSubtitle;
    public volatile String castHostUrl;
    public String userAgent;
    public int offsetSession;
    public int surfaceSession;
    public final EventCounter statsCounter;
    public long firstFrameTime;
    public int lastCastIndex;
    public final EventCounter switchCounter;

    public final void playChannel(int position, CatchupInfo catchupInfo, String title) {
        cancelPendingTask();
        // An existing controller is kept only for catchup playback whose controllerSession equals
        // currentSession + 1, which is the session number the local path below will allocate.
        // Every other call releases it first.
        if (channelController != null && (catchupInfo == null || controllerSession != currentSession + 1)) {
            releaseChannelController();
        }
        AnimationTicker ticker = this.pendingTicker;
        if (ticker != null) {
            this.rootView.removeCallbacks(ticker);
            this.pendingTicker = null;
        }
        DecodeHintCache hintCache = this.decodeHintCache;
        if (hintCache != null) {
            hintCache.cancel();
        }
        lastFrameTime = 0L;
        lastCastIndex = -1;
        lastSubtitle = "";
        clearPendingPreDraw();
        // elapsedRealtime is monotonic and ignores wall-clock changes. It is read once so that
        // every timestamp in this switch agrees.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // After destroy, only the cancellations above run.
        if (!destroyed) {
            firstFrameShown = false;
            audioStarted = false;
            this.catchupInfo = catchupInfo;
            catchupActive = false;
            catchupTitle = "";
            cancelPreload();
            // The field is cleared before the interrupt so it never refers to a thread that has
            // already been told to stop.
            Thread thread = preloadThread;
            preloadThread = null;
            if (thread != null) {
                thread.interrupt();
            }
            cancelTimeout();
            preloadChannel = null;
            preloadIndex = -1;
            // startService and bindService can both throw at runtime. A failure only leaves the
            // watchdog unarmed, and playback still proceeds.
            Intent intent = new Intent(this, CrashRecoveryService.class)
                    .setAction("xiao.bu.tv.action.ARM_CRASH_RECOVERY");
            try {
                startService(intent);
                // The bind is attempted only once per bound state. The same connection object is
                // reused across switches.
                if (!crashRecoveryBound) {
                    if (crashRecoveryConnection == null) {
                        crashRecoveryConnection = new CrashRecoveryConnection(this, 1);
                    }
                    crashRecoveryBound = bindService(intent, crashRecoveryConnection, 1);
                }
            } catch (RuntimeException e) {
                crashRecoveryBound = false;
                Log.w("MainActivity", "Unable to arm crash recovery watchdog", e);
            }
            // While casting, the new channel is resolved remotely instead of reopening the local player.
            if (catchupInfo == null && this.castHostUrl.length() != 0 && mediaPlayer != null && castActive && castReady
                    && castDeviceId.length() != 0 && isCastUrl(currentUrl)) {
                ChannelGroup group = getCurrentGroup();
                int index = ChannelCatalog.clampIndex(group.channels, position);
                ChannelInfo2 channel = group.channels[index];
                String sourceUrl = channel.sourceUrl(sourceIndex);
                // An invalid source URL falls through to ordinary local playback even while
                // casting.
                if (HttpHelper.isValid(sourceUrl)) {
                    Thread resolveThread = remoteResolveThread;
                    remoteResolveThread = null;
                    if (resolveThread != null) {
                        resolveThread.interrupt();
                    }
                    channelIndex = index;
                    AbstractMediaPlayer player = mediaPlayer;
                    int session = currentSession;
                    beginChannelSwitch(session, elapsedRealtime);
                    stopLoading();
                    if (channelPanel.getVisibility() == 0) {
                        selectGroup(groupIndex);
                        setListFocus(false);
                        hideOverlay();
                    }
                    // Channel info is shown before the resolver starts. The thread is stored in
                    // remoteResolveThread so that the next switch can interrupt it.
                    bindChannelInfo(group, channel);
                    (remoteResolveThread = new Thread(new RemoteResolver(this, sourceUrl, session, player, channel),
                            "remote-channel-resolve")).start();
                    return;
                }
            }
            resetChannelState();
            this.resolvedUrl = null;
            ChannelGroup group = getCurrentGroup();
            int index = ChannelCatalog.clampIndex(group.channels, position);
            channelIndex = index;
            ChannelInfo2 channel = group.channels[index];
            catchupGroup = catchupInfo == null ? -1 : groupIndex;
            catchupChannel = catchupInfo == null ? -1 : index;
            DecodeHintCache cache = this.decodeHintCache;
            if (cache != null) {
                cache.peekHint(channel.sourceUrl(sourceIndex));
            }
            // The key identifies group, channel, source slot and URL, for example "2:5:0:"
            // followed by the URL. Retry bookkeeping resets only when this key changes, so a retry
            // of the same source keeps its original start time and attempt count.
            String key = groupIndex + ":" + channelIndex + ":" + sourceIndex + ":" + channel.sourceUrl(sourceIndex);
            if (!key.equals(sourceKey)) {
                sourceKey = key;
                sourceStartedAt = elapsedRealtime;
                sourceRetryTime = 0L;
                sourceAttempts = 0;
            }
            int previousGroup = lastGroup;
            // A negative lastGroup means nothing has played yet, so no switch animation runs.
            if (previousGroup >= 0) {
                int group2 = groupIndex;
                if (previousGroup != group2 || this.lastChannel != channelIndex) {
                    // An explicit switchDirection wins. Otherwise a higher group, or a higher
                    // channel within the same group, gives 1, and anything else gives -1. For
                    // example, moving from channel 4 to channel 2 in group 1 gives -1.
                    int direction = this.switchDirection;
                    if (direction == 0) {
                        if (group2 != previousGroup ? group2 > previousGroup : channelIndex > this.lastChannel) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                    }
                    RadioUi radioUi = audioArtworkView.radioUi;
                    if (radioUi != null) {
                        radioUi.beginChannelSwitch(direction);
                    }
                    if (isRadioSource(channel, sourceIndex)) {
                        AudioArtworkView artworkView = audioArtworkView;
                        String name = channel.name;
                        String logo = channel.logo;
                        Bitmap bitmap = ArtworkLoader.cached(logo);
                        artworkView.setPlaying(false);
                        if (name == null) {
                            name = "";
                        }
                        artworkView.title = name;
                        artworkView.logoUrl = logo;
                        artworkView.pending = true;
                        artworkView.artwork = bitmap;
                        artworkView.switchCount++;
                        RadioUi pendingUi = artworkView.radioUi;
                        if (pendingUi != null) {
                            pendingUi.showPending(name, logo, bitmap);
                            artworkView.refreshRadio();
                        } else {
                            artworkView.label.setText(artworkView.title + "\n\u7f13\u51b2\u4e2d");
                            artworkView.setVisibility(0);
                        }
                        artworkView.scheduleUpdate();
                        prefetchNeighbors();
                    } else {
                        RadioUi switchUi = audioArtworkView.radioUi;
                        if (switchUi != null) {
                            switchUi.finishChannelSwitch();
                        }
                        artworkLoader.clear();
                    }
                }
            }
            // switchDirection is consumed by a single switch.
            this.switchDirection = 0;
            lastGroup = groupIndex;
            this.lastChannel = channelIndex;
            int kind = channel.kind;
            // A negative kind means the channel inherits the group's default type.
            int type = kind < 0 ? group.defaultType : kind;
            channelPlugin = null;
            try {
                if (type == 3) {
                    channelPlugin = SitePluginBridge.load(channel.sourceUrl(sourceIndex));
                }
                SitePluginBridge plugin = channelPlugin;
                if (plugin != null) {
                    // If the plugin is not loaded, the install flow is shown and this call returns
                    // without starting playback.
                    if (!CjsPlugin.isLoaded(plugin)) {
                        installPlugin(channelIndex, channel.name, (String) channelPlugin.script);
                        return;
                    }
                    CjsPlugin.rewriteUrl((String) channelPlugin.script);
                }
            } catch (Exception e) {
                stopLoading();
                clearErrorOnUi();
                showMessageOnUi(channel.name, "CJS \u9891\u9053\u914d\u7f6e\u9519\u8bef\uff1a" + e.getMessage());
                return;
            }
            // Types 0-2 always need the plugin; type 3 only when one of its sources needs resolving.
            boolean needsPlugin = type == 0 || type == 1 || type == 2;
            if (type == 3) {
                for (int i = 0; i < channel.sourceUrls.length; i++) {
                    String url = channel.sourceUrl(i);
                    if (isCctvHlsUrl(url) || extractProxyUrl(url) != null || isMediaUrl(url) || SitePluginBridge.isSupported(url)) {
                        needsPlugin = true;
                        break;
                    }
                }
            }
            // This guard and the referer check below return before currentSession is incremented,
            // so no new session is started.
            if (needsPlugin && !CjsPlugin.isEnabled()) {
                installPlugin(channelIndex, channel.name, "");
                return;
            }
            String referer = resolveReferer(channel, type);
            if (referer.length() > 0 && !CjsPlugin.isAllowed(referer)) {
                installPlugin(channelIndex, channel.name, referer);
                return;
            }
            clearSourceState();
            bindChannelInfo(group, channel);
            this.cctvSource = false;
            proxySource = false;
            directHostSource = false;
            int kind2 = channel.kind;
            if ((kind2 < 0 ? group.defaultType : kind2) == 3) {
                String url = channel.sourceUrl(sourceIndex);
                try {
                    // If the rewrite fails, the original source URL is used unchanged.
                    url = CjsPlugin.rewriteUrl(url);
                } catch (Exception ignored) {}
                if (!isMediaUrl(url)) {
                    this.cctvSource = isCctvHlsUrl(url);
                } else {
                    proxySource = extractProxyUrl(url) != null;
                    Uri uri = parseUri(url);
                    String absoluteUrl;
                    if (uri != null && uri.getHost() != null) {
                        absoluteUrl = uri.toString();
                    } else {
                        absoluteUrl = null;
                    }
                    boolean matched = findMatchingChannel(url) != null;
                    this.cctvSource = matched;
                    directHostSource = !proxySource && !matched && absoluteUrl != null && CjsPlugin.isDirectHost(absoluteUrl);
                    // These flags end up mutually exclusive. Proxy wins first, then a direct host.
                    // cctvSource stays true only when neither applies and the URL matches a
                    // channel.
                    this.cctvSource = !proxySource && !directHostSource && findMatchingChannel(url) != null;
                }
            }
            if (channelPanel.getVisibility() == 0) {
                selectGroup(groupIndex);
                setListFocus(false);
                hideOverlay();
            }
            firstFrameTime = -1L;
            failedUrl = null;
            this.openedChannel = null;
            openedUrl = null;
            openedAt = 0L;
            playerPrepared = false;
            resumeSession = -1;
            // The session number is bumped only on the local path. The cast path reuses
            // currentSession. The field is volatile because worker threads read it to check
            // whether their session is still current.
            int session = currentSession + 1;
            currentSession = session;
            PageChannelView page = channelPage;
            if (page != null) {
                page.release();
            }
            // On a retry of the same source, timing is measured from the first attempt rather than
            // from now.
            beginChannelSwitch(session, sourceRetryTime > 0L ? sourceStartedAt : elapsedRealtime);
            View surface = videoView.surface;
            // The surface is tagged with the new session only while it is visible.
            if (surface != null && surface.getVisibility() == 0) {
                surfaceSession = session;
            }
            // The offset is tagged only when the gesture lock is on and an offset is actually
            // applied.
            if (gestureLocked && (offsetY != 0.0F || offsetX != 0.0F)) {
                offsetSession = session;
            }
            errorCount = 0;
            selectedTrack = -1;
            resetPendingSelection();
            stopPlayback(true);
            pendingSourceIndex = -1;
            videoWidth = 0;
            videoHeight = 0;
            sarNum = 1;
            sarDen = 1;
            updatePlaybackStats();
            setStatusText(channel.name, type == 3 ? formatStatusText("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u51c6\u5907\u76f4\u64ad");
            if (type == 3 && channel.sourceUrls.length > 1) {
                selectSourceIndex(channel, session);
            }
            ChannelStarter starter = new ChannelStarter(this, session, channel, catchupInfo, title, type);
            // While the previous player is still releasing, the start is parked in pendingStart. A
            // later switch overwrites it, so only the newest channel starts.
            if (releasePending) {
                pendingStart = starter;
                showWaitingMessage("\u7b49\u5f85\u4e0a\u4e00\u9891\u9053\u64ad\u653e\u5668\u9000\u51fa");
            } else {
                starter.run();
            }
        }
    }

    public final LinearLayout createDialogLayout() {
        removeOverlayView();
        (dialogOverlay = new FrameLayout(this)).setBackgroundColor(-1207959552);
        dialogOverlay.setClickable(true);
        dialogOverlay.setFocusable(true);
        dialogOverlay.setContentDescription("\u7528\u6237\u811a\u672c\u5b89\u88c5\u5f39\u7a97");
        LinearLayout linearLayout = new LinearLayout(this);
        // A value of 1 is LinearLayout.VERTICAL.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(22));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.rgb(250, 251, 253));
        gradientDrawable.setCornerRadius(dpToPx(18));
        gradientDrawable.setStroke(dpToPx(1), Color.rgb(210, 214, 222));
        linearLayout.setBackgroundDrawable(gradientDrawable);
        return linearLayout;
    }

    public final String formatStatusText(String s) {
        ChannelInfo2 currentChannel = getCurrentChannel();
        String trim;
        if (s == null) {
            trim = "";
        } else {
            trim = s.trim();
        }
        String substring = trim.endsWith("\u00b7") ? trim.substring(0, trim.length() - 1).trim() : trim;
        return formatLineTitle(currentChannel == null ? null : currentChannel.name, substring);
    }

    public final boolean isTelevision() {
        // The uiMode type bits equal to 4 mean television. A leanback feature also counts as TV.
        return (getResources().getConfiguration().uiMode & 0xF) == 0x4
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    public final void updateLayoutMode() {
        if (!groupListMode && !isTelevision()) {
            WeakHashMap sessions = ManagementActivity.sessions;
            // On non-TV devices outside group-list mode, screens with a smallest width of 600dp or
            // more, or devices that are not TV devices, open management instead of the channel
            // panel.
            if (getResources().getConfiguration().smallestScreenWidthDp >= 600 || !isTvDevice()) {
                openManagement();
                return;
            }
        }
        showChannelPanel();
    }

    public final boolean returnToWebSource() {
        if (!canReturnToWeb()) {
            return false;
        }
        cancelPendingRetry();
        webReturnCount += 1L;
        // This records which playback session the web page is returned to.
        webSession = currentSession;
        webPageUrl = webSourceView.currentUrl();
        resetPendingSelection();
        // Muting before stopping keeps audio from trailing while the player is torn down.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        stopPlayback(false);
        releasePlayer();
        sniffing = false;
        cancelPendingRetry();
        activeSniff = null;
        sniffPageUrl = "";
        sniffMediaUrl = "";
        sniffReferer = "";
        sniffUserAgent = "";
        clearErrorOnUi();
        overlayView.removeCallbacks(hideOverlayTask);
        overlayView.setVisibility(8);
        exitPrompt.removeCallbacks(hideExitPromptTask);
        exitPrompt.setVisibility(8);
        firstBackTime = 0L;
        resetState();
        // INVISIBLE keeps the view's layout space, unlike GONE.
        videoView.setVisibility(4);
        webSourceView.reset();
        toggleCursorVisibility();
        bringCursorToFront();
        return true;
    }

    public final void startPlayback(ChannelInfo2 channelInfo2, String s, boolean b, boolean b2) throws IOException {
        // A saved position is resumed only when it was recorded for the current session.
        // playChannel sets resumeSession to -1, so a fresh channel starts at 0.
        openPlayer(channelInfo2, s, b, b2, null, resumeSession == currentSession ? resumePositionMs : 0L);
    }

    public final JSONObject toJson() throws JSONException {
        // The lock makes the four status fields read as one consistent snapshot.
        synchronized (statusLock) {
            return new JSONObject().put("id", statusId).put("type", statusType).put("value", statusValue).put("message", statusMessage);
        }
    }

    public final void clearErrorOnUi() {
        // This can be called from any thread. The work is posted to the UI thread.
        runOnUiThread(new ActivityTaskRunner(this, 0));
    }

    public final void loadWebSource(ChannelInfo2 channelInfo2, String s, int n, String pageReferer, boolean forceReload) {
        if (isMediaUrl(s)) {
            int sdkInt = Build.VERSION.SDK_INT;
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // Web media pages are refused below API 21 when the device has two or fewer cores.
            // This check runs only when isMediaUrl(s) is true.
            if (sdkInt < 21 && availableProcessors <= 2) {
                stopLoading();
                clearErrorOnUi();
                showMessageOnUi(channelInfo2 == null ? "\u7f51\u9875\u9891\u9053" : channelInfo2.name,
                        "\u8bbe\u5907\u6027\u80fd\u592a\u5f31\uff0c\u65e0\u6cd5\u52a0\u8f7d\u7f51\u9875");
                Toast.makeText(this, "\u8bbe\u5907\u6027\u80fd\u592a\u5f31\uff0c\u65e0\u6cd5\u52a0\u8f7d\u7f51\u9875",
                        1).show();
                Log.w("MainActivity",
                        "Blocked WebView source on Android " + Build.VERSION.RELEASE + " with "
                        + Runtime.getRuntime().availableProcessors() + " CPU cores");
                return;
            }
        }
        resetMouseCursor(true);
        // The first ten characters are dropped. s must be at least that long, and the remainder
        // must be an http or https URL.
        String substring = s.substring(10);
        if (!substring.startsWith("http://") && !substring.startsWith("https://")) {
            stopLoading();
            clearErrorOnUi();
            showMessageOnUi(channelInfo2.name, "WebView \u5730\u5740\u65e0\u6548");
            return;
        }
        // Local playback stops and the video view becomes invisible while still keeping its layout
        // space, so the page can take over.
        stopPlayback(false);
        clearPlaylist();
        videoView.setVisibility(4);
        setStatusText(channelInfo2.name, "\u6b63\u5728\u6253\u5f00\u7f51\u9875\u76f4\u64ad");
        logSwitchStage(n, "resolve-begin");
        logSwitchStage(n, "web-page-open");
        WebSourceView view = webSourceView;
        String groupName = getCurrentGroup().name;
        view.load(n, substring, pageReferer, channelInfo2.name, groupName, forceReload);
        toggleCursorVisibility();
        bringCursorToFront();
    }
}
