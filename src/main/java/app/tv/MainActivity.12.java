package app.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class MainActivity extends Activity
        implements PlaybackHost, PlayerEvents.OnPlaybackListener, PlayerEvents.OnKeyListener {
    private static final String PREFS = "tv_player";
    private static final String PREF_LAST_GROUP_INDEX = "last_group_index_v2";
    private static final String PREF_LAST_CHANNEL_INDEX = "last_channel_index_v2";
    public static final String PREF_WEB_VIEW_USER_SCRIPT_ENABLED = "web_view_user_script_enabled";
    public static final String PREF_WEB_VIEW_USER_SCRIPTS = "web_view_user_scripts_v2";

    public boolean hasPendingOpen;
    public volatile boolean autoStart;
    public volatile String decodeMode;
    public int retryCount;
    public volatile String hdrMode;
    public String channelKey;
    public DirectVideoView videoView;
    public WebSourceView webSourceView;
    public volatile String hardwareDecoder;
    public TextView channelLabel;
    public FlyMouseCursorView cursorView;
    public int channelCount;
    public volatile String surfaceMode;
    public volatile boolean directPlaybackActive;
    public volatile String rtspTransport;
    public volatile boolean h264SpsCompatibility;
    public volatile boolean temporaryPlayback;
    public boolean waitingForDecoderRelease;
    public long lastActionAt;
    public volatile String videoScaleMode;
    public int focusedRow;
    public TextView channelEpg;
    public ChannelInfo2 currentEpisode;
    public long playbackStartAt;
    public volatile String resolutionMode;
    public volatile String liveDelayMode;
    public TextView channelEpg2;
    public long lastBackPressAt;
    public PlaybackMonitor playbackMonitor;
    public long lastBufferingAt;
    public volatile String webViewResolution;
    public TextView clockText;
    public JSONObject pendingSettings;
    public boolean settingsDirty;
    public long lastEpgRefreshAt;
    public ChannelInfo2 currentChannel;
    public int pendingSeekSeconds;
    public volatile boolean webViewLoadImages;
    public TextView debugText;
    public boolean channelListVisible;
    public boolean menuVisible;
    public volatile boolean webViewMinimalMode;
    public TextView speedText;
    public volatile int currentSession;
    public boolean activityResumed;
    public volatile boolean webViewAutoPlaySniffed;
    public volatile String webViewUserAgent;
    public ListView channelList;
    public volatile String webViewBrowserVersion;
    public ListView channelList2;
    public volatile boolean webViewAdBlock;
    public int groupIndex;
    public volatile boolean webViewPageCover;
    public int channelIndex2;
    public volatile boolean webViewWebRtcEnabled;
    public boolean overlayVisible;
    public int sourceIndex;
    public volatile boolean webViewUserScriptEnabled;
    public int channelGroupIndex;
    public volatile String clockLocation;
    public FrameLayout playerContainer;
    public volatile boolean showDebugInfo;
    public int refreshCount;
    public AudioArtworkView audioArtworkView;
    public String lastRetriedUrl;
    public volatile boolean showLoadTiming;
    public TextView dateText;
    public volatile boolean showColorDebugInfo;
    public volatile boolean showNetworkSpeed;
    public boolean firstLaunch;
    public volatile boolean showDate;
    public volatile boolean showPlaybackPosition;
    public boolean initialized;
    public volatile String dateTimeFormat;
    public int previousChannelIndex;
    public volatile String epgUrl;
    public TimeSpan activeCatchup;
    public GuideStore guideStore;
    public volatile boolean flyMouseEnabled;
    public boolean exitConfirmed;
    public volatile boolean autoSwitchSource;
    public OverlayController overlayController;
    public PlaylistRepository playlistRepository;
    public volatile int autoSwitchSourceSeconds;
    public boolean releasePending;
    public ManagementServer managementServer;
    public volatile boolean autoUpdateChannelList;
    public ChannelInfo2 pendingChannel;
    public String pendingChannelName;
    public boolean sniffedPlaybackActive;
    public boolean pendingRepeated;
    public SniffSession activeSniff;
    public PlaybackOverlayView playbackOverlay;
    public boolean pendingIsLive;
    public boolean pluginInstallStarted;
    public boolean pendingDeferred;
    public volatile long lastSpeedSampleAt;
    public long pendingResumeTime;
    public boolean pendingResumeAfterRelease;
    public volatile long lastSpeedBytes;
    public View rootView;
    public boolean pendingResumeNow;
    public volatile boolean reverseKeys;
    public int selectedIndex = -1;
    public final ActivityTaskRunner uiTaskRunner = new ActivityTaskRunner(this, 17);
    public float touchStartY;
    public volatile boolean epgEnabled;
    public String pendingSearchText;
    public int sourceCount;
    public int pendingPluginEpisode;
    public String lastToastText;
    public final InputState inputState;
    public final ActivityTaskRunner delayedTaskRunner;
    public int visibleRowCount;
    public int forcedSoftwareSession;
    public String lastChannelName;
    public int retryAttempt;
    public String sniffPageTitle;
    public String pendingPageUrl;
    public int coverSession;
    public long lastSwitchAt;
    public final ViewState viewState;
    public long lastGuideRefreshAt;
    public int pendingRetries;
    public final LinkedHashMap recentUrls;
    public volatile String uiScaleMode;
    public volatile float webViewPageScale;
    public volatile String webViewUserScripts;
    public volatile String[] epgUrls;
    public volatile String castHostUrl;
    public volatile int subtitleSizePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOffsetPercent;
    public volatile String subtitleShadow;
    public float uiScaleFactor;
    public String activeSiteKey;
    public int activeSourceIndex;
    public int coveredSourceIndex;
    public final UiTask statusUpdateTask;
    public final UiTask speedUpdateTask;

    /**
     * Picks the checked row, then the selected row, then the remembered channel (only when
     * browsing the playing group, else row 0), and clamps the result into range. Returns -1 only
     * when the group index is out of range or the group has no channels.
     */
    public final int currentChannelIndex() {
        if (channelGroupIndex < 0 || channelGroupIndex >= ChannelGuide.groupList.length) return -1;
        ChannelInfo2[] channels = ChannelGuide.groupList[channelGroupIndex].channels;
        if (channels == null || channels.length == 0) return -1;
        int index = channelList2.getCheckedItemPosition();
        if (index < 0 || index >= channels.length) index = channelList2.getSelectedItemPosition();
        if (index < 0 || index >= channels.length) index = channelGroupIndex == groupIndex ? channelIndex2 : 0;
        return Math.max(0, Math.min(index, channels.length - 1));
    }

    public final boolean shouldShowDebugOverlay() {
        return showDebugInfo || isStatsOverlayActive() || showLoadTiming;
    }

    // Accepts only plain-HTTP URLs aimed at the running management server's port,
    // on loopback or on the server's own host.
    public final boolean isAllowedLocalProxyUrl(String urlString) {
        if (isFinishing()) return false;
        ManagementServer server = managementServer;
        // A non-empty castHostUrl rejects every URL here, so castHostUrl must never be null. A
        // server that is not running also rejects every URL.
        if (server == null || castHostUrl.length() > 0
                || urlString == null || !server.running) return false;
        int proxyPort = server.getPort();
        String proxyHost = server.host;
        // A port of zero or less means the server has no usable port, so nothing can match it.
        if (proxyPort <= 0) return false;
        try {
            URI uri = new URI(urlString);
            String requestHost = uri.getHost();
            // URI.getPort() returns -1 when the URL names no port, so a URL must spell out the
            // server's port to pass. Any user-info part is refused outright.
            if (!"http".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != proxyPort) return false;
            // Hosts are compared as literal strings: "localhost" or another loopback spelling does
            // not match. A URL that cannot be parsed is refused.
            return "127.0.0.1".equals(requestHost) || proxyHost != null && proxyHost.equals(requestHost);
        } catch (URISyntaxException error) {
            return false;
        }
    }

    public final void notifyPlayerPrepared(IMediaPlayer player) {
        if (player == null) return;
        runOnUiThread(new TaskDispatcher(this, player, 15));
    }

    public final void playMultimedia(String url, String transport, String title) {
        directPlaybackActive = true;
        PlayerRootLayout root = (PlayerRootLayout) rootView;
        DirectVideoView vv = videoView;
        FlyMouseCursorView cursor = cursorView;
        root.exclusiveView = vv;
        root.pinnedView = cursor;
        root.invalidate();
        resetPlayerViews();
        audioArtworkView.clearUi(false);

        // A non-null currentChannel makes rememberLastChannel return early, so ad-hoc media never
        // overwrites the saved group and channel.
        currentChannel = new ChannelInfo2("", title, "multimedia", url, null, null);

        // The session is read here, before playback starts, so that later callbacks can be checked
        // against it.
        beginChannelSwitch(currentSession, SystemClock.elapsedRealtime());
        videoView.setVisibility(View.VISIBLE);
        playWithTransport(currentChannel, url, false, transport);
    }

    public final JSONObject buildSettingsJson(String section, boolean includeHidden) throws JSONException {
        JSONObject object = new JSONObject();
        if (includeHidden || "advanced".equals(section) || "channels".equals(section)) {
            object.put("githubProxyBaseUrl", UrlUtils.proxyBaseUrl);
            object.put("githubProxyEnabled", UrlUtils.proxyEnabled);
        }
        if (includeHidden || "advanced".equals(section)) {
            object.put("reverseKeys", reverseKeys)
                    .put("dnsMode", HttpClientHolder.getDnsMode())
                    .put("autoStart", autoStart)
                    .put("decodeMode", decodeMode)
                    .put("hdrMode", hdrMode)
                    .put("hardwareDecoder", hardwareDecoder);
            JSONArray decoders = new JSONArray();
            for (String name : (Set<String>) getAvcHardwareDecoders()) decoders.put(name);
            object.put("hardwareDecoders", decoders)
                    .put("surfaceMode", surfaceMode)
                    .put("rtspTransport", rtspTransport)
                    .put("h264SpsCompatibility", h264SpsCompatibility);
        }
        if (includeHidden || "playback".equals(section)) {
            object.put("videoScaleMode", videoScaleMode)
                    .put("uiScaleMode", uiScaleMode)
                    .put("uiScaleFactor", Math.round(uiScaleFactor * 100) / 100.0)
                    .put("resolutionMode", resolutionMode);
            // Quality keys offered by the plugin site that serves the current channel.
            String hubUrl = resolveReferer(getCurrentChannel(),
                    resolveSourceIndex(getCurrentGroup(), getCurrentChannel()));
            Context pluginContext = CjsPlugin.context;
            JSONArray qualityKeys;
            // Held on the class lock so the site lookup runs one at a time with other code that
            // locks CjsPlugin.class.
            synchronized (CjsPlugin.class) {
                qualityKeys = new JSONArray();
                try {
                    SiteConfig site = CjsPlugin.loadSite(hubUrl);
                    JSONObject quals = (CjsPlugin.isJsonSource(hubUrl) ? site.jsonConfig : site.legacyConfig)
                            .getJSONObject("qualities");
                    // Keys come out in this fixed order, not in JSON order, and only those present
                    // in "qualities" are listed.
                    for (String k : new String[]{"high", "medium", "low"}) {
                        if (quals.has(k)) qualityKeys.put(k);
                    }
                } catch (Exception e) {
                    qualityKeys.put("high").put("medium").put("low");
                }
            }
            object.put("siteQualities", qualityKeys)
                    .put("clockLocation", clockLocation)
                    .put("showDebugInfo", showDebugInfo)
                    .put("showLoadTiming", showLoadTiming)
                    .put("showColorDebugInfo", showColorDebugInfo)
                    .put("showNetworkSpeed", showNetworkSpeed)
                    .put("showPlaybackPosition", showPlaybackPosition)
                    .put("showDate", showDate)
                    .put("showDateTime", showDate)
                    .put("dateTimeFormat", dateTimeFormat)
                    .put("liveDelayMode", liveDelayMode);
        }
        if (includeHidden || "browser".equals(section) || "script".equals(section)) {
            object.put("webViewResolution", webViewResolution)
                    .put("webViewPageScale", Math.round(webViewPageScale * 100) / 100.0)
                    .put("webViewMinimalMode", webViewMinimalMode)
                    .put("webViewLoadImages", webViewLoadImages)
                    .put("webViewAutoPlaySniffed", webViewAutoPlaySniffed)
                    .put("webViewUserAgent", webViewUserAgent)
                    .put("webViewBrowserVersion", webViewBrowserVersion)
                    .put("webViewAdBlock", webViewAdBlock)
                    .put("webViewPageCover", webViewPageCover)
                    .put("webViewAdBlockRuleCount", AdBlockController.adBlock == null ? 0 : AdBlockController.adBlock.ruleCount)
                    .put("webViewAdBlockUpdating", AdBlockController.adBlock != null && AdBlockController.adBlock.updating)
                    .put("webViewAdBlockLastUpdatedAt", AdBlockController.adBlock == null ? 0L : AdBlockController.adBlock.lastUpdatedAt)
                    .put("webViewAdBlockVersion", AdBlockController.adBlock == null ? "" : AdBlockController.adBlock.version)
                    .put("webViewAdBlockError", AdBlockController.adBlock == null ? "" : AdBlockController.adBlock.error);
            String[] adBlockSources = AdBlockController.sourceUrls;
            object.put("webViewAdBlockSource", "https://anti-ad.net/adguard.txt")
                    .put("webViewWebRtcEnabled", webViewWebRtcEnabled)
                    .put("webViewUserScriptEnabled", webViewUserScriptEnabled)
                    .put("webViewUserScripts", new JSONArray(webViewUserScripts));
            WebSourceView view = webSourceView;
            object.put("webViewCacheBytes", view != null ? view.getCacheSize() : 0L);
        }
        if (includeHidden || "flymouse".equals(section)) {
            object.put("flyMouseEnabled", flyMouseEnabled)
                    .put("remoteCatalogUrl", castHostUrl);
        }
        if (includeHidden || "channels".equals(section)) {
            object.put("autoUpdateChannelList", autoUpdateChannelList)
                    .put("epgUrl", epgUrl)
                    .put("epgEnabled", epgEnabled)
                    .put("epgUrls", toJsonArray(epgUrls))
                    .put("effectiveEpgUrl", getEffectiveEpgUrls()[0])
                    .put("effectiveEpgUrls", toJsonArray(getEffectiveEpgUrls()))
                    .put("recommendedEpgUrl", "https://releases.example/epg/latest/epg.xml");
            ArrayList playlists = playlistRepository.getPlaylists();
            // Only the first playlist's URL is reported. With no playlists the value is an empty
            // string.
            object.put("playlistUrl", playlists.isEmpty() ? "" : ((PlaylistSource) playlists.get(0)).url)
                    .put("playlistSources", playlistRepository.getSources())
                    .put("playlistGroups", playlistRepository.getGroups())
                    .put("playlistGroupStats", playlistRepository.getGroupStats())
                    .put("mobileMergedPlaylist", new File(playlistRepository.context.getFilesDir(), "mobile-merged-playlist.m3u").isFile())
                    .put("recommendedPlaylistUrl", "https://releases.example/playlists/latest/webview.txt")
                    .put("recommendedPlaylistSources", new JSONArray()
                            .put(new JSONObject().put("name", "网址导航").put("url", "https://releases.example/playlists/latest/JoyPage.txt"))
                            .put(new JSONObject().put("name", "电台资源").put("url", "https://releases.example/playlists/latest/fm.txt"))
                            .put(new JSONObject().put("name", "网页测试").put("url", "https://releases.example/playlists/latest/test.txt"))
                            .put(new JSONObject().put("name", "网页电视台").put("url", "https://releases.example/playlists/latest/webview.txt")));
        } else if ("groups".equals(section)) {
            object.put("playlistGroups", playlistRepository.getGroups());
        }
        // These subtitle and auto-switch keys appear only in the full dump, never for a single
        // section.
        if (includeHidden) {
            object.put("autoSwitchSource", autoSwitchSource)
                    .put("autoSwitchSourceSeconds", autoSwitchSourceSeconds)
                    .put("subtitleSizePercent", subtitleSizePercent)
                    .put("subtitlePosition", subtitlePosition)
                    .put("subtitleOffsetPercent", subtitleOffsetPercent)
                    .put("subtitleShadow", subtitleShadow);
        }
        if ("system".equals(section)) {
            object.put("uiScaleFactor", Math.round(uiScaleFactor * 100) / 100.0);
        }
        return object;
    }

    // Outside catch-up mode the channel's own title for the current source wins when present.
    public final String resolveDisplayTitle(ChannelInfo2 item, String realTitle) {
        String resolved;
        if (activeCatchup == null) {
            resolved = item.getSource(sourceIndex);
            if (resolved == null || resolved.length() == 0) {
                resolved = realTitle;
            }
        } else {
            resolved = realTitle;
        }
        return resolved;
    }

    public final void installPlugin(int episodeNumber, String episodeName, String pageUrl) {
        pendingPluginEpisode = episodeNumber;
        showInstallStatus(episodeName, "正在下载播放兼容插件");
        showMessageOnUi(episodeName, "首次使用正在安装兼容插件");
        // Messages refresh on every call, but the flag is never cleared here. Only the first call
        // starts an install thread, and later calls just update the pending episode.
        if (pluginInstallStarted) {
            return;
        }
        pluginInstallStarted = true;
        // The task gets the key as it was at install start, even if channelKey changes while it
        // runs.
        String capturedChannelKey = channelKey;
        Thread installThread = new Thread(new PluginInstallTask(this,
                pageUrl, capturedChannelKey, 4), "cjs-plugin-install");
        installThread.start();
    }

    public final boolean handleSniffedPlaybackFailure(String reason) {
        // Returns false outside sniffed playback so the caller falls back to its normal error
        // handling.
        if (!sniffedPlaybackActive || activeSniff == null) {
            return false;
        }
        // Pending retries and timeouts are cancelled before the player is released so neither
        // fires against a released player.
        cancelPendingRetry();
        cancelTimeout();
        releasePlayer();
        if (canReturnToWeb()) {
            setChannelPanelVisible(true);
            hideWebPanel();
        }
        // If the retained page comes back, the pending selection is kept so the user can continue
        // from that page.
        if (restoreRetainedPage()) {
            Toast.makeText(this, reason + "，已返回网页，可在网页中播放或重新选择资源", Toast.LENGTH_LONG).show();
            Log.i("MainActivity", "Sniffed playback failed; restored retained page: " + reason);
            return true;
        }
        // Without a retained page, everything is reset and the user must reopen the page. Both
        // paths report the failure as handled.
        resetPendingSelection();
        stopPlayback(false);
        clearErrorOnUi();
        showMessageOnUi(sniffPageTitle, reason + "；网页已清理，请重新打开网页");
        Toast.makeText(this, reason + "；网页已清理，请重新打开网页", Toast.LENGTH_LONG).show();
        return true;
    }

    public final void playWithFallback(ChannelInfo2 item, String url, boolean retryingFallback)
            throws IOException {
        // A URL counts as repeated only when it matches the last retried URL. A null URL never
        // does.
        boolean repeated = url != null && url.equals(lastRetriedUrl);
        playResolved(item, url, retryingFallback, repeated);
    }

    public final String fetchPageSource(boolean isMobileRegion) throws Exception {
        AtomicReference<String> sourceRef = new AtomicReference<>();
        AtomicReference<Exception> errorRef = new AtomicReference<>();

        // This blocks the calling thread for up to three seconds when called off the main thread.
        // An exception recorded by the task is rethrown here, on the caller's thread.
        this.runOnMainThreadAndWait(new FetchPageTask(
                this, sourceRef, isMobileRegion, errorRef));

        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        // May be null if the task recorded neither a result nor an error.
        return sourceRef.get();
    }

    public final boolean setPendingPlayback(ChannelInfo2 item, String name, boolean isLive,
                                            boolean repeated, boolean deferred) {
        // Requests are only queued while a player release is pending. Otherwise the caller must
        // play now.
        if (!releasePending) return false;
        // Items are compared by identity and names by text. Resume state is dropped only when the
        // target changes, so re-queuing the same channel keeps its resume position.
        if (pendingChannel != item || !TextUtils.equals(pendingChannelName, name)) {
            pendingResumeTime = 0L;
            pendingResumeAfterRelease = false;
            pendingResumeNow = false;
        }
        pendingChannel = item;
        pendingChannelName = name;
        pendingIsLive = isLive;
        pendingRepeated = repeated;
        pendingDeferred = deferred;
        hasPendingOpen = false;
        return true;
    }

    public final boolean importUserScript(JSONObject incoming) throws JSONException {
        String installUrl = incoming.optString("installUrl", "").trim();
        JSONArray scripts = new JSONArray(webViewUserScripts);
        int existingIndex = findUserScriptIndex(installUrl);
        // The 32-script limit blocks only new entries. Replacing a script with the same install
        // URL still works at the limit.
        if (existingIndex < 0 && scripts.length() >= 32) {
            throw new JSONException("最多可配置 32 个脚本");
        }
        JSONObject existing = existingIndex < 0 ? null : scripts.optJSONObject(existingIndex);
        // New ids use base-36 milliseconds, e.g. 46656 ms gives "script-1000". A matched entry
        // without an id gets "script-" plus its position counted from 1.
        String id = existing == null ? "script-" + Long.toString(System.currentTimeMillis(), 36)
                : existing.optString("id", "script-" + (existingIndex + 1));
        JSONObject script = new JSONObject()
                .put("id", id)
                .put("name", incoming.optString("name", "导入的脚本"))
                .put("enabled", true)
                .put("source", incoming.optString("source", ""))
                .put("installUrl", installUrl)
                .put("version", incoming.optString("version", ""));
        // An empty install URL never matches an existing entry, so such imports are always
        // appended.
        if (existingIndex >= 0) scripts.put(existingIndex, script);
        else scripts.put(script);
        webViewUserScripts = buildScriptsJson(scripts);
        // Importing turns user scripts on globally, even if the user had switched them off.
        webViewUserScriptEnabled = true;
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_WEB_VIEW_USER_SCRIPTS, webViewUserScripts)
                .putBoolean(PREF_WEB_VIEW_USER_SCRIPT_ENABLED, true).apply();
        WebSourceView view = webSourceView;
        if (view != null) {
            view.applySettings(webViewResolution, webViewLoadImages, webViewUserAgent,
                    webViewBrowserVersion, webViewPageScale, webViewAdBlock, webViewWebRtcEnabled,
                    true, webViewUserScripts);
        }
        // True means an existing script was replaced; false means one was added.
        return existingIndex >= 0;
    }

    public final void exitLiveTvMode() {
        if (activeCatchup == null) {
            return;
        }
        PlaybackOverlayView panel = playbackOverlay;
        if (panel != null) {
            panel.hide();
        }
        // Catch-up must be cleared before replaying, so the channel is played live.
        activeCatchup = null;
        resetPlaybackState();
        playCatchupOrLive(channelIndex2);
        Toast.makeText(this, "已返回直播", Toast.LENGTH_SHORT).show();
    }

    public final void playResolved(ChannelInfo2 item, String name, boolean isLive, boolean repeated)
            throws IOException {
        // While a release is pending, the request is only recorded. lastRetriedUrl is left
        // untouched in that case.
        if (setPendingPlayback(item, name, isLive, repeated, false)) {
            return;
        }
        // Any call that is not a repeat clears the remembered retry URL.
        lastRetriedUrl = repeated ? name : null;
        if (waitingForDecoderRelease) {
            setPendingChannel(item, name, isLive);
            showStatusText("等待系统解码器释放");
            return;
        }

        boolean useSystemPlayer;
        if (isCastUrl(name)) {
            useSystemPlayer = false;
        } else if ("software".equals(decodeMode) || !isHardwareSafe(Build.VERSION.SDK_INT, name)) {
            String path;
            // Very old devices (API 15 or lower) send non-live http(s) links whose path ends in
            // ".mp4" to the system player. The query string is ignored and case does not matter.
            if (!"software".equals(decodeMode) && !isLive && Build.VERSION.SDK_INT <= 15 && name != null
                    && (name.startsWith("http://") || name.startsWith("https://"))
                    && (path = Uri.parse(name).getPath()) != null
                    && path.toLowerCase(Locale.US).endsWith(".mp4")) {
                useSystemPlayer = true;
            } else {
                // Otherwise the system player is used only on Dolby Vision hardware, or for
                // non-live supported URLs outside the session that was forced to software.
                useSystemPlayer = isDolbyVisionHardware()
                        || !isLive && forcedSoftwareSession != currentSession
                        && isSupportedSourceUrl(name);
            }
        } else {
            useSystemPlayer = true;
        }
        // Software playback wins for software mode, items that require it, the forced session, or
        // URLs the system player cannot handle. Everything else goes to startSystemPlayer with the
        // computed flag.
        if (!useSystemPlayer && ("software".equals(decodeMode) || item.requiresSoftwareDecode
                || forcedSoftwareSession == currentSession
                || !isSystemPlayerSafe(Build.VERSION.SDK_INT, name))) {
            startPlayback(item, name, isLive, repeated);
            return;
        }
        startSystemPlayer(item, name, isLive, useSystemPlayer);
    }

    public final int findUserScriptIndex(String installUrl) {
        // Blank install URLs never match. Unparseable stored JSON also yields -1.
        if (installUrl == null || installUrl.trim().length() == 0) {
            return -1;
        }
        try {
            JSONArray scripts = new JSONArray(webViewUserScripts);
            for (int i = 0; i < scripts.length(); i++) {
                JSONObject script = scripts.optJSONObject(i);
                if (script != null && installUrl.trim().equals(script.optString("installUrl", "").trim())) {
                    return i;
                }
            }
        } catch (JSONException ignored) {
        }
        return -1;
    }

    // Only older or low-core devices wait for a player handed over from the UI thread.
    public final IMediaPlayer acquireMediaPlayer() throws InterruptedException {
        // Newer devices with more than two cores return null at once. Others wait up to one second
        // and get null if the UI thread has not filled the holder by then.
        if (Build.VERSION.SDK_INT > 19 && Runtime.getRuntime().availableProcessors() > 2) {
            return null;
        }
        IMediaPlayer[] holder = new IMediaPlayer[1];
        CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new TimedTextTask(this, holder, latch, 3));
        latch.await(1, TimeUnit.SECONDS);
        return holder[0];
    }

    public final void markSessionActive(int session) {
        // The frame is uncovered only when the value matches both the current session and the
        // covered index. -1 means nothing is covered.
        if (session == currentSession && session == coveredSourceIndex) {
            videoView.setFrameCovered(false);
            coveredSourceIndex = -1;
        }
        // Uncovering happens even for an invalid value; only the active index update is skipped.
        if (!isValidSourceIndex(session)) return;
        activeSourceIndex = session;
    }

    public final void playTcp(ChannelInfo2 item, String url, boolean cacheLabel) {
        playWithTransport(item, url, cacheLabel, "tcp");
    }

    public final boolean checkChannelList(int topicId) {
        // With EPG off this returns false silently. The toast is shown only when EPG is on but the
        // entry has no source.
        if (!epgEnabled) {
            return false;
        }
        if (hasSourceForIndex(topicId)) {
            return true;
        }
        Toast.makeText(this, "当前节目暂无节目单", Toast.LENGTH_SHORT).show();
        return false;
    }

    public final void refreshAfterToggle(boolean countRefresh) {
        if (countRefresh) {
            refreshCount = refreshCount + 1;
        }
        removeOverlayView();
        WebSourceView view = webSourceView;
        if (view != null && view.isPageShown()) {
            webSourceView.requestFocus();
        }
        // The cursor is raised last so it stays above the views changed above.
        bringCursorToFront();
    }

    public final String buildInterlacedClassKey(PlaybackStats stats) {
        // The key changes whenever the device build, chosen decoder, status, codec or state label
        // changes. Newlines keep adjacent fields from running together.
        String fingerprintSource = Build.FINGERPRINT
                + "\n" + hardwareDecoder
                + "\n" + stats.statusText
                + "\n" + stats.codec
                + "\n" + stats.state.label
                + "\n" + "1080i50";
        return KeyHasher.hashKey("interlaced_class_v2", fingerprintSource);
    }

    public final void rememberLastChannel(ChannelInfo2 item, int session) {
        // Ad-hoc media, remote catalogs, temporary playback and stale sessions are never
        // remembered.
        if (currentChannel != null || castHostUrl.length() > 0 || temporaryPlayback
                || session != currentSession) {
            return;
        }
        int group = groupIndex;
        if (group < 0 || group >= ChannelGuide.groupList.length) {
            return;
        }
        ChannelInfo2[] channels = getCurrentGroup().channels;
        int channel = channelIndex2;
        // The position is saved only if the item still sits at the selected position of the
        // current group.
        if (channel < 0 || channel >= channels.length
                || !isSameEntry(channels[channel], item)) {
            return;
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(PREF_LAST_GROUP_INDEX, groupIndex)
                .putInt(PREF_LAST_CHANNEL_INDEX, channelIndex2).apply();
        // Crash recovery is disarmed only after the position has been saved.
        disarmCrashRecovery(true);
    }

    public final void runOnMainThreadAndWait(Runnable command) throws IOException {
        // On the main thread the command runs inline. Waiting on the latch there would block the
        // very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run();
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new TaskDispatcher(command, latch, 14, false));
            try {
                // After three seconds the caller gets an IOException, but the posted command may
                // still run later.
                if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                    throw new IOException("电视主界面响应超时");
                }
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored before reporting cancellation.
                Thread.currentThread().interrupt();
                throw new IOException("媒体控制已取消");
            }
        }
    }
}
