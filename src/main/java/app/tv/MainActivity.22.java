package app.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen player activity. onCreate restores settings from the "tv_player" preferences,
 * rebuilds the channel groups, picks the channel to resume and starts playback.
 */
public final class MainActivity extends Activity
        implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {

    public View overlayView;
    public volatile boolean autoStart;
    public RemoteHelper remoteHelper;
    public volatile String decodeMode;
    public View overlayView2;
    public ChannelPluginHost channelPage;
    public volatile String hdrMode;
    public PanelController panelController;
    public SiteLoader playlistManager;
    public LoadingSpinnerView channelProgress;
    public DirectVideoView videoView;
    public TextView clockView;
    public WebSourceView webSourceView;
    public volatile String hardwareDecoder;
    public TextView detailText;
    public FlyMouseCursorView cursorView;
    public TextView subtitleView;
    public int currentChannelIndex;
    public volatile String surfaceMode;
    public TextView subtitleView2;
    public volatile boolean playbackStarted2;
    public volatile String rtspTransport;
    public volatile boolean h264SpsCompatibility;
    public boolean controlsLocked;
    public volatile String videoScaleMode;
    public TextView bitrateView;
    public long lastEventTimeMs;
    public TextView channelName;
    public volatile String resolutionMode;
    public volatile String liveDelayMode;
    public TextView infoText;
    public long lastKeyTimeMs;
    public volatile String webViewResolution;
    public TextView channelEpg;
    public TextView infoView;
    public volatile boolean webViewLoadImages;
    public TextView numericChannelOverlay;
    public boolean resumePending;
    public boolean settingsOpen;
    public volatile boolean webViewMinimalMode;
    public TextView subtitleText;
    public volatile boolean webViewAutoPlaySniffed;
    public TextView infoView2;
    public volatile String webViewUserAgent;
    public ListView channelList;
    public volatile String webViewBrowserVersion;
    public int retryCount;
    public ListView channelList2;
    public boolean epgVisible;
    public volatile boolean webViewAdBlock;
    public ListView epgList;
    public int channelGroupIndex;
    public boolean groupFocused;
    public volatile boolean webViewPageCover;
    public View epgColumn;
    public int channelIndex2;
    public boolean channelFocused;
    public volatile boolean webViewWebRtcEnabled;
    public int sourceIndex;
    public boolean numericInputActive;
    public volatile boolean webViewUserScriptEnabled;
    public int backupIndex;
    public Thread workerThread;
    public DirectVideoView swipeVideoView;
    public TextView clockText;
    public volatile boolean wifiDirectExperimental;
    public TextView favoriteButton;
    public int groupIndex;
    public boolean groupListMode;
    public volatile String clockLocation;
    public volatile boolean showDebugInfo;
    public int pendingChannelIndex;
    public View bufferView;
    public AudioArtworkView audioArtworkView;
    public volatile boolean showLoadTiming;
    public TextView statusView;
    public boolean surfaceReady;
    public volatile boolean showColorDebugInfo;
    public ChannelListAdapter categoryAdapter;
    public volatile boolean showNetworkSpeed;
    public ChannelListAdapter channelAdapter;
    public AppUpdater playerStateListener;
    public volatile boolean showDate;
    public EpgProgramAdapter channelAdapter2;
    public NetworkInfo2 progressState;
    public volatile boolean showPlaybackPosition;
    public QrCodeView qrCodeView;
    public volatile String dateTimeFormat;
    public CacheStore cacheStore;
    public int layoutWidth;
    public int layoutHeight;
    public View channelPanelView;
    public volatile String epgUrl;
    public View backNavigationPrompt;
    public long playStartTimeMs;
    public TextView backPromptText;
    public volatile boolean flyMouseEnabled;
    public long firstFrameTimeMs;
    public Button backPromptOk;
    public volatile boolean autoSwitchSource;
    public long lastProgressTimeMs;
    public ProgressIndeterminateTask permissionHelper;
    public volatile int autoSwitchSourceSeconds;
    public DecodeHintCache decodeHintWorker;
    public boolean backgroundMode;
    public volatile boolean autoUpdateChannelList;
    public ScanController epgInfo;
    public int touchSlop;
    public WebSourceResolver webSourceResolver;
    public boolean playerPrepared;
    public volatile long lastBytesRead;
    public int epgIndex;
    public boolean panelVisible;
    public volatile long lastSpeedSampleTime;
    public View rootView;
    public volatile boolean paused2;
    public final ActivityTaskRunner configChangeRunner = new ActivityTaskRunner(this, 17);
    public final SimpleDateFormat timeFormat;
    public final SimpleDateFormat dateFormat;
    public volatile boolean epgEnabled2;
    public int focusedGroupIndex;
    public final ActivityTaskRunner actionRunnable;
    public final ActivityTaskRunner channelHandler;
    public final CpuStatsPoller channelStore;
    public final LinkedHashMap cache;
    public int viewportWidth;
    public int viewportHeight;
    public String lastManifestKey;
    public String lastPlayedUrl;
    public int channelStepDirection;
    public long lastAttemptTime;
    public String pendingNumericInput;
    public final LinkedHashMap sourceCache;
    public volatile String uiScaleMode;
    public volatile float webViewPageScale;
    public volatile String webViewUserScripts;
    public volatile String[] epgUrls;
    public volatile String castHostUrl;
    public volatile int subtitleSizePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOffsetPercent;
    public volatile String subtitleShadow;
    public final TrackSupport.TrackInfoWrapper trackInfo;
    public String lastErrorMessage;
    public final LinkedHashSet favoriteChannelKeys;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        boolean tvDevice = ActivityUtils.isTelevisionDevice(this);
        int androidApi = Build.VERSION.SDK_INT;
        if (androidApi >= 24) {
            int orientation;
            if (tvDevice) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            // The orientation is requested only when it differs from the current request, so an
            // unchanged value is never reissued. TV devices leave orientation unspecified and
            // other devices are forced to landscape.
            if (getRequestedOrientation() != orientation) {
                setRequestedOrientation(orientation);
            }
        }

        WeakReference previousRef = ActivityHolder.activityRef;
        // The holder always points at the newest instance. The weak reference lets a finished
        // activity be collected.
        ActivityHolder.activityRef = new WeakReference<>(this);

        Context previousContext = HttpClientHolder.appContext;
        // Under the class lock only the first activity stores a context, and later ones keep it.
        // It is the application context, so the holder does not keep an activity alive.
        synchronized (HttpClientHolder.class) {
            if (HttpClientHolder.appContext == null) {
                HttpClientHolder.appContext = getApplicationContext();
            }
        }
        // The host ABI check runs once per process. abiChanged is true only when an ABI was stored
        // before and it differs; on a first run the stored value is empty and the flag stays
        // false.
        if (CjsPlugin.appContext == null) {
            CjsPlugin.appContext = getApplicationContext();
            String primaryAbi = "armeabi-v7a";
            String oldAbi = CjsPlugin.prefs().getString("last_host_abi", "");
            CjsPlugin.abiChanged = oldAbi.length() > 0 && !primaryAbi.equals(oldAbi);
            if (!primaryAbi.equals(oldAbi)) {
                CjsPlugin.prefs().edit().putString("last_host_abi", primaryAbi).apply();
            }
        }
        MediaUtils.installCrashHandler(this);
        // The extra is removed after one use, so later reads of this intent in this instance do
        // not show the recovery toast again.
        if (getIntent().getBooleanExtra("crash_recovered", false)) {
            getIntent().removeExtra("crash_recovered");
            Toast.makeText(this, "检测到异常退出，已自动恢复", Toast.LENGTH_LONG).show();
        }
        KeyHasher.initialize();

        // "activity" is the ActivityManager service name. The checks below treat a missing manager
        // as memory class 0, meaning unknown.
        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
        int memClass = 0;
        if (activityManager == null) {
            memClass = 0;
        } else {
            memClass = activityManager.getMemoryClass();
        }
        int largeMemClass = 0;
        if (activityManager == null) {
            largeMemClass = 0;
        } else {
            largeMemClass = activityManager.getLargeMemoryClass();
        }
        boolean lowRamDevice = false;
        if (androidApi >= 19 && activityManager != null && activityManager.isLowRamDevice()) {
            lowRamDevice = true;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        long totalMem = memoryInfo.totalMem;
        // This is non-zero only on low-RAM devices whose known total memory is under 1 GiB
        // (1073741824 bytes). A totalMem of 0 means unknown and leaves the field at 0.
        this.currentChannelIndex = lowRamDevice && totalMem > 0L && totalMem < 1073741824L ? 2073600 : 0;
        // Low-resource mode applies on API 19 or older, on low-RAM devices, on mt6580 hardware, or
        // with a memory class of 1 to 64 MB. A class of 0 (unknown) does not count. In this mode
        // the channel list panel is hidden instead of being filled at startup.
        this.backgroundMode = androidApi <= 19 || lowRamDevice
                || "mt6580".equalsIgnoreCase(Build.HARDWARE)
                || memClass > 0 && memClass <= 64;
        // The heap limit is in whole MB, for example 268435456 bytes / 1048576 = 256.
        long heapMb = Runtime.getRuntime().maxMemory() / 1048576L;
        Log.i("MainActivity", "Resource profile low=" + backgroundMode
                + " memoryClassMb=" + memClass
                + " largeMemoryClassMb=" + largeMemClass
                + " heapLimitMb=" + heapMb);

        if (androidApi <= 15) {
            getWindow().addFlags(16777216);
        }
        getWindow().addFlags(128);

        applyFullscreenFlags();

        // Every findViewById below depends on this layout being inflated first.
        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.root);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        setupViews();
        overlayView = findViewById(R.id.channel_bar);
        overlayView2 = findViewById(R.id.channel_list_panel);
        channelProgress = (LoadingSpinnerView) findViewById(R.id.channel_progress);
        clockView = (TextView) findViewById(R.id.video_clock);
        detailText = (TextView) findViewById(R.id.video_position);
        subtitleView = (TextView) findViewById(R.id.video_date);

        subtitleView2 = (TextView) findViewById(R.id.debug_info_overlay);
        ((TextView) subtitleView2)
                .addOnLayoutChangeListener(new MainLayoutChangeListener(this));

        bitrateView = (TextView) findViewById(R.id.network_speed_overlay);
        channelName = (TextView) findViewById(R.id.channel_name);
        infoText = (TextView) findViewById(R.id.status_text);
        channelEpg = (TextView) findViewById(R.id.channel_epg);
        infoView = (TextView) findViewById(R.id.video_info);
        numericChannelOverlay = (TextView) findViewById(R.id.numeric_channel_overlay);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        LayoutChangeListener layoutListener = new LayoutChangeListener(this, 0);
        subtitleText.addOnLayoutChangeListener(layoutListener);
        ((View) subtitleText.getParent()).addOnLayoutChangeListener(layoutListener);
        webSourceView = (WebSourceView) findViewById(R.id.web_source);
        ViewHelper.applyFlags(this, ViewHelper.windowOf(this));

        progressState = new NetworkInfo2(this);
        RemoteControlApi remoteControlApi = new RemoteControlApi(this);
        epgInfo = new ScanController(this, remoteControlApi);

        cursorView = (FlyMouseCursorView) findViewById(R.id.fly_mouse_cursor);
        infoView2 = (TextView) findViewById(R.id.management_url);
        qrCodeView = (QrCodeView) findViewById(R.id.management_qr);
        channelPanelView = findViewById(R.id.management_panel);
        backNavigationPrompt = findViewById(R.id.back_navigation_prompt);
        backPromptText = (TextView) findViewById(R.id.back_prompt_text);
        backPromptOk = (Button) findViewById(R.id.back_prompt_ok);

        rootView.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));

        channelList = (ListView) findViewById(R.id.channel_group_list);
        channelList2 = (ListView) findViewById(R.id.channel_list);
        epgList = (ListView) findViewById(R.id.epg_list);
        epgColumn = findViewById(R.id.epg_column);
        clockText = (TextView) findViewById(R.id.epg_toggle);
        favoriteButton = (TextView) findViewById(R.id.epg_favorite);
        clockText.setOnClickListener(new MainClickListener(this, 0));
        favoriteButton.setOnClickListener(new MainClickListener(this, 1));
        bufferView = findViewById(R.id.channel_epg_divider);
        statusView = (TextView) findViewById(R.id.epg_status);

        categoryAdapter = new ChannelListAdapter(this, trackInfo);
        channelAdapter = new ChannelListAdapter(this, trackInfo);

        PlaybackBridge favoriteToggle = new PlaybackBridge(this);
        channelAdapter.favorites = favoriteToggle;
        channelAdapter2 = new EpgProgramAdapter(this, trackInfo);

        SharedPreferences prefs = getSharedPreferences("tv_player", 0);
        // player_backend is removed on every start, so any old value never survives into this
        // version.
        prefs.edit().remove("player_backend").apply();
        Set hwDecoders = getAvcHardwareDecoders();
        String defaultDecoder = "OMX.MS.AVC.Decoder";
        if (!hwDecoders.contains("OMX.MS.AVC.Decoder")) {
            defaultDecoder = "auto";
        }
        // This is a one-time preset for devices that expose this AVC decoder. The migration flag
        // is written in the same edit, so later user changes to these keys are never overwritten.
        if ("OMX.MS.AVC.Decoder".equals(defaultDecoder) && !prefs.getBoolean("harddecode_ab_migration_v1", false)) {
            prefs.edit().putString("decode_mode", "hardware")
                    .putString("hardware_decoder", "OMX.MS.AVC.Decoder")
                    .putString("surface_mode", "legacy")
                    .putBoolean("h264_sps_compatibility", true)
                    .putBoolean("harddecode_ab_migration_v1", true)
                    .apply();
        }
        paused2 = prefs.getBoolean("reverse_up_down", false);
        autoStart = prefs.getBoolean("auto_start", false);
        String decodeMode = prefs.getString("decode_mode", "auto");
        // Any stored value other than "hardware" or "software", including garbage, becomes "auto".
        this.decodeMode = !"hardware".equals(decodeMode) && !"software".equals(decodeMode) ? "auto" : decodeMode;
        if (androidApi > 19 && "auto".equals(this.decodeMode)) {
            decodeHintWorker = new DecodeHintCache(this);
        }
        String hdrMode = prefs.getString("hdr_mode", "hardware");
        this.hdrMode = !"mapping".equals(hdrMode) && !"bt709".equals(hdrMode) && !"hardware_sdr".equals(hdrMode) ? "hardware" : hdrMode;
        String hardwareDecoder = prefs.getString("hardware_decoder", defaultDecoder);
        // A stored decoder that is empty, "auto" or not in the device's current list falls back to
        // "auto", so a name the device no longer offers is never used.
        this.hardwareDecoder = hardwareDecoder == null || hardwareDecoder.length() == 0 || "auto".equals(hardwareDecoder) || !getAvcHardwareDecoders().contains(hardwareDecoder) ? "auto" : hardwareDecoder;
        String surfaceDefault = androidApi <= 19 ? "legacy" : "normal";
        String surfaceMode = prefs.getString("surface_mode", surfaceDefault);
        // Anything other than "legacy" becomes "normal". The API 19 default only matters when the
        // key is absent.
        this.surfaceMode = !"legacy".equals(surfaceMode) ? "normal" : "legacy";
        this.rtspTransport = !"udp".equals(prefs.getString("rtsp_transport", "tcp")) ? "tcp" : "udp";
        this.h264SpsCompatibility = prefs.getBoolean("h264_sps_compatibility", true);
        this.videoScaleMode = decodeLabel(prefs.getString("video_scale_mode", "fit"));
        this.uiScaleMode = normalizeTextSize(prefs.getString("ui_scale_mode", "standard"));
        // The normalized value is written back whenever it differs from what is stored. An absent
        // key reads as "", so the first run always stores it.
        if (!this.uiScaleMode.equals(prefs.getString("ui_scale_mode", ""))) {
            prefs.edit().putString("ui_scale_mode", this.uiScaleMode).apply();
        }
        String resMode = prefs.getString("resolution_mode", "high");
        this.resolutionMode = !"medium".equals(resMode) && !"low".equals(resMode) ? "high" : resMode;
        String webViewResolution = prefs.getString("web_view_resolution", "720p");
        this.webViewResolution = encodeLabel(webViewResolution);
        if (!this.webViewResolution.equals(webViewResolution)) {
            prefs.edit().putString("web_view_resolution", this.webViewResolution).apply();
        }
        this.webViewLoadImages = prefs.getBoolean("web_view_load_images", true);
        this.webViewMinimalMode = prefs.getBoolean("web_view_minimal_mode", false);
        // The page scale is clamped to 0.5–3.0, for example a stored 5.0 becomes 3.0 and 0.2
        // becomes 0.5.
        this.webViewPageScale = Math.max(0.5F, Math.min(3.0F, prefs.getFloat("web_view_page_scale", 1.0F)));
        this.webViewAutoPlaySniffed = prefs.getBoolean("web_view_auto_play_sniffed", true);
        String webViewUserAgent = prefs.getString("web_view_user_agent", "windows");
        this.webViewUserAgent = !"macos".equals(webViewUserAgent) && !"ipad".equals(webViewUserAgent) && !"native".equals(webViewUserAgent) ? "windows" : webViewUserAgent;
        String webViewBrowserVersion = prefs.getString("web_view_browser_version", "native");
        // Only 118, 128 and 138 are accepted as pinned versions. Anything else is rewritten to
        // "native" in the stored preferences.
        this.webViewBrowserVersion = !"118".equals(webViewBrowserVersion) && !"128".equals(webViewBrowserVersion) && !"138".equals(webViewBrowserVersion) ? "native" : webViewBrowserVersion;
        if (!this.webViewBrowserVersion.equals(webViewBrowserVersion)) {
            prefs.edit().putString("web_view_browser_version", this.webViewBrowserVersion).apply();
        }
        this.webViewAdBlock = prefs.getBoolean("web_view_ad_block", false);
        this.webViewPageCover = prefs.getBoolean("web_view_page_cover", false);
        this.webViewWebRtcEnabled = prefs.getBoolean("web_view_webrtc_enabled", false);
        this.webViewUserScriptEnabled = prefs.getBoolean("web_view_user_script_enabled", false);
        String webViewUserScripts = prefs.getString("web_view_user_scripts_v2", "");
        try {
            // The v2 key holds a JSON array. When it is blank, the legacy single-script key is
            // converted and stored as v2, so this conversion runs only while v2 is empty.
            if (webViewUserScripts.trim().length() > 0) {
                this.webViewUserScripts = buildScriptsJson(new JSONArray(webViewUserScripts));
            } else {
                String legacyWebViewScript = prefs.getString("web_view_user_script", "");
                this.webViewUserScripts = buildScriptFromLegacy(legacyWebViewScript);
                prefs.edit().putString("web_view_user_scripts_v2", this.webViewUserScripts).apply();
            }
        } catch (JSONException scriptError) {
            Log.w("MainActivity", "Discarding invalid saved web scripts", scriptError);
            this.webViewUserScripts = "[]";
            prefs.edit().putString("web_view_user_scripts_v2", this.webViewUserScripts).apply();
        }
        this.wifiDirectExperimental = prefs.getBoolean("wifi_direct_experimental", false);
        // These calls must come after all web view fields above are read, since they pass the
        // normalized values to the view.
        webSourceView.setMinimalMode(this.webViewMinimalMode);
        webSourceView.setPageCover(this.webViewPageCover);
        webSourceView.configure(this.webViewResolution, this.webViewLoadImages, this.webViewUserAgent,
                this.webViewBrowserVersion, this.webViewPageScale, this.webViewAdBlock,
                this.webViewWebRtcEnabled, this.webViewUserScriptEnabled, this.webViewUserScripts);
        String clockLocation = prefs.getString("clock_location", "channel_list");
        // Every value except "left", including the old default "channel_list", becomes "right".
        this.clockLocation = !"left".equals(clockLocation) ? "right" : "left";
        this.showDebugInfo = prefs.getBoolean("show_debug_info", false);
        this.showLoadTiming = prefs.getBoolean("show_load_timing", false);
        this.showColorDebugInfo = prefs.getBoolean("show_color_debug_info", false);
        this.showNetworkSpeed = prefs.getBoolean("show_network_speed", false);
        this.showPlaybackPosition = prefs.getBoolean("show_playback_position", false);
        // When the new key is absent, the legacy show_date flag or a raw clock location of "video"
        // turns the date on. This uses the raw string because normalization above has already
        // mapped "video" to "right".
        if (prefs.contains("show_date_time")) {
            this.showDate = prefs.getBoolean("show_date_time", false);
        } else {
            this.showDate = prefs.getBoolean("show_date", false) || "video".equals(clockLocation);
        }
        this.dateTimeFormat = normalizeDateFormat(prefs.getString("date_time_format", "date_time_week"));
        this.epgEnabled2 = prefs.getBoolean("epg_enabled", true);
        String epgUrlsJson = prefs.getString("epg_urls_v2", "");
        String[] loadedEpgUrls;
        try {
            // v2 stores a JSON array of URLs. Without it, the legacy single epg_url goes through
            // the same normalizer. If the v2 JSON is bad, the legacy key is tried, and if that
            // also fails the list is empty.
            loadedEpgUrls = epgUrlsJson.length() > 0
                    ? parseUrlList(new JSONArray(epgUrlsJson))
                    : normalizeNodeUrls(new String[]{prefs.getString("epg_url", "")});
        } catch (JSONException epgUrlError) {
            try {
                loadedEpgUrls = normalizeNodeUrls(new String[]{prefs.getString("epg_url", "")});
            } catch (JSONException fallbackError) {
                loadedEpgUrls = new String[0];
            }
        }
        this.epgUrls = loadedEpgUrls;
        // epgUrl is the first configured URL, or "" when none is left.
        this.epgUrl = this.epgUrls.length == 0 ? "" : this.epgUrls[0];
        this.flyMouseEnabled = prefs.getBoolean("fly_mouse_enabled", false);
        // The legacy on/off flag maps to a 5 s default. Only 5 or 10 seconds are accepted; any
        // other value means off (0).
        int legacyAutoSwitchSeconds = prefs.getBoolean("auto_switch_source", false) ? 5 : 0;
        this.autoSwitchSourceSeconds = prefs.getInt("auto_switch_source_seconds", legacyAutoSwitchSeconds);
        if (this.autoSwitchSourceSeconds != 5 && this.autoSwitchSourceSeconds != 10) {
            this.autoSwitchSourceSeconds = 0;
        }
        this.autoSwitchSource = this.autoSwitchSourceSeconds > 0;
        this.autoUpdateChannelList = prefs.getBoolean("auto_update_channel_list", false);
        this.castHostUrl = "";
        prefs.edit().remove("remote_catalog_url").apply();
        String liveDelayRaw;
        try {
            // The non-v2 key wins when present, and v2 is only read as a fallback. A value stored
            // with a non-string type throws ClassCastException and is treated as missing.
            liveDelayRaw = prefs.getString(prefs.contains("live_delay_mode") ? "live_delay_mode" : "live_delay_mode_v2", "stable");
        } catch (ClassCastException liveDelayError) {
            liveDelayRaw = null;
        }
        // Unknown or missing values become "stable", for example "fast" becomes "stable".
        String liveDelay = "auto".equals(liveDelayRaw) || "low".equals(liveDelayRaw) || "balanced".equals(liveDelayRaw) ? liveDelayRaw : "stable";
        // The value is rewritten under the non-v2 key when v2 still exists or when normalization
        // changed it. The v2 key is always removed in that edit.
        if (prefs.contains("live_delay_mode_v2") || !liveDelay.equals(liveDelayRaw)) {
            prefs.edit().putString("live_delay_mode", liveDelay).remove("live_delay_mode_v2").apply();
        }
        this.liveDelayMode = liveDelay;
        int subtitleSize = prefs.getInt("subtitle_size_percent", 100);
        // Only the listed steps are accepted (75, 100, 125, 150, 200). Any other percent becomes
        // 100.
        this.subtitleSizePercent = subtitleSize != 75 && subtitleSize != 100 && subtitleSize != 125
                && subtitleSize != 150 && subtitleSize != 200 ? 100 : subtitleSize;
        String subtitlePosition = prefs.getString("subtitle_position", "bottom");
        this.subtitlePosition = !"top".equals(subtitlePosition) && !"center".equals(subtitlePosition)
                && !"manual".equals(subtitlePosition) ? "bottom" : subtitlePosition;
        // The offset is clamped to 0–100, for example -20 becomes 0.
        this.subtitleOffsetPercent = Math.max(0, Math.min(100,
                prefs.getInt("subtitle_offset_percent", 50)));
        String subtitleShadow = prefs.getString("subtitle_shadow", "standard");
        this.subtitleShadow = !"none".equals(subtitleShadow) && !"strong".equals(subtitleShadow)
                ? "standard" : subtitleShadow;
        applySubtitleStyle();

        // Before the first layout pass the root view usually reports 0×0. Later size changes reach
        // the listener registered on rootView.
        updateLayoutSize(this.rootView.getWidth(), this.rootView.getHeight(), true);

        this.groupListMode = isTelevision();

        permissionHelper = new ProgressIndeterminateTask(this);

        // The set is cleared first so a recreated activity does not keep stale keys. LinkedHashSet
        // keeps stored order and drops duplicates.
        LinkedHashSet loadedFavoriteKeys = this.favoriteChannelKeys;
        loadedFavoriteKeys.clear();
        String favoriteKeysJson = prefs.getString("favorite_channel_keys_v1", "[]");
        try {
            // Blank entries are skipped. If the JSON itself is invalid, the constructor throws
            // before anything is added and favorites stay empty.
            JSONArray favoriteKeys = new JSONArray(favoriteKeysJson);
            for (int index = 0; index < favoriteKeys.length(); index++) {
                String channelKey = favoriteKeys.optString(index, "");
                if (channelKey.length() > 0) {
                    loadedFavoriteKeys.add(channelKey);
                }
            }
        } catch (JSONException favoriteError) {
            Log.w("MainActivity", "Unable to read favorite channels", favoriteError);
        }
        String lastChannelSnapshotJson = prefs.getString("last_channel_snapshot_v2", "");
        PlaybackTarget lastChannelTarget = null;
        if (lastChannelSnapshotJson.length() != 0) {
            try {
                JSONObject lastChannelSnapshot = new JSONObject(lastChannelSnapshotJson);
                String groupTitle = lastChannelSnapshot.optString("groupTitle", "").trim();
                String channelName = lastChannelSnapshot.optString("name", "").trim();
                // The snapshot is usable only with a non-blank group title and a non-blank channel
                // name. URLs are trimmed and blank ones dropped.
                if (groupTitle.length() != 0 && channelName.length() != 0) {
                    JSONArray urlArray = lastChannelSnapshot.optJSONArray("urls");
                    ArrayList loadedUrls = new ArrayList();
                    if (urlArray != null) {
                        for (int index = 0; index < urlArray.length(); index++) {
                            String url = urlArray.optString(index, "").trim();
                            if (url.length() > 0) {
                                loadedUrls.add(url);
                            }
                        }
                    }
                    String channelNumber = lastChannelSnapshot.optString("number", "");
                    String streamId = trimToNull(lastChannelSnapshot.optString("streamId", ""));
                    String[] finalUrls = (String[]) loadedUrls.toArray(new String[loadedUrls.size()]);
                    String yangshipinPid = trimToNull(lastChannelSnapshot.optString("yangshipinPid", ""));
                    String yangshipinStreamId = trimToNull(lastChannelSnapshot.optString("yangshipinStreamId", ""));
                    String yangshipinMaxDefinition = trimToNull(lastChannelSnapshot.optString("yangshipinMaxDefinition", ""));
                    String epgId = trimToNull(lastChannelSnapshot.optString("epgId", ""));
                    ChannelInfo2 lastSnapshotChannel = new ChannelInfo2(channelNumber, channelName, streamId,
                            finalUrls, yangshipinPid, yangshipinStreamId, yangshipinMaxDefinition,
                            epgId)
                            .withLogo(lastChannelSnapshot.optString("logoUrl", ""))
                            .withSubtitles(lastChannelSnapshot.optString("subtitleUrls", ""))
                            .withRadio(lastChannelSnapshot.optBoolean("radio", false))
                            .withCatchup(lastChannelSnapshot.optString("catchup", ""));
                    // The catalog source defaults to 3 and is used both for the channel and as the
                    // type of its one-channel group.
                    int playbackType = lastChannelSnapshot.optInt("catalogSource", 3);
                    lastSnapshotChannel = lastSnapshotChannel.withCatalogSource(playbackType);
                    // The channel is kept only if it still has a URL, a logo or a catchup entry
                    // after the builder calls above.
                    if (lastSnapshotChannel.urls.length != 0 || lastSnapshotChannel.logoUrl != null || lastSnapshotChannel.catchupUrl != null) {
                        ChannelInfo2[] singleChannel = new ChannelInfo2[]{lastSnapshotChannel};
                        ChannelGroup lastSnapshotGroup = new ChannelGroup(playbackType, groupTitle, singleChannel);
                        // A negative saved source index is floored at 0 here. It is wrapped to the
                        // real source count later.
                        int sourceIndexValue = Math.max(0, lastChannelSnapshot.optInt("sourceIndex", 0));
                        lastChannelTarget = new PlaybackTarget(lastSnapshotGroup, sourceIndexValue);
                    }
                }
            } catch (Exception snapshotError) {
                // Any failure, not just bad JSON, deletes the snapshot so the same data is not
                // retried on every start.
                Log.w("MainActivity", "Unable to read last channel snapshot", snapshotError);
                prefs.edit().remove("last_channel_snapshot_v2").apply();
            }
        }
        ChannelInfo2[] snapshotChannels = ChannelGuide.cctvWebviewChannels;
        ChannelGroup cctvGroup = new ChannelGroup(3, "央视频道", snapshotChannels);
        ChannelInfo2[] satelliteChannelsList = ChannelGuide.localWebviewChannels;
        ChannelGroup satelliteGroup = new ChannelGroup(3, "卫视频道", satelliteChannelsList);
        ChannelGroup[] builtInGroups = new ChannelGroup[]{
            cctvGroup,
            satelliteGroup
        };
        ChannelGroup lastSnapshotGroup = lastChannelTarget == null ? null : (ChannelGroup) lastChannelTarget.group;
        // The snapshot group replaces the built-in group with the same key. Otherwise it is
        // prepended at index 0, shifting the built-in groups by one.
        if (lastSnapshotGroup != null && lastSnapshotGroup.channels != null && lastSnapshotGroup.channels.length != 0) {
            boolean replacedBuiltIn = false;
            for (int index = 0; index < builtInGroups.length; index++) {
                if (builtInGroups[index].key.equals(lastSnapshotGroup.key)) {
                    builtInGroups[index] = lastSnapshotGroup;
                    replacedBuiltIn = true;
                    break;
                }
            }
            if (!replacedBuiltIn) {
                ChannelGroup[] mergedGroups = new ChannelGroup[builtInGroups.length + 1];
                mergedGroups[0] = lastSnapshotGroup;
                System.arraycopy(builtInGroups, 0, mergedGroups, 1, builtInGroups.length);
                builtInGroups = mergedGroups;
            }
        }
        ChannelGuide.setGroups(builtInGroups, permissionHelper.prefs.getBoolean("favorites_group_visible", true));
        refreshChannelGroups();

        // Storage permission is only needed when an enabled source points at local storage
        if (Build.VERSION.SDK_INT >= 23) {
            ProgressIndeterminateTask repo = permissionHelper;
            Iterator iterator = repo.getEntries().iterator();
            while (iterator.hasNext()) {
                SourceRecord entry = (SourceRecord) iterator.next();
                // The loop stops at the first enabled entry whose location passes the check, so at
                // most one permission request is made.
                if (entry.enabled && repo.isSourceEnabled(entry.location)) {
                    if (PermissionHelper.hasReadStoragePermission(this) != 0) {
                        String[] permStr = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        PermissionHelper.requestNetworkPermissions(this, permStr);
                    }
                    break;
                }
            }
        }

        cacheStore = new CacheStore(this);
        updateSidebarState();
        if (epgEnabled2) {
            // The cache load is started only when EPG is enabled.
            cacheStore.load(getPlaylistUrl(), new ResultCallback3(this));
        }
        webSourceResolver = new WebSourceResolver(this, (FrameLayout) rootView,
                getIntent().getBooleanExtra("cmg_keep_web_trace", false));

        Object remoteControlLock = RemoteHelper.lock;
        remoteHelper = new RemoteHelper(this);

        channelPage = new ChannelPluginHost(this, (FrameLayout) rootView);
        ChannelPluginHost channelPluginHost = channelPage;
        String quality = webViewResolution;
        float zoom = webViewPageScale;
        channelPluginHost.quality = quality;
        channelPluginHost.zoom = zoom;
        channelPluginHost.applyViewport();
        playlistManager = new SiteLoader(this);
        ActivityActionTask channelPanelAction = new ActivityActionTask(this, 0);
        long startTime = SystemClock.elapsedRealtime();
        // The start time is taken now and passed with a 60 s limit, while the task itself first
        // runs one second later.
        DeadlineTask deadlineTask = new DeadlineTask(this, startTime, 60000L,
                "channel-panel", channelPanelAction);
        rootView.postDelayed(deadlineTask, 1000L);

        videoView = (DirectVideoView) findViewById(R.id.video_surface);
        audioArtworkView = (AudioArtworkView) findViewById(R.id.audio_artwork);
        audioArtworkView.setTransitionListener(new ActivityActionTask(this, 1));
        webSourceView.setListener(new RemoteControlApi(this));
        toggleCursorVisibility();
        applyVideoScaleMode(videoView);
        if (swipeVideoView != null) {
            applyVideoScaleMode(swipeVideoView);
        }
        applySubtitleStyle();
        refreshOverlay();
        setupControls();
        MainClickListener rootClickListener = new MainClickListener(this, 2);
        rootView.setOnClickListener(rootClickListener);
        videoView.setOnClickListener(rootClickListener);
        backPromptOk.setOnClickListener(new MainClickListener(this, 3));
        DirectVideoView surfaceView = videoView;
        surfaceView.setSurfaceCallback(new VideoSurfaceCallback(this, surfaceView));
        rootView.requestFocus();
        playerStateListener = new AppUpdater(this);
        ActivityActionTask updateCallback = new ActivityActionTask(this, 2);
        playerStateListener.onUpdateCallback = updateCallback;
        ActivityActionTask updateCheckAction = new ActivityActionTask(this, 3);
        long updateCheckStart = SystemClock.elapsedRealtime();
        DeadlineTask updateCheckTask = new DeadlineTask(this, updateCheckStart,
                60000L, "update-check", updateCheckAction);
        rootView.postDelayed(updateCheckTask, 1000L);
        UiRefreshTask pluginUpdateAction = new UiRefreshTask(0);
        long pluginUpdateStart = SystemClock.elapsedRealtime();
        DeadlineTask updatePluginTask = new DeadlineTask(this, pluginUpdateStart,
                60000L, "plugin-update-check", pluginUpdateAction);
        rootView.postDelayed(updatePluginTask, 1000L);
        if (!prefs.getBoolean("favorite_group_index_migrated_v1", false)) {
            prefs.edit().putBoolean("favorite_group_index_migrated_v1", true).apply();
        }
        // This one-time remap of the saved group index leaves 0 and 1 unchanged, maps 2 to 1 and
        // shifts 3 or more down by one (4 becomes 3). Negative values are floored to 0 first.
        if (!prefs.getBoolean("central_groups_merged_v1", false)) {
            SharedPreferences.Editor centralEditor = prefs.edit()
                    .putBoolean("central_groups_merged_v1", true);
            if (prefs.contains("last_group_index_v2")) {
                int previousGroup = Math.max(0, prefs.getInt("last_group_index_v2", 0));
                if (previousGroup == 2) {
                    previousGroup = 1;
                } else if (previousGroup >= 3) {
                    previousGroup--;
                }
                centralEditor.putInt("last_group_index_v2", previousGroup);
            }
            centralEditor.apply();
        }
        // Saved indices are used only when both the group and the channel index exist.
        boolean hasSavedGroupIndex = prefs.contains("last_group_index_v2") && prefs.contains("last_channel_index_v2");
        if (lastChannelTarget != null) {
            // The snapshot group is located by key. A missing or empty group falls back to the
            // first non-empty group. getCurrentGroup is not called when the index is negative.
            this.channelGroupIndex = findGroupIndex(ChannelGuide.groupList, ((ChannelGroup) lastChannelTarget.group).key);
            if (this.channelGroupIndex < 0 || getCurrentGroup().channels.length == 0) {
                this.channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
            }
            this.channelIndex2 = 0;
            // The source count is at least 1 to avoid division by zero. The double modulo wraps
            // any index into range, for example 5 with 3 URLs gives 2.
            int savedSourceCount = Math.max(1, getCurrentChannel().urls.length);
            this.sourceIndex = (lastChannelTarget.index % savedSourceCount + savedSourceCount) % savedSourceCount;
            String savedFavoriteKey = prefs.getString("last_channel_favorite_key", "");
            // A saved favorite key overrides the group and channel chosen above when a type-4
            // group contains it.
            if (savedFavoriteKey.length() > 0) {
                for (int groupIndex = 0; groupIndex < ChannelGuide.groupList.length; groupIndex++) {
                    ChannelGroup group = ChannelGuide.groupList[groupIndex];
                    if (group.type != 4) {
                        continue;
                    }
                    int favoriteIndex = findFavoriteIndex(group, savedFavoriteKey);
                    if (favoriteIndex >= 0) {
                        this.channelGroupIndex = groupIndex;
                        this.channelIndex2 = favoriteIndex;
                        break;
                    }
                }
            }
        } else if (hasSavedGroupIndex) {
            // The saved group index is wrapped into range, and an empty group falls back to the
            // first non-empty one. The channel index is then mapped into that group's channels.
            this.channelGroupIndex = ChannelGuide.wrapGroupIndex(prefs.getInt("last_group_index_v2", ChannelGuide.firstNonEmptyGroup()));
            if (getCurrentGroup().channels.length == 0) {
                this.channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
            }
            this.channelIndex2 = ChannelGuide.channelIndexFor(
                    getCurrentGroup().channels,
                    prefs.getInt("last_channel_index_v2", 0));
        } else {
            selectDefaults();
        }
        groupIndex = channelGroupIndex;

        if (!backgroundMode) {
            selectChannel2(groupIndex);
        } else {
            // 8 is View.GONE, so the panel takes no layout space in low-resource mode.
            overlayView2.setVisibility(8);
        }

        try {
            // With no snapshot, playback starts at source 0. A restored snapshot sets backupIndex
            // to 1 before resuming through the catchup-or-live path.
            if (lastChannelTarget == null) {
                selectSource(channelIndex2, 0);
            } else {
                backupIndex = 1;
                playCatchupOrLive(channelIndex2);
            }
        } catch (Exception playerError) {
            Log.e("MainActivity", "Unable to start player", playerError);
            showMessageOnUi(getCurrentChannel().name, "启动失败: " + playerError.getMessage());
        }

        rootView.postDelayed(new ActivityActionTask(this, 4), 900L);

        startCatalogLoad(false);
        ActivityActionTask catalogRefreshAction = new ActivityActionTask(this, 5);
        // The catalog refresh and EPG tasks use a 15 s limit, also posted one second after
        // creation.
        DeadlineTask catalogRefreshTask = new DeadlineTask(this, SystemClock.elapsedRealtime(), 15000L,
                "catalog-refresh", catalogRefreshAction);
        rootView.postDelayed(catalogRefreshTask, 1000L);
        ActivityActionTask epgLoadTask = new ActivityActionTask(this, 6);
        DeadlineTask epgStartTask = new DeadlineTask(this, SystemClock.elapsedRealtime(), 15000L,
                "epg", epgLoadTask);
        rootView.postDelayed(epgStartTask, 1000L);
    }
}
