package app.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.FocusChangeDispatcher;
import app.channel.ItemClickDispatcher;
import app.channel.ProgramListener;
import channel.SelectionListener;
import common.SampleWindow;
import common.StatsCollector;
import events.GestureRunnable;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import web.ScriptBridge;
import xiao.bu.tv.jar.ChannelPlugin;

/*
 * Activity state plus static helpers for parsing, formatting and player
 * control. Members declared in other sections of this class and used here:
 *   static String[] normalizeNodeUrls(String[] urls) throws JSONException
 *   static boolean isLocalFileRef(String value)
 *   static void appendHeader(StringBuilder builder, String key, String value)
 *   static String defaultScriptName(String source, String fallback)
 */
public final class MainActivity extends Activity
        implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {
    /**
     * The three interpolators are static and shared by every view that animates with them, so
     * changing a factor here changes all of those animations together.
     */
    public static final DecelerateInterpolator DECELERATE_FAST = new DecelerateInterpolator(1.7f);
    public static final DecelerateInterpolator DECELERATE_SLOW = new DecelerateInterpolator(1.6f);
    public static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(0.55f);
    /**
     * Each executor has a single thread, so its tasks run one at a time in submission order. Being
     * static, they are shared by every instance of this activity and outlive any one of them.
     */
    public static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService detachExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    public View channelCard;
    public SettingsStore settingsStore;
    public boolean gestureLocked;
    public volatile boolean autoStart;
    public boolean cursorEnabled;
    public long overlayShownAt;
    public RemoteHelper remoteHelper;
    public boolean groupPanelShown;
    public SourceEntry[] sourceEntries;
    public int sourceEntryIndex;
    public volatile String decodeMode;
    public long cursorMovedAt;
    public View listPanel;
    public ChannelPluginHost channelPage;
    public long firstBackPressTime;
    public int retryCount;
    public volatile String hdrMode;
    public PlaylistStore playlistStore;
    public long epgLoadedAt;
    public boolean epgShown;
    public SubtitleRenderer subtitleRenderer;
    public ProgramGuide programGuide;
    public SiteLoader siteLoader;
    public OverlayController overlayController;
    public boolean settingsShown;
    public CatalogData catalogData;
    public ProgramGuide nextProgramGuide;
    public String cursorTarget;
    public LoadingSpinnerView channelProgress;
    public DirectVideoView videoView;
    public boolean searchShown;
    public long lastKeyAt;
    public long cursorHiddenAt;
    public TextView clockView;
    public WebSourceView webSourceView;
    public boolean numberInputActive;
    public long numberInputAt;
    public volatile String hardwareDecoder;
    public long wheelScrolledAt;
    public TextView detailText;
    public FlyMouseCursorView cursorView;
    public Thread loaderThread;
    public volatile LinkedHashSet blockedHosts;
    public boolean autoHidePending;
    public TextView subtitleView;
    public volatile boolean playerPrepared;
    public int maxSoftwarePixels;
    public Thread preloadThread;
    public volatile String surfaceMode;
    public volatile ScriptRunner scriptRunner;
    public float cursorX;
    public TextView statsText;
    public volatile boolean sessionActive;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String rtspTransport;
    public volatile DownloadTask downloadTask;
    public float cursorY;
    public volatile float videoAspect;
    public long bufferingStartedAt;
    public volatile boolean h264SpsCompatibility;
    public volatile boolean downloadRunning;
    public volatile float audioGain;
    public boolean muted;
    public long bufferingTotalMs;
    public volatile String videoScaleMode;
    public volatile int downloadProgress;
    public TextView bitrateView;
    public int lastVolume;
    public JSONArray playlistJson;
    public long playbackStartedAt;
    public AudioManager audioManager;
    public TextView channelName;
    public Runnable pendingAction;
    public HttpHelper mediaSessionHelper;
    public long firstExitTime;
    public volatile String resolutionMode;
    public volatile String liveDelayMode;
    public PlaybackSession playbackSession;
    public TextView infoText;
    public long infoShownAt;
    public ConfigSync configSync;
    public String playlistName;
    public long lastProgressAt;
    public volatile String webViewResolution;
    public boolean audioFocusHeld;
    public TextView channelEpg;
    public JSONObject settingsJson;
    public boolean settingsDirty;
    public boolean playlistLoaded;
    public long lastStallAt;
    public boolean ducked;
    public TextView infoView;
    public Channel currentChannel;
    public int stallCount;
    public volatile boolean webViewLoadImages;
    public WebInterface webInterface;
    public TextView numericChannelOverlay;
    public boolean infoVisible;
    public boolean channelSwitching;
    public boolean stalled;
    public volatile boolean webViewMinimalMode;
    public boolean webInterfaceReady;
    public TextView subtitleText;
    public boolean favoritesOnly;
    public volatile int currentSession;
    public boolean reconnecting;
    public volatile boolean webViewAutoPlaySniffed;
    public TextView infoView2;
    public boolean historyShown;
    public boolean cursorActive;
    public volatile String webViewUserAgent;
    public WifiManager.MulticastLock multicastLock;
    public ListView groupList;
    public boolean groupListFocused;
    public boolean lockedGroupsShown;
    public int groupListPosition;
    public volatile String webViewBrowserVersion;
    public int qrPort;
    public ListView channelList;
    public boolean playPauseOnEnter;
    public Channel pendingChannel;
    public int channelListPosition;
    public boolean epgFocused;
    public volatile boolean webViewAdBlock;
    public int screenWidth;
    public ListView epgList;
    public long channelListShownAt;
    public volatile String playingUrl;
    public int channelGroupIndex;
    public boolean epgReady;
    public volatile boolean webViewPageCover;
    public int screenHeight;
    public View epgColumn;
    public long listPanelShownAt;
    public int channelIndex;
    public boolean epgEnabled;
    public volatile boolean webViewWebRtcEnabled;
    public int sourceIndex;
    public boolean mouseMode;
    public boolean destroyed;
    public long channelSwitchedAt;
    public int selectedChannel;
    public boolean timeShiftPaused;
    public volatile boolean webViewUserScriptEnabled;
    public long mouseMovedAt;
    public float swipeStartX;
    public int backupIndex;
    public Thread timeShiftThread;
    public DirectVideoView swipeVideoView;
    public UiHost uiHost;
    public TextView epgToggle;
    public float swipeStartY;
    public volatile boolean wifiDirectExperimental;
    public DirectVideoView secondaryVideoView;
    public TextView favoriteButton;
    public boolean swiping;
    public int groupIndex;
    public boolean groupListMode;
    public Toast hintToast;
    public boolean paused;
    public long pausedAt;
    public boolean timeShiftAvailable;
    public volatile String clockLocation;
    public boolean exitPending;
    public long resumedAt;
    public FrameLayout overlayContainer;
    public volatile boolean showDebugInfo;
    public boolean dragging;
    public int refreshCount;
    public int recoveryCount;
    public int timeShiftOffset;
    public boolean overscanEnabled;
    public View bufferView;
    public AudioArtworkView audioArtworkView;
    public String menuTitle;
    public int sourceCount;
    public int timeShiftSpeed;
    public volatile boolean showLoadTiming;
    public boolean qrShown;
    public TextView statusView;
    public boolean menuShown;
    public long timeShiftStartedAt;
    public volatile boolean showColorDebugInfo;
    public AlertDialog confirmDialog;
    public ChannelListAdapter groupAdapter;
    public volatile boolean showNetworkSpeed;
    public boolean subListVisible;
    public ChannelListAdapter channelAdapter;
    public boolean optionsShown;
    public long optionsShownAt;
    public AppUpdater appUpdater;
    public volatile boolean showDate;
    public boolean playbackActive;
    public EpgProgramAdapter epgAdapter;
    public boolean verticalSwipe;
    public long lastBackTime;
    public NetworkInfo2 progressState;
    public volatile boolean showPlaybackPosition;
    public boolean listsInitialized;
    public boolean horizontalSwipe;
    public int menuIndex;
    public boolean confirmExit;
    public long lastWebBackTime;
    public QrCodeView qrCodeView;
    public volatile String dateTimeFormat;
    public boolean rememberLast;
    public float fontScale;
    public CacheStore cacheStore;
    public int optionIndex;
    public String optionKey;
    public int backPressCount;
    public View qrPanel;
    public volatile String epgUrl;
    public boolean leftHalfTouch;
    public Channel[] channels;
    public TimeSpan activeCatchup;
    public ExternalPlayer externalPlayer;
    public boolean externalPlayerUsed;
    public View backNavigationPrompt;
    public boolean seekGestureAllowed;
    public int channelCount;
    public boolean liveMode;
    public boolean gestureActive;
    public TimeShiftBuffer timeShiftBuffer;
    public long lastKeyTime;
    public TextView backPromptText;
    public volatile boolean flyMouseEnabled;
    public boolean showBitrate;
    public String lastToastText;
    public long channelsLoadedAt;
    public volatile HlsPlayer activeStatsPlayer;
    public long lastSeekAt;
    public Button backPromptOk;
    public volatile boolean autoSwitchSource;
    public int horizontalSlop;
    public StatsReporter statsReporter;
    public boolean epgListActive;
    public HistoryStore historyStore;
    public boolean reverseChannelKeys;
    public long seekTarget;
    public PlaylistRepository playlistRepository;
    public volatile int autoSwitchSourceSeconds;
    public DecodeHintCache decodeHintWorker;
    public int historyIndex;
    public boolean backgroundMode;
    public IjkMediaPlayer ijkPlayer;
    public ScheduleTimer scheduleTimer;
    public Toast toast;
    public long lastToastAt;
    public HlsPlayer channelController;
    public boolean autoHideInfo;
    public boolean playerReleasing;
    public ManagementServer managementServer;
    public volatile boolean autoUpdateChannelList;
    public float downX;
    public ServerSession seekController;
    public int playerRetries;
    public WifiDirectController wifiDirect;
    public float downY;
    public String lastChannelKey;
    public boolean permissionRequested;
    public DeviceInfoRefresher networkStats;
    public int touchSlop;
    public boolean restoreLast;
    public WebSourceResolver webSourceResolver;
    public IjkMediaPlayer preloadPlayer;
    public boolean castReceiverStarted;
    public volatile long castPosition;
    public int topEdge;
    public PlaybackOverlayView playbackOverlay;
    public WebSourceManager webSourceManager;
    public boolean webSourcesEnabled;
    public PlayerSlot standbySlot;
    public IjkMediaPlayer standbyPlayer;
    public int bottomEdge;
    public boolean edgeTouchActive;
    public boolean webSourceLoading;
    public PreloadTask preloadTask;
    public volatile long castDuration;
    public boolean gesturesEnabled;
    public long webSourceStartedAt;
    public boolean localNetworkPermissionRequested;
    public volatile long downloadedBytes;
    public boolean volumeGesture;
    public boolean resumed;
    public int webSourceIndex;
    public boolean pendingManagementOpen;
    public boolean backupPending;
    public volatile long totalBytes;
    public boolean brightnessGesture;
    public View rootView;
    public GestureRunnable gestureListener;
    public boolean rootReady;
    public volatile boolean reverseKeys;
    public volatile long downloadStartedAt;
    public boolean seekGesture;
    public int focusedIndex = -1;
    public float lastRate = -1.0F;
    public final GestureRouter displayState = new GestureRouter();
    public final ListViewSelectionScroller listState = new ListViewSelectionScroller();
    public final IntervalCounter clickCounter = new IntervalCounter();
    public final IntervalCounter errorCounter = new IntervalCounter();
    public final LinkedHashMap groupChannels = new LinkedHashMap<>();
    public final LinkedHashMap groupPositions = new LinkedHashMap<>();
    public String currentGroupName = "";
    public String currentChannelName = "";
    /**
     * Uses the device locale, unlike timeWeekFormat and fullDateFormat, which are pinned to
     * Locale.CHINA.
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTaskRunner hideOverlayRunnable = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner hideListRunnable = new ActivityTaskRunner(this, 12);
    public final ActivityTaskRunner hideMenuRunnable = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner numberInputTimeout = new ActivityTaskRunner(this, 17);
    public final ActivityTaskRunner progressRunnable = new ActivityTaskRunner(this, 26);
    public final SimpleDateFormat timeWeekFormat;
    public final SimpleDateFormat fullDateFormat;
    public final SimpleDateFormat timeFormat;
    public float subtitleSize;
    public final KeyRepeatGuard keyRepeatGuard;
    public volatile boolean epgEnabled2;
    public final ActivityCallback startCallback;
    public String searchText;
    public int lastIndex;
    public int searchChannel;
    public int lastSourceIndex2;
    public int pendingGroup;
    public long pendingSince;
    public String pendingKey;
    public final Object playerLock;
    public final ActivityCallback channelHandler;
    public final ActivityCallback errorCallback;
    public final Object epgLock;
    public final ActivityCallback epgCallback;
    public final ActivityTaskRunner epgRunnable;
    public final ActivityTaskRunner statusRunnable;
    public final LruCache logoCache;
    public int epgGroup;
    public int epgChannel;
    public final CpuStatsPoller cpuStatsPoller;
    public int hoverIndex;
    public int menuFocus;
    public final Object scriptLock;
    public String lastUrl;
    public String lastReferer;
    public String lastUserAgent;
    public final LinkedHashMap headerOverrides;
    public int viewportWidth;
    public int viewportHeight;
    public int subtitleTrack;
    public int programTrack;
    public String videoTrackName;
    public String audioTrackName;
    public String subtitleTrackName;
    public String programName;
    public int aspectMode;
    public int[] selectedTracks;
    public String lastError;
    public String logoUrl;
    public int epgDayOffset;
    public String epgTitle;
    public final LinkedHashMap epgCache;
    public final LinkedHashMap logoUrls;
    public String playlistUrl;
    public int playlistIndex;
    public int sourceSelection;
    public int epgOffset;
    public int lastGroup;
    public int lastChannelIndex;
    public int lastSourceIndex;
    public int volumeStep;
    public int channelStep;
    public long playStartTime;
    public long prepareTime;
    public long firstFrameTime;
    public final SpeedMeter speedMeter;
    public final BitrateMeter bitrateMeter;
    public long lastBitrateAt;
    public final long[] bitrateSamples;
    public final long[] speedSamples;
    public long lastSpeedAt;
    public float frameRate;
    public String resolution;
    public String videoInfo;
    public String audioInfo;
    public int videoHeight;
    public int decoderType;
    public String errorText;
    public final TrackSelection defaultTrackSelection;
    public final Object downloadLock;
    public final LinkedHashMap scriptResults;
    public CountDownLatch scriptLatch;
    public volatile String uiScaleMode;
    public volatile float webViewPageScale;
    public volatile String webViewUserScripts;
    public String castRtspTransport;
    public String proxyUrl;
    public volatile String[] epgUrls;
    public volatile String castHostUrl;
    public volatile String downloadError;
    public volatile long castStartedAt;
    public volatile long lastCastPoll;
    public volatile long castSeekTarget;
    public volatile long castStopAt;
    public volatile String castDevice;
    public volatile long castUpdatedAt;
    public volatile long castDurationUpdatedAt;
    public volatile int subtitleSizePercent;
    public volatile int castVolumeTarget;
    public final AtomicInteger requestCounter;
    public volatile int volumePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOffsetPercent;
    public volatile String subtitleShadow;
    public volatile float subtitleScale;
    public float uiScaleFactor;
    public float screenDiagonal;
    public final SampleWindow scaleHelper;
    public String channelNumberInput;
    public final LinkedHashSet favoriteChannelKeys;
    public final Paint textPaint;
    public int verticalSlop;
    public int cursorColor;
    public final HintTaskQueue hintQueue;
    public int touchGroup;
    public int touchChannel;
    public final SeekState seekState;
    public final ActivityTaskRunner restoreRunnable;
    public final FocusRunnable focusRunnable;
    public final ActivityTaskRunner hideCursorRunnable;
    public final ActivityTaskRunner wheelRunnable;
    public int pageSize;
    public final LinkedHashSet pendingIds;
    public int toastIndex;
    public final IdQueue pendingQueue;
    public int dialogIndex;
    public String dialogText;
    public long dialogShownAt;
    public int errorCode;
    public final IdQueue retryQueue;
    public final StatsCollector statsCollector;
    public final DecodeStats decodeStats;
    public final FrameStats frameStats;
    public final ActivityTaskRunner watchdogRunnable;

    public MainActivity() {
        Locale locale;
        // Pinning Locale.CHINA keeps the weekday text from the E pattern the same whatever the
        // device language is. The same locale is reused for fullDateFormat below.
        timeWeekFormat = new SimpleDateFormat("HH:mm E", locale = Locale.CHINA);
        fullDateFormat = new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm:ss E", locale);
        // Plain hours and minutes carry no locale-dependent words, so the device default is enough
        // here.
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        subtitleSize = 12.0F;
        keyRepeatGuard = new KeyRepeatGuard();
        epgEnabled2 = true;
        startCallback = new ActivityCallback(this, 0);
        searchText = "";
        lastIndex = -1;
        searchChannel = -1;
        lastSourceIndex2 = -1;
        pendingGroup = -1;
        pendingSince = -1L;
        pendingKey = "";
        playerLock = new Object();
        channelHandler = new ActivityCallback(this, 1);
        errorCallback = new ActivityCallback(this, 2);
        epgLock = new Object();
        epgCallback = new ActivityCallback(this, 3);
        epgRunnable = new ActivityTaskRunner(this, 1);
        statusRunnable = new ActivityTaskRunner(this, 7);
        // Without a sizeOf override, LruCache counts entries, so this holds up to 64 logos before
        // the least recently used one is evicted.
        logoCache = new LruCache<>(64);
        epgGroup = -1;
        epgChannel = -1;
        cpuStatsPoller = new CpuStatsPoller();
        hoverIndex = -1;
        menuFocus = -1;
        scriptLock = new Object();
        lastUrl = "";
        lastReferer = "";
        lastUserAgent = "";
        headerOverrides = new LinkedHashMap<>();
        viewportWidth = -1;
        viewportHeight = -1;
        subtitleTrack = -1;
        programTrack = -1;
        videoTrackName = "";
        audioTrackName = "";
        subtitleTrackName = "";
        programName = "";
        aspectMode = -1;
        // One slot per track kind, each starting at -1 so that no track counts as chosen before
        // the player reports any.
        selectedTracks = new int[]{-1, -1, -1};
        lastError = "";
        logoUrl = "";
        epgDayOffset = -1;
        epgTitle = "";
        epgCache = new LinkedHashMap<>();
        logoUrls = new LinkedHashMap<>();
        playlistUrl = "";
        playlistIndex = -1;
        sourceSelection = -1;
        epgOffset = -1;
        lastGroup = -1;
        lastChannelIndex = -1;
        lastSourceIndex = -1;
        volumeStep = 1;
        channelStep = 1;
        playStartTime = -1L;
        prepareTime = -1L;
        firstFrameTime = -1L;
        speedMeter = new SpeedMeter();
        bitrateMeter = new BitrateMeter();
        lastBitrateAt = -1L;
        bitrateSamples = new long[6];
        speedSamples = new long[6];
        lastSpeedAt = -1L;
        frameRate = -1.0F;
        resolution = "";
        videoInfo = "";
        audioInfo = "";
        videoHeight = -1;
        decoderType = -1;
        errorText = "";
        defaultTrackSelection = new TrackSelection();
        downloadLock = new Object();
        scriptResults = new LinkedHashMap<>();
        // A count of zero makes await() return at once, so waiting is harmless until a real latch
        // is put in its place.
        scriptLatch = new CountDownLatch(0);
        uiScaleMode = "standard";
        webViewPageScale = 1.0F;
        webViewUserScripts = "[]";
        castRtspTransport = "tcp";
        proxyUrl = "";
        epgUrls = new String[0];
        castHostUrl = "";
        downloadError = "";
        castStartedAt = -1L;
        lastCastPoll = -1L;
        castSeekTarget = -1L;
        castStopAt = -1L;
        castDevice = "";
        castUpdatedAt = -1L;
        castDurationUpdatedAt = -1L;
        subtitleSizePercent = -1;
        castVolumeTarget = -1;
        requestCounter = new AtomicInteger();
        volumePercent = 100;
        subtitlePosition = "bottom";
        subtitleOffsetPercent = 50;
        subtitleShadow = "standard";
        subtitleScale = 1.0F;
        uiScaleFactor = 1.0F;
        screenDiagonal = -1.0F;
        scaleHelper = new SampleWindow(7);
        channelNumberInput = "";
        favoriteChannelKeys = new LinkedHashSet<>();
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG.
        textPaint = new Paint(1);
        verticalSlop = -1;
        cursorColor = -1;
        hintQueue = new HintTaskQueue();
        touchGroup = -1;
        touchChannel = -1;
        seekState = new SeekState();
        restoreRunnable = new ActivityTaskRunner(this, 8);
        focusRunnable = new FocusRunnable(this);
        hideCursorRunnable = new ActivityTaskRunner(this, 9);
        wheelRunnable = new ActivityTaskRunner(this, 10);
        pageSize = 1;
        pendingIds = new LinkedHashSet<>();
        toastIndex = -1;
        pendingQueue = new IdQueue();
        dialogIndex = -1;
        dialogText = "";
        dialogShownAt = -1L;
        errorCode = -1;
        retryQueue = new IdQueue();
        statsCollector = new StatsCollector();
        decodeStats = new DecodeStats();
        frameStats = new FrameStats();
        watchdogRunnable = new ActivityTaskRunner(this, 2);
    }

    /**
     * Full-screen player activity. onCreate restores settings from the "tv_player" preferences,
     * rebuilds the channel groups, picks the channel to resume and starts playback.
     */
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
        this.maxSoftwarePixels = lowRamDevice && totalMem > 0L && totalMem < 1073741824L ? 2073600 : 0;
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

        applyWindowFlags();

        // Every findViewById below depends on this layout being inflated first.
        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.root);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        setupViews();
        channelCard = findViewById(R.id.channel_bar);
        listPanel = findViewById(R.id.channel_list_panel);
        channelProgress = (LoadingSpinnerView) findViewById(R.id.channel_progress);
        clockView = (TextView) findViewById(R.id.video_clock);
        detailText = (TextView) findViewById(R.id.video_position);
        subtitleView = (TextView) findViewById(R.id.video_date);

        statsText = (TextView) findViewById(R.id.debug_info_overlay);
        ((TextView) statsText)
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
        wifiDirect = new WifiDirectController(this, remoteControlApi);

        cursorView = (FlyMouseCursorView) findViewById(R.id.fly_mouse_cursor);
        infoView2 = (TextView) findViewById(R.id.management_url);
        qrCodeView = (QrCodeView) findViewById(R.id.management_qr);
        qrPanel = findViewById(R.id.management_panel);
        backNavigationPrompt = findViewById(R.id.back_navigation_prompt);
        backPromptText = (TextView) findViewById(R.id.back_prompt_text);
        backPromptOk = (Button) findViewById(R.id.back_prompt_ok);

        rootView.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));

        groupList = (ListView) findViewById(R.id.channel_group_list);
        channelList = (ListView) findViewById(R.id.channel_list);
        epgList = (ListView) findViewById(R.id.epg_list);
        epgColumn = findViewById(R.id.epg_column);
        epgToggle = (TextView) findViewById(R.id.epg_toggle);
        favoriteButton = (TextView) findViewById(R.id.epg_favorite);
        epgToggle.setOnClickListener(new MainClickListener(this, 0));
        favoriteButton.setOnClickListener(new MainClickListener(this, 1));
        bufferView = findViewById(R.id.channel_epg_divider);
        statusView = (TextView) findViewById(R.id.epg_status);

        groupAdapter = new ChannelListAdapter(this, scaleHelper);
        channelAdapter = new ChannelListAdapter(this, scaleHelper);

        PlaybackBridge favoriteToggle = new PlaybackBridge(this);
        channelAdapter.favorites = favoriteToggle;
        epgAdapter = new EpgProgramAdapter(this, scaleHelper);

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
        reverseKeys = prefs.getBoolean("reverse_up_down", false);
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
                this.webViewUserScripts = normalizeScripts(new JSONArray(webViewUserScripts));
            } else {
                String legacyWebViewScript = prefs.getString("web_view_user_script", "");
                this.webViewUserScripts = wrapLegacyScript(legacyWebViewScript);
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
        this.dateTimeFormat = normalizeClockFormat(prefs.getString("date_time_format", "date_time_week"));
        this.epgEnabled2 = prefs.getBoolean("epg_enabled", true);
        String epgUrlsJson = prefs.getString("epg_urls_v2", "");
        String[] loadedEpgUrls;
        try {
            // v2 stores a JSON array of URLs. Without it, the legacy single epg_url goes through
            // the same normalizer. If the v2 JSON is bad, the legacy key is tried, and if that
            // also fails the list is empty.
            loadedEpgUrls = epgUrlsJson.length() > 0
                    ? parseNodeUrls(new JSONArray(epgUrlsJson))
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
        applyUiScale(this.rootView.getWidth(), this.rootView.getHeight(), true);

        this.groupListMode = isTelevision();

        playlistRepository = new PlaylistRepository(this);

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
        ChannelGuide.setGroups(builtInGroups, playlistRepository.prefs.getBoolean("favorites_group_visible", true));
        refreshChannelGroups();

        // Storage permission is only needed when an enabled source points at local storage
        if (Build.VERSION.SDK_INT >= 23) {
            PlaylistRepository repo = playlistRepository;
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
        siteLoader = new SiteLoader(this);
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
        appUpdater = new AppUpdater(this);
        ActivityActionTask updateCallback = new ActivityActionTask(this, 2);
        appUpdater.onUpdateCallback = updateCallback;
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
            this.channelIndex = 0;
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
                        this.channelIndex = favoriteIndex;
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
            this.channelIndex = ChannelGuide.channelIndexFor(
                    getCurrentGroup().channels,
                    prefs.getInt("last_channel_index_v2", 0));
        } else {
            selectDefaults();
        }
        groupIndex = channelGroupIndex;

        if (!backgroundMode) {
            selectGroup(groupIndex);
        } else {
            // 8 is View.GONE, so the panel takes no layout space in low-resource mode.
            listPanel.setVisibility(8);
        }

        try {
            // With no snapshot, playback starts at source 0. A restored snapshot sets backupIndex
            // to 1 before resuming through the catchup-or-live path.
            if (lastChannelTarget == null) {
                selectSource(channelIndex, 0);
            } else {
                backupIndex = 1;
                playCatchupOrLive(channelIndex);
            }
        } catch (Exception playerError) {
            Log.e("MainActivity", "Unable to start player", playerError);
            showMessage(getCurrentChannel().name, "启动失败: " + playerError.getMessage());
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

    @Override
    public final void onDestroy() {
        // These two steps also run in onStop. Repeating them is harmless: releaseCatchupProxy
        // returns early once channelController is null.
        cancelPendingTask();
        releaseCatchupProxy();
        ChannelPluginHost cp = channelPage;
        if (cp != null) {
            cp.released = true;
            cp.close();
            cp.executor.shutdownNow();
        }
        GestureRunnable cl = gestureListener;
        if (cl != null) {
            rootView.removeCallbacks(cl);
            gestureListener = null;
        }
        lastSourceIndex2 = -1;
        if (hintToast != null) hintToast.cancel();
        if (toast != null) toast.cancel();
        if (channelCard != null) {
            channelCard.removeCallbacks(restoreRunnable);
        }
        displayState.reset();
        // Release the last cached host pointer when it belongs to this Activity.
        if (UiSkinManager.lastContext.get() == this) UiSkinManager.lastContext.clear();
        DecodeHintCache worker = decodeHintWorker;
        // The released flag makes this teardown run at most once per worker.
        if (worker != null && !worker.released) {
            worker.released = true;
            worker.invalidate();
            HintTaskQueue q = worker.hintQueue;
            q.clear();
            q.executor.shutdownNow();
            // The last step goes through the worker's handler because the queue executor was just
            // shut down.
            worker.handler.post(new DatabaseTask(worker, 0));
        }
        releasePlayer();
        DeviceInfoRefresher ns = networkStats;
        if (ns != null) ns.release();
        destroyed = true;
        cancelTimers();
        // The field is cleared before interrupt, so it never refers to a thread that has already
        // been told to stop. interrupt() does not wait for that thread to finish.
        Thread st = preloadThread;
        preloadThread = null;
        if (st != null) st.interrupt();
        // The counter is incremented rather than reset, so a value captured before destroy no
        // longer matches it.
        refreshCount++;
        removeOverlayView();
        cancelTimeout();
        CpuStatsPoller cs = cpuStatsPoller;
        cs.released = true;
        cs.stopPolling();
        cs.clearStats();
        // A null token removes every pending callback and message on that handler.
        cs.handler.removeCallbacksAndMessages(null);
        cs.pollExecutor.shutdownNow();
        cs.statsExecutor.shutdownNow();
        cs.sampleExecutor.shutdownNow();
        HintTaskQueue q = hintQueue;
        q.clear();
        q.executor.shutdownNow();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        HttpHelper msh = mediaSessionHelper;
        // In this class the helper only exists on API 21 and above, so MediaSession is present
        // whenever this cast runs.
        if (msh != null) {
            ((MediaSession) msh.session).release();
        }
        currentChannel = null;
        if (playbackSession != null) playbackSession.close();
        if (rootView != null) rootView.removeCallbacks(keyRepeatGuard);
        if (ActivityHolder.current.get() == this) ActivityHolder.current.clear();
        resetMouseCursor(true);
        // Bumped so any session number captured earlier differs from the current one.
        currentSession = currentSession + 1;
        clearChannelInput();
        // Passes whether the Activity is finishing for good or only being recreated.
        disarmCrashRecovery(isFinishing());

        if (rootView != null) {
            rootView.removeCallbacks(channelHandler);
            rootView.removeCallbacks(progressRunnable);
            rootView.removeCallbacks(statusRunnable);
        }

        if (backNavigationPrompt != null) {
            backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        }

        scheduleHideOverlay();

        if (appUpdater != null) {
            // The updater is stopped and its callback cut before its dialogs are dismissed and
            // dropped.
            appUpdater.stopped = true;
            appUpdater.callback = null;
            if (appUpdater.promptDialog != null) {
                appUpdater.promptDialog.dismiss();
                appUpdater.promptDialog = null;
            }
            if (appUpdater.progressDialog != null) {
                appUpdater.progressDialog.dismiss();
                appUpdater.progressDialog = null;
            }
        }

        if (managementServer != null) {
            managementServer.close();
            managementServer = null;
        }

        if (seekController != null) {
            seekController.close();
            seekController = null;
        }

        if (wifiDirect != null) {
            wifiDirect.close();
            wifiDirect = null;
        }

        if (webSourceView != null) webSourceView.release();

        stopPlayback2();
        stopPlayback(false);

        if (webSourceResolver != null) webSourceResolver.release();
        if (remoteHelper != null) remoteHelper.stop();
        if (playlistStore != null) playlistStore.release();

        if (activeStatsPlayer != null)
            activeStatsPlayer.close();

        if (videoView != null) {
            videoView.callback = null;
            videoView.videoSizeListener = null;
            // Removing the view as SurfaceHolder callback stops surface events from reaching it
            // after teardown.
            videoView.surfaceView.getHolder().removeCallback(videoView);
        }

        if (swipeVideoView != null) {
            swipeVideoView.callback = null;
            swipeVideoView.videoSizeListener = null;
            swipeVideoView.surfaceView.getHolder().removeCallback(swipeVideoView);
        }
        // The framework callback runs last, after all of this Activity's resources are released.
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        cpuStatsPoller.clearStats();
        if (audioArtworkView != null && audioArtworkView.ui != null) {
            audioArtworkView.ui.trimMemory();
        }
        if (webSourceView != null) webSourceView.releaseCaches();
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window the orientation is left free so the split can size the window;
            // otherwise landscape is forced.
            int expected = isInMultiWindowMode ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // Skips the call when the value already matches, so no redundant orientation request
            // is made.
            if (getRequestedOrientation() != expected) setRequestedOrientation(expected);
        }
        applyWindowFlags();
        // Entering multi-window reactivates playback; leaving it does not deactivate anything
        // here.
        if (isInMultiWindowMode) setActive2(true);
        View root = rootView;
        if (root != null) {
            root.post(new ActivityTaskRunner(this, 6));
        }
        Log.i("MainActivity", "Multi-window mode changed active=" + isInMultiWindowMode);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only this action is handled. setIntent is not called, so getIntent() keeps returning the
        // launch intent.
        if (intent != null && "xiao.bu.tv.OPEN_MANAGEMENT".equals(intent.getAction())) {
            updateLayoutMode();
        }
    }

    @Override
    public final void onPause() {
        pausePlayer();
        if (networkStats != null) networkStats.release();
        resetMouseCursor(true);
        // A paused window that is still visible, as in split screen, stays active.
        if (!WindowVisibility.isVisible(this)) setActive2(false);
        super.onPause();
    }

    /**
     * Handles permission callbacks for nearby-device discovery, LAN access and channel loading.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4206) {
            permissionRequested = false;
            // grantResults is empty when the request is interrupted, and this treats that as
            // denied. Only the first result is examined.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Same-network access remains usable without this permission.
            WifiDirectController epg = wifiDirect;
            if (epg != null) epg.onPermissionResult(granted);
            if (!granted) {
                Toast.makeText(this, "未允许附近设备发现，将继续使用局域网连接", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 4205) {
            localNetworkPermissionRequested = false;
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The pending open is read and cleared before the grant check, so a denial drops it
            // instead of replaying it on a later grant.
            boolean pending = pendingManagementOpen;
            pendingManagementOpen = false;
            if (!granted) {
                Toast.makeText(this, "未允许局域网设备访问权限", Toast.LENGTH_LONG).show();
                return;
            }
            if (pending) {
                openHomeOrMenu();
            }
        } else if (requestCode == 4201) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
            ChannelGuide.setChannels(playlistRepository.loadChannels());
            rebuildChannelGroups();
            if (listPanel.getVisibility() == View.VISIBLE) {
                int hint0 = findCurrentChannelIndexes()[0];
                // A negative index means the current channel is not in the reloaded list, so the
                // default channel is selected instead.
                selectGroup(hint0 < 0 ? ChannelGuide.defaultChannelIndex() : hint0);
            }
            epgAdapter.notifyDataSetChanged();
            refreshChannelInfo();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        String[] uiIds = UiSkinManager.uiIds;
        // Held weakly so this static does not keep a destroyed Activity alive; onDestroy clears it
        // only if it still points here.
        UiSkinManager.lastContext = new WeakReference<>(this);
        Context ctx = getApplicationContext();
        String selectedUi = ctx.getSharedPreferences("tv_ui", MODE_PRIVATE)
                .getString("selected", "builtin");
        // An unknown stored skin id is replaced by "builtin" and written back, so the bad value is
        // not read again on the next resume.
        if (!UiSkinManager.isKnownUi(selectedUi)) {
            ctx.getSharedPreferences("tv_ui", MODE_PRIVATE)
                    .edit().putString("selected", "builtin").apply();
            selectedUi = "builtin";
        }
        // With "builtin" selected and no skin loaded, nothing is scheduled. If the loaded skin
        // already matches, only a refresh is posted; otherwise the skin is loaded on the
        // background executor.
        if (!"builtin".equals(selectedUi) || UiSkinManager.currentUi != null) {
            if (UiSkinManager.currentUi != null && UiSkinManager.currentUi.name.equals(selectedUi)) {
                UiSkinManager.mainHandler.post(new UiRefreshTask(2));
            } else {
                Context appCtx = ctx.getApplicationContext();
                DispatchTask2 r = new DispatchTask2(appCtx, selectedUi, 9);
                UiSkinManager.executor.execute(r);
            }
        }
        // Create the media session once it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Created at most once and kept across resumes; onDestroy releases the session. In
            // this class it is only created on API 21 and above.
            if (mediaSessionHelper == null) {
                mediaSessionHelper = new HttpHelper(this, new ActivityTaskRunner(this, 3), new ActivityTaskRunner(this, 4));
            }
        }
        if (mediaPlayer != null) {
            requestAudioFocus();
            reattachPlayer();
        }
        setActive2(true);
        refreshDisplay();
        applyWindowFlags();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Only activates when the window is actually visible.
        if (WindowVisibility.isVisible(this)) setActive2(true);
    }

    @Override
    public final void onStop() {
        cancelPendingTask();
        releaseCatchupProxy();
        setActive2(false);
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_MODERATE (5) is ignored. Level 10 and every higher level,
        // including the background levels, trims the same caches as onLowMemory.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            cpuStatsPoller.clearStats();
            if (audioArtworkView != null && audioArtworkView.ui != null) {
                audioArtworkView.ui.trimMemory();
            }
            if (webSourceView != null) webSourceView.releaseCaches();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyWindowFlags();
    }

    public final void hideWebPanel() {
        qrPanel.setVisibility(View.GONE);
        // Focus goes back to the root so key input does not target the hidden panel.
        rootView.requestFocus();
    }

    public final void applyUiScale(int viewportW, int viewportH, boolean forceLayout) {
        if (rootView == null || channelCard == null || listPanel == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The passed viewport is used only when both sides are positive; otherwise the whole
        // display size is used.
        int sourceW = viewportW > 0 && viewportH > 0 ? viewportW : dm.widthPixels;
        int sourceH = viewportW > 0 && viewportH > 0 ? viewportH : dm.heightPixels;
        // Estimate the physical screen diagonal from the display's real metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        // xdpi/ydpi 不可信（<20 或 >400）视为未知（-1.0f）。
        int metricsW = metrics.widthPixels;
        int metricsH = metrics.heightPixels;
        if (metricsW <= 0 || metricsH <= 0 || metrics.xdpi < 20f || metrics.ydpi < 20f
                || metrics.xdpi > 400f || metrics.ydpi > 400f) {
            screenDiagonal = -1.0f;
        } else {
            // Worked example: 1920x1080 pixels at xdpi = ydpi = 40 gives 48 x 27 inches, a
            // diagonal of about 55.07, which is kept because it lies inside the accepted range.
            double widthInches = metricsW / metrics.xdpi;
            double heightInches = metricsH / metrics.ydpi;
            float diagInches = (float) Math.sqrt(heightInches * heightInches + widthInches * widthInches);
            // 超出 32~100 寸当未知（-1.0f）
            screenDiagonal = (diagInches >= 32f && diagInches <= 100f) ? diagInches : -1.0f;
        }
        float scale = MediaUtils.computeScale(sourceW, sourceH, uiScaleMode, dm.density);
        boolean sizeChanged = sourceW != viewportWidth || sourceH != viewportHeight;
        // Scales within 0.001 count as unchanged, so float noise from computeScale does not
        // trigger a full relayout.
        boolean scaleChanged = !(Math.abs(scale - uiScaleFactor) < 0.001f);
        // screenDiagonal has already been refreshed at this point, so it is recomputed on every
        // call even when no relayout follows.
        if (!forceLayout && !sizeChanged && !scaleChanged) return;
        // The new scale and viewport are stored before the layout calls below, so those calls see
        // the new values.
        uiScaleFactor = scale;
        viewportWidth = sourceW;
        viewportHeight = sourceH;
        if (UiSkinManager.currentUi != null && uiHost != null
                && Math.abs(lastRate - computeDiagonal()) > 0.001f) {
            refreshLayout();
        }
        // With a skin loaded, the two overlays and bitrateView keep their size here; only the
        // shared panels and subtitles are rescaled.
        if (UiSkinManager.currentUi == null) {
            scaleHelper.applyScaleToView(channelCard, scale);
            scaleHelper.applyScaleToView(listPanel, scale);
        }
        scaleHelper.applyScaleToView(qrPanel, scale);
        scaleHelper.applyScaleToView(backNavigationPrompt, scale);
        scaleHelper.applyScaleToView(numericChannelOverlay, scale);
        if (UiSkinManager.currentUi == null)
            scaleHelper.applyScaleToView(bitrateView, scale);
        if (!(Math.abs(groupAdapter.scale - scale) < 0.001f)) {
            groupAdapter.scale = scale;
            groupAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(channelAdapter.scale - scale) < 0.001f)) {
            channelAdapter.scale = scale;
            channelAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(epgAdapter.scale - scale) < 0.001f)) {
            epgAdapter.scale = scale;
            epgAdapter.measuredWidth = 0;
            epgAdapter.notifyDataSetChanged();
        }
        if (webSourceView != null) webSourceView.setInterfaceScale(scale);
        layoutColumns();
        updateOverlayLayout();
        layoutClockView(sourceW, sourceH);
        Log.i("MainActivity", "Native UI scale mode=" + uiScaleMode + " factor=" + scale + " viewport=" + sourceW + "x" + sourceH + " densityDpi=" + dm.densityDpi + " diagonal=" + screenDiagonal);
    }

    public final void setSubListVisible(boolean visible) {
        subListVisible = visible;
        updateChannelHighlight();
        // Showing the sub-list, or hiding it while favoriteButton or epgList has focus, moves
        // focus to channelList.
        if (visible || favoriteButton.hasFocus() || epgList.hasFocus()) channelList.requestFocus();
    }

    public final boolean isDolbyAudio(String url) {
        if (isCachedSource(url)) return false;
        if (!AudioSupport.supportsAtmos()) return false;
        // Cached sources are never reported as Dolby, and neither are devices without Atmos
        // support. Lowercasing with Locale.US keeps the "ddp_joc" match independent of the device
        // language.
        return (activeStatsPlayer != null && activeStatsPlayer.atmos)
                || (url != null && url.toLowerCase(Locale.US).contains("ddp_joc"));
    }

    public final void adjustVolume(int keyCode) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Any key other than VOLUME_UP lowers the volume.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    public final void releaseCatchupProxy() {
        HlsPlayer proxy = channelController;
        channelController = null;
        lastIndex = -1;
        if (proxy == null) return;
        // The release runs on its own thread so the caller does not wait for it. The field and
        // lastIndex are reset first, so a second call is a no-op.
        Thread releaseThread = new Thread(new DelayedRestart(proxy, 1), "catchup-proxy-release");
        releaseThread.start();
    }

    public final boolean isListUnderCursor(ListView list) {
        if (list == null || !list.isShown() || cursorView == null || rootView == null) return false;
        Rect listRect = new Rect();
        // false means the list is fully clipped, so the cursor cannot be over it.
        if (!list.getLocalVisibleRect(listRect)) return false;
        ((ViewGroup) rootView).offsetDescendantRectToMyCoords(list, listRect);
        cursorView.syncPosition();
        int cursorX = (int) cursorView.cursorX;
        cursorView.syncPosition();
        return listRect.contains(cursorX, (int) cursorView.cursorY);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowFlags();
        View rootView = this.rootView;
        if (rootView != null) {
            // Posted rather than run inline, so it runs on a later turn of the message loop, after
            // this configuration change has been dispatched.
            rootView.post(new ActivityTaskRunner(this, 5));
        }
    }

    /**
     * Back presses unwind layers: each press closes only the topmost open layer and returns, so the
     * order of the checks below is the order in which layers close.
     */
    @Override
    public final void onBackPressed() {
        if (displayState.hasOverlay()) {
            ProgramListener __v = (ProgramListener) displayState.target;
            if (__v != null) {
                __v.onSelectionChanged(-1, 1);
                return;
            }
        }
        if (playbackOverlay != null && playbackOverlay.isControlsVisible()) {
            playbackOverlay.hide();
            return;
        }
        if (overlayContainer != null) { refreshAfterToggle(true); return; }
        cancelPendingSwitch();
        clearChannelInput();
        if (qrPanel.getVisibility() == View.VISIBLE) {
            hideWebPanel();
            return;
        }
        if (listPanel.getVisibility() == View.VISIBLE) {
            setChannelPanelVisible(true);
            return;
        } else {
            if (channelPage != null && channelPage.isVisible()) {
                // 频道页：先交给插件，再让 WebView 回退，否则 5 秒内再按一次关闭频道页
                final ChannelPluginHost cp = channelPage;
                boolean consumed = false;
                if (cp.isVisible()) {
                    ChannelPlugin plugin = cp.channelPlugin;
                    if (plugin instanceof ChannelPlugin.NativePage) {
                        try {
                            // A plugin that returns true keeps the press, and nothing else runs
                            // for it.
                            consumed = ((ChannelPlugin.NativePage) plugin).onBack();
                        } catch (RuntimeException | LinkageError e) {
                            cp.onPluginError("back", e);
                            consumed = true;
                        }
                    }
                }
                if (!consumed) {
                    WebView webView;
                    if (cp.isVisible() && (webView = cp.webView) != null && webView.canGoBack()) {
                        cp.webView.goBack();
                    } else {
                        long now = SystemClock.elapsedRealtime();
                        // Times come from elapsedRealtime, so wall-clock changes don't move the
                        // window. A first press at 10000 ms and a second at 14500 ms gives 4500 ≤
                        // 5000 and closes the page; at 15001 ms it re-arms instead.
                        if (firstBackPressTime > 0 && now - firstBackPressTime <= 5000) {
                            firstBackPressTime = 0;
                            resetState();
                            channelPage.release();
                            clearErrorOnUi();
                            resetPlaybackUi(true);
                            return;
                        }
                        firstBackPressTime = now;
                        // Clears the app-exit arming so an earlier exit press can't combine with
                        // this prompt.
                        firstExitTime = 0;
                        showBackPrompt(true);
                        return;
                    }
                }
                // The plugin or the WebView used the press, so the pending close is dropped.
                firstBackPressTime = 0;
                firstExitTime = 0;
                resetState();
                return;
            }
            // Reached only when no channel page is visible, so its close arming no longer applies.
            firstBackPressTime = 0;
            if (activeCatchup != null) {
                exitLiveTvMode();
                return;
            }
            if (webSourceView != null && webSourceView.isActive()) {
                if (webSourceView.handleBack()) return;
            }
            if (playbackSession != null && playbackSession.hasUrl()) {
                playbackSession.stop();
                return;
            }
            if (stopPlayback()) return;
            long now = SystemClock.elapsedRealtime();
            if (webSourceView != null && webSourceView.isActive()) {
                // 2 秒内连按三次返回：强制退出网页源
                if (lastBackTime != 0 && now - lastBackTime <= 2000) {
                    // Counted before goBack, so three quick presses exit even while the page still
                    // has history.
                    backPressCount++;
                } else {
                    lastBackTime = now;
                    backPressCount = 1;
                }
                if (backPressCount >= 3) {
                    resetSession();
                    clearErrorOnUi();
                    resetPlaybackUi(true);
                    return;
                }
                if (webSourceView.goBack()) {
                    // 网页已自行回退，不积累退出提示
                    lastWebBackTime = 0;
                    return;
                }
                // 5 秒内再按一次返回：退出网页源
                if (lastWebBackTime > 0 && now - lastWebBackTime <= 5000) {
                    resetSession();
                    clearErrorOnUi();
                    resetPlaybackUi(true);
                    return;
                }
                firstExitTime = 0;
                lastWebBackTime = now;
                showBackPrompt(true);
                return;
            }
            resetState();
            // With a skin UI active, the app exits without the double-press prompt.
            if (UiSkinManager.currentUi != null) {
                hideAndExit();
                return;
            }
            long nowBack = SystemClock.elapsedRealtime();
            // Zero means unarmed, and a press older than 5 s re-arms instead of exiting.
            if (firstExitTime <= 0 || nowBack - firstExitTime > 5000) {
                // 第一次返回：显示提示，5 秒内再次返回才退出
                firstExitTime = nowBack;
                showBackPrompt(false);
            } else {
                // 5 秒内再次返回：退出
                finish();
            }
        }
    }

    /**
     * Main playback screen. It routes remote keys and touches across the session, overlay, popup,
     * channel page, cast and list layers. It also builds the group, channel and programme lists.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // While a session runs, only the volume keys (24, 25, 164) reach the system. Back stops
        // the session on release, and every other key is swallowed.
        if (sessionActive) {
            int keyCode = event.getKeyCode();
            if (keyCode == 24 || keyCode == 25 || keyCode == 164) {
                return super.dispatchKeyEvent(event);
            }
            if (keyCode == 4 && event.getAction() == 1) {
                playbackSession.stop();
                return true;
            }
        } else {
            if (overlayContainer != null) {
                // Codes are normalized before they are compared, so a remote's alternate back or
                // menu code still closes the overlay.
                int key = mapKeyCode(event.getKeyCode());
                if (event.getAction() == 0 && (key == 4 || key == 82)) {
                    closeOverlay(true);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            GestureRouter popupHost = this.displayState;
            if (popupHost.isShowing() && popupHost.listener != null) {
                int keyCode = event.getKeyCode();
                // Volume keys stay with the system; everything else goes to the popup.
                if (keyCode != 24 && keyCode != 25 && keyCode != 164) {
                    // Back reaches the listener only on the first key-down. Repeats and the
                    // release are still consumed, so the popup is never closed twice and the key
                    // never reaches the player behind it.
                    if (keyCode == 4) {
                        if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                            if (popupHost.isShowing()) {
                                SelectionListener listener = (SelectionListener) popupHost.listener;
                                if (listener != null) {
                                    listener.onSelectionChanged(-1, 1);
                                }
                            }
                            return true;
                        }
                        return true;
                    }
                    ((PopupWindow) popupHost.popup).getContentView().dispatchKeyEvent(event);
                    return true;
                }
            }
            ChannelPluginHost host = channelPage;
            if (host != null) {
                boolean consumed;
                decided: {
                    // A visible native plugin page receives the raw key first. Other pages only
                    // have their tagged media view checked for media keys.
                    if (!host.isVisible() || !(host.plugin instanceof ChannelPlugin.NativePage)) {
                        mediaKeys: {
                            if (host.isVisible()) {
                                View mediaView = host.mediaView;
                                if (mediaView != null && "ntv-channel-media".equals(mediaView.getTag())) {
                                    int keyCode = event.getKeyCode();
                                    String command;
                                    // Maps play (126), pause (127), play/pause (85), stop (86),
                                    // next (87) and previous (88) to the page script's media
                                    // commands. Any other key leaves the chain with consumed
                                    // false.
                                    if (keyCode != 126) {
                                        if (keyCode != 127) {
                                            switch (keyCode) {
                                                case 85:
                                                    command = "toggle";
                                                    break;
                                                case 86:
                                                    command = "stop";
                                                    break;
                                                case 87:
                                                    command = "nexttrack";
                                                    break;
                                                case 88:
                                                    command = "previoustrack";
                                                    break;
                                                default:
                                                    break mediaKeys;
                                            }
                                        } else {
                                            command = "pause";
                                        }
                                    } else {
                                        command = "play";
                                    }
                                    // Media keys are forwarded to the page's player script.
                                    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                                        ScriptBridge.evaluate(host.mediaView,
                                                "window.__NTV_FOLIA_FULL__&&window.__NTV_FOLIA_FULL__.media('" + command
                                                + "')");
                                    }
                                    consumed = true;
                                    break decided;
                                }
                            }
                        }
                        consumed = false;
                    } else {
                        try {
                            consumed = host.pluginView.dispatchKeyEvent(event);
                        } catch (RuntimeException | LinkageError error) {
                            host.reportError("key", error);
                            consumed = true;
                        }
                    }
                }
                if (consumed) {
                    return true;
                }
            }
            // Next and previous track (87, 88) skip all panel handling and step the media track
            // once per press at the end.
            if (event.getKeyCode() != 88 && event.getKeyCode() != 87) {
                int keyCode = event.getKeyCode();
                int key = mapKeyCode(keyCode);
                ChannelPluginHost pageHost = channelPage;
                // With the channel page visible and no prompt, menu or list open, D-pad, center
                // and enter go to the page's media view, which is focused first. The page's plugin
                // view receives them only when there is no media view. The original event is
                // forwarded, not the normalized code.
                if (pageHost != null && pageHost.isVisible() && backNavigationPrompt.getVisibility() != 0 && qrPanel.getVisibility() != 0
                        && listPanel.getVisibility() != 0
                        && (key == 19 || key == 20 || key == 21 || key == 22 || key == 23 || key == 66)) {
                    ChannelPluginHost visibleHost = channelPage;
                    if (visibleHost.isVisible()) {
                        View mediaView = visibleHost.mediaView;
                        if (mediaView != null) {
                            mediaView.requestFocus();
                            visibleHost.mediaView.dispatchKeyEvent(event);
                        } else {
                            visibleHost.pluginView.dispatchKeyEvent(event);
                        }
                    }
                } else if ((key == 21 || key == 22 || key == 89 || key == 90) && qrPanel.getVisibility() != 0
                        && listPanel.getVisibility() != 0 && getPlaybackDuration() > 0L) {
                    // Left/right and rewind/fast-forward seek by 10 seconds.
                    if (event.getAction() == 0) {
                        mediaPlayer.getCurrentPosition();
                        if (getPlaybackDuration() > 0L) {
                            pausePlayback();
                        }
                        PlaybackOverlayView overlay = this.playbackOverlay;
                        if (overlay != null) {
                            // The target is clamped to [0, duration - 1]. With a 60000 ms duration
                            // at 55000 ms, a +10000 step lands on 59999. At 4000 ms, a -10000 step
                            // lands on 0.
                            long step = key != 21 && key != 89 ? 10000L : -10000L;
                            PlaybackClock clock = overlay.clock;
                            long duration = clock.getDuration();
                            if (duration > 0L) {
                                long target = Math.max(0L, Math.min(duration - 1L, clock.getPosition() + step));
                                clock.player.seekTo(target);
                                overlay.refreshProgress();
                                overlay.scheduleHide();
                            }
                        }
                    }
                } else if (castHostUrl.length() > 0) {
                    if (key != 24 && key != 25) {
                        if (event.getAction() == 0 && (event.getRepeatCount() == 0 || key == 19 || key == 20)) {
                            forwardKeyToReceiver(key);
                        }
                    } else if (event.getAction() == 0) {
                        adjustVolume(key);
                    }
                } else {
                    if (event.getAction() == 0 && keyCode != key) {
                        Log.d("MainActivity", "Normalized remote key " + keyCode + " to " + key);
                    }
                    if (event.getAction() == 0 && isNavigationKey(key)) {
                        setControlsVisible(true);
                    }
                    // Releases of navigation keys are consumed here. Other non-down events go to
                    // super.
                    if (event.getAction() != 1 || !isNavigationKey(key)) {
                        if (event.getAction() != 0) {
                            return super.dispatchKeyEvent(event);
                        }
                        // Auto-repeat passes only for up/down and for keys that are not navigation
                        // keys. Other held navigation keys act once.
                        if (event.getRepeatCount() <= 0 || key == 19 || key == 20 || !isNavigationKey(key)) {
                            // An open prompt accepts center, enter or menu as confirmation. It
                            // consumes other navigation keys and lets back fall through.
                            if (backNavigationPrompt.getVisibility() == 0 && (key == 23 || key == 66 || key == 82)) {
                                confirmPrompt();
                                return true;
                            }
                            if (backNavigationPrompt.getVisibility() == 0 && key != 4) {
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (qrPanel.getVisibility() == 0) {
                                if (key == 4 || key == 82) {
                                    closeMenuPanel();
                                }
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (listPanel.getVisibility() == 0) {
                                // Any key while the list is open cancels auto-hide, so the list
                                // stays up while being used.
                                cancelAutoHide();
                                // Throttle held up/down keys while the list is open.
                                if (key == 19 || key == 20) {
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    // Held up/down in the list moves at most once per 120 ms.
                                    // Repeats inside that window are dropped, while a fresh press
                                    // always moves.
                                    if (event.getRepeatCount() > 0 && uptimeMillis - lastKeyTime < 120L) {
                                        return true;
                                    }
                                    lastKeyTime = uptimeMillis;
                                }
                                closeList: {
                                    if (key != 4) {
                                        if (key != 66) {
                                            if (key == 82) {
                                                break closeList;
                                            }
                                            switch (key) {
                                                case 19:
                                                    moveSelection(-1);
                                                    return true;
                                                case 20:
                                                    moveSelection(1);
                                                    return true;
                                                case 21:
                                                    // Left first leaves the programme column when it is
                                                    // enabled and active, focused, or in merged mode. A
                                                    // second left goes from the channel list to the
                                                    // group list.
                                                    if (epgEnabled && (epgListActive || epgList.hasFocus() || subListVisible)) {
                                                        clearSelection();
                                                        epgEnabled = false;
                                                        updateEpgList(channelList.getSelectedItemPosition());
                                                        setSubListVisible(true);
                                                        return true;
                                                    }
                                                    if (subListVisible) {
                                                        setSubListVisible(false);
                                                        epgEnabled = false;
                                                        updateEpgList(channelList.getSelectedItemPosition());
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        setSubListVisible(false);
                                                        focusGroupList(true);
                                                    }
                                                    return true;
                                                case 22:
                                                    // Right on the group list opens the category only if
                                                    // the selected group has at least one channel.
                                                    if (groupList.hasFocus()) {
                                                        if (ChannelStore.groups[groupIndex].channels.length > 0) {
                                                            openCategoryList();
                                                        }
                                                        return true;
                                                    }
                                                    if (subListVisible) {
                                                        // In merged mode, the programme column opens only if
                                                        // the selected channel allows a sub-list.
                                                        if (canOpenSubList(channelList.getSelectedItemPosition())) {
                                                            epgEnabled = true;
                                                            updateEpgList(channelList.getSelectedItemPosition());
                                                            focusEpgList();
                                                        }
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        canOpenSubList(channelList.getSelectedItemPosition());
                                                        setSubListVisible(true);
                                                    }
                                                    return true;
                                                case 23:
                                                    break;
                                                default:
                                                    return super.dispatchKeyEvent(event);
                                            }
                                        }
                                        // Center or enter picks a programme when the programme
                                        // list has focus, or when it is both active and enabled.
                                        // Otherwise it plays a channel or opens a group.
                                        if (!epgList.hasFocus() && (!epgListActive || !epgEnabled)) {
                                            if (subListVisible) {
                                                playMergedChannel(currentChannelIndex());
                                                return true;
                                            }
                                            if (channelList.hasFocus()) {
                                                // A channel index not present in the position map
                                                // (-1) plays nothing, but the key is still consumed.
                                                int position = listState.indexOf(currentChannelIndex());
                                                if (position != -1) {
                                                    selectChannel(position);
                                                }
                                                return true;
                                            }
                                            if (groupList.hasFocus() && ChannelStore.groups[groupIndex].channels.length > 0) {
                                                openCategoryList();
                                                return true;
                                            }
                                            int position = listState.indexOf(currentChannelIndex());
                                            if (position >= 0) {
                                                selectChannel(position);
                                            }
                                            return true;
                                        }
                                        selectEpgItem(epgList.getSelectedItemPosition());
                                        return true;
                                    }
                                    // Back with the programme column enabled returns focus to the
                                    // channel list and keeps the panel open. Otherwise back or
                                    // menu closes the whole list panel.
                                    if (epgEnabled) {
                                        clearSelection();
                                        epgEnabled = false;
                                        updateEpgList(currentChannelIndex());
                                        setSubListVisible(false);
                                        channelList.requestFocus();
                                        return true;
                                    }
                                }
                                hideListPanel(true);
                            } else if (event.getRepeatCount() <= 0 || key != 19 && key != 20) {
                                int digit;
                                // Both top-row digits (7–16) and numpad digits (144–153) map to
                                // 0–9. For example, 7 and 144 both give 0, and 16 and 153 both
                                // give 9.
                                if (key >= 7 && key <= 16) {
                                    digit = key - 7;
                                } else if (key >= 144 && key <= 153) {
                                    digit = key - 144;
                                } else {
                                    digit = -1;
                                }
                                if (digit >= 0) {
                                    // Digits build a channel number of up to three places.
                                    if (channelNumberInput.length() >= 3) {
                                        clearNumberInput();
                                    }
                                    channelNumberInput = channelNumberInput + String.valueOf(digit);
                                    View view = channelCard;
                                    ActivityTaskRunner timeout = numberInputTimeout;
                                    // Each digit restarts the 3 s timeout. A third digit jumps at
                                    // once without waiting.
                                    view.removeCallbacks(timeout);
                                    numericChannelOverlay.setText(channelNumberInput);
                                    numericChannelOverlay.setVisibility(0);
                                    numericChannelOverlay.bringToFront();
                                    hideInfoOverlays();
                                    if (channelNumberInput.length() >= 3) {
                                        jumpToChannelNumber();
                                    } else {
                                        channelCard.postDelayed(timeout, 3000L);
                                    }
                                } else {
                                    // Center or enter with digits pending jumps to the typed
                                    // number instead of its usual action.
                                    if (channelNumberInput.length() > 0 && (key == 23 || key == 66)) {
                                        jumpToChannelNumber();
                                        return true;
                                    }
                                    if (key == 4) {
                                        onBackPressed();
                                        return true;
                                    }
                                    if (key != 66) {
                                        if (key == 82) {
                                            openMenu();
                                            return true;
                                        }
                                        if (key == 85) {
                                            togglePlayback();
                                            return true;
                                        }
                                        switch (key) {
                                            case 19:
                                                // reverseKeys swaps which of up and down moves
                                                // to the previous channel.
                                                stepChannel(reverseKeys ? 1 : -1);
                                                return true;
                                            case 20:
                                                stepChannel(reverseKeys ? -1 : 1);
                                                return true;
                                            case 21:
                                                switchSource(-1, false, "", false);
                                                return true;
                                            case 22:
                                                switchSource(1, false, "", false);
                                                return true;
                                            case 23:
                                                break;
                                            default:
                                                return super.dispatchKeyEvent(event);
                                        }
                                    }
                                    // Enter (66) bypasses the switch and lands here like center.
                                    // Both toggle playback or open the channel panel, depending on
                                    // playPauseOnEnter.
                                    if (playPauseOnEnter) {
                                        togglePlayback();
                                        return true;
                                    }
                                    openChannelPanel(false);
                                }
                            }
                        }
                    }
                }
            } else if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                stepMediaTrack(event.getKeyCode() == 87 ? 1 : -1);
            }
        }
        // Every path that does not return earlier consumes the event.
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // All touches are swallowed while a session runs.
        if (!sessionActive) {
            int actionMasked = event.getActionMasked();
            // Once a drag gesture is under way, later events go straight to the drag handler and
            // skip every other check.
            if (dragging && gestureActive) {
                handleDrag(event);
                return true;
            }
            View panel = listPanel;
            if (panel != null && panel.getVisibility() == 0) {
                PlaybackOverlayView overlay = this.playbackOverlay;
                if (overlay != null && overlay.isShowing()) {
                    this.playbackOverlay.hide();
                }
            }
            // While the seek overlay shows, touches go to the normal views and any pending drag or
            // edge state is reset.
            PlaybackOverlayView overlay = this.playbackOverlay;
            if (overlay != null && overlay.isShowing()) {
                dragging = false;
                edgeTouchActive = false;
                return super.dispatchTouchEvent(event);
            }
            // While casting, no touch passes this check, so every touch is consumed.
            if (castHostUrl.length() <= 0) {
                if (isChannelPageActive()) {
                    dragging = false;
                    edgeTouchActive = false;
                    return channelPage.dispatchPointer(event, false);
                }
                if (actionMasked == 0) {
                    WebSourceView source = webSourceView;
                    // A press inside the web source's overlay panel hides the player controls and
                    // goes to that panel, not to the gesture logic.
                    if (source != null && source.overlayShown && source.overlayPanel.getVisibility() == 0) {
                        Rect rect = new Rect();
                        if (source.overlayPanel.getGlobalVisibleRect(rect) && !rect.isEmpty()
                                && rect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                            dragging = false;
                            edgeTouchActive = false;
                            setControlsVisible(false);
                            return super.dispatchTouchEvent(event);
                        }
                    }
                }
                if (actionMasked == 0) {
                    int sourceFlags = event.getSource();
                    // Touchscreen, stylus, or mouse without secondary/tertiary buttons.
                    if ((sourceFlags & 0x1002) == 4098 || (sourceFlags & 0x4002) == 16386
                            || (event.getSource() & 0x2002) == 8194 && (event.getButtonState() & 6) == 0) {
                        edgeTouchActive = false;
                        setControlsVisible(false);
                        View openPanel = listPanel;
                        if (openPanel != null && openPanel.getVisibility() == 0) {
                            View target = listPanel;
                            Rect rect = new Rect();
                            boolean inside;
                            if (!target.getGlobalVisibleRect(rect)) {
                                inside = false;
                            } else {
                                int[] location = new int[2];
                                // getGlobalVisibleRect is relative to the window, so the rect is
                                // offset by the root view's screen position to compare it with raw
                                // screen coordinates.
                                target.getRootView().getLocationOnScreen(location);
                                rect.offset(location[0], location[1]);
                                inside = rect.contains((int) event.getRawX(), (int) event.getRawY());
                            }
                            // A press outside the open list only closes the list. It does not
                            // start a gesture.
                            if (!inside) {
                                hideListPanel(true);
                                return true;
                            }
                        }
                        boolean allowGesture;
                        // A swipe may start only when not locked, when any pending auto-hide can
                        // be cancelled, and when no list, menu, prompt, channel page or open web
                        // page covers the screen. A null panel also blocks it.
                        if (this.rootView != null && !gestureLocked && (!autoHidePending || canCancelAutoHide())) {
                            View list = listPanel;
                            if (list != null && list.getVisibility() != 0) {
                                View menu = qrPanel;
                                if (menu != null && menu.getVisibility() != 0) {
                                    View prompt = backNavigationPrompt;
                                    if (prompt != null && prompt.getVisibility() != 0) {
                                        ChannelPluginHost host = channelPage;
                                        if (host == null || !host.isVisible()) {
                                            WebSourceView webSource = webSourceView;
                                            allowGesture = webSource == null || !webSource.isPageOpen();
                                        } else {
                                            allowGesture = false;
                                        }
                                    } else {
                                        allowGesture = false;
                                    }
                                } else {
                                    allowGesture = false;
                                }
                            } else {
                                allowGesture = false;
                            }
                        } else {
                            allowGesture = false;
                        }
                        if (allowGesture) {
                            View root = this.rootView;
                            int height;
                            if (root == null) {
                                height = 0;
                            } else {
                                height = root.getHeight();
                            }
                            // Falls back to the display height when the root has not been laid out
                            // yet and reports 0.
                            int screenHeight = height <= 0 ? getResources().getDisplayMetrics().heightPixels : height;
                            float y = event.getY();
                            // Touches in the top and bottom edge strips are swallowed.
                            if (y < topEdge || y > screenHeight - bottomEdge) {
                                edgeTouchActive = true;
                                return true;
                            }
                            if (autoHidePending && canCancelAutoHide()) {
                                channelCard.removeCallbacks(restoreRunnable);
                                autoHidePending = false;
                            }
                            dragging = true;
                            verticalSwipe = false;
                            horizontalSwipe = false;
                            downX = event.getX();
                            downY = event.getY();
                            // The half of the screen pressed is kept so a vertical swipe can do
                            // different things on each side.
                            leftHalfTouch = downX < this.rootView.getWidth() / 2.0F;
                            // Horizontal seeking is allowed only for non-live media with a known
                            // duration.
                            seekGestureAllowed = !liveMode && getPlaybackDuration() > 0L;
                            gestureActive = false;
                            // Both axes share the system touch slop as the movement threshold.
                            verticalSlop = horizontalSlop = ViewMetrics.getTouchSlop(this);
                            return true;
                        }
                    }
                }
                if (!edgeTouchActive) {
                    if (dragging) {
                        handleDrag(event);
                        return true;
                    }
                    return super.dispatchTouchEvent(event);
                }
                // An edge touch ends on up (1) or cancel (3). Until then all its events are
                // consumed.
                if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                    edgeTouchActive = false;
                    return true;
                }
            }
        }
        return true;
    }

    /** Horizontal space of the list panel taken by padding, margins and the fixed-width columns. */
    public final int computePanelChromeWidth() {
        ViewGroup parent = (ViewGroup) groupList.getParent();
        int paddingLeft = listPanel.getPaddingLeft();
        int panelPadding = listPanel.getPaddingRight() + paddingLeft;
        int withParentLeft = parent.getPaddingLeft() + panelPadding;
        int width = parent.getPaddingRight() + withParentLeft;
        for (int index = 0; index < parent.getChildCount(); index++) {
            View childAt = parent.getChildAt(index);
            if (childAt.getVisibility() != 8 && childAt != groupList && childAt != channelList && childAt != epgColumn) {
                ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
                width = Math.max(0, layoutParams.width) + width;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    width = params.leftMargin + params.rightMargin + width;
                }
            }
        }
        return width;
    }

    public final void setupLists() {
        // Adapters and listeners are attached once. Later calls are ignored.
        if (listsInitialized) {
            return;
        }
        listsInitialized = true;
        groupList.setAdapter(groupAdapter);
        channelList.setAdapter(channelAdapter);
        epgList.setAdapter(epgAdapter);
        // One focus listener serves all three lists, so it can track focus moving between them.
        FocusChangeDispatcher focusListener = new FocusChangeDispatcher(this, 1);
        groupList.setOnFocusChangeListener(focusListener);
        channelList.setOnFocusChangeListener(focusListener);
        epgList.setOnFocusChangeListener(focusListener);
        epgList.setOnItemClickListener(new ItemClickDispatcher(this, 2));
        epgList.setOnItemSelectedListener(new ListSelectionListener(this, 0));
        groupList.setOnItemClickListener(new ListClickListener(this, 0));
        channelList.setOnItemClickListener(new ListClickListener(this, 1));
        channelList.setOnItemSelectedListener(new ListSelectionListener(this, 1));
        refreshLists();
    }

    /**
     * The fields are joined with newlines, so two entries get the same key only when name, group
     * and url all match field for field.
     */
    public static String sourceKey(SourceEntry entry) {
        return entry.name + "\n" + entry.group + "\n" + entry.url;
    }

    // Maps media and remote-control key codes onto D-pad key codes.
    public static int mapKeyCode(int keyCode) {
        // 89 rewind goes to 21 left; 90 fast-forward goes to 22 right; 96 button A, 109 select and
        // 160 numpad enter go to 23 center; 166 channel up goes to 19 up; 167 channel down goes to
        // 20 down. Every other code is returned unchanged.
        if (keyCode != 89) {
            if (keyCode != 90) {
                if (keyCode != 96 && keyCode != 109 && keyCode != 160) {
                    if (keyCode != 166) {
                        if (keyCode != 167) {
                            return keyCode;
                        }
                        return 20;
                    }
                    return 19;
                }
                return 23;
            }
            return 22;
        }
        return 21;
    }

    /**
     * null, blank, and the ISO "und" code all give "". Matching is case-insensitive after
     * trimming, and any unrecognised code is returned trimmed but otherwise as given.
     */
    public static String languageLabel(String language) {
        if (language == null) {
            return "";
        }
        String code = language.trim();
        if (code.length() != 0 && !"und".equalsIgnoreCase(code)) {
            // Both the three-letter and the two-letter codes map to the same fixed label, so
            // playlists using either form display alike.
            if (!"chi".equalsIgnoreCase(code) && !"zho".equalsIgnoreCase(code) && !"zh".equalsIgnoreCase(code)) {
                if ("yue".equalsIgnoreCase(code)) {
                    return "\u7ca4\u8bed";
                }
                if (!"eng".equalsIgnoreCase(code) && !"en".equalsIgnoreCase(code)) {
                    return code;
                }
                return "\u82f1\u8bed";
            }
            return "\u4e2d\u6587";
        }
        return "";
    }

    // Validates the user script list and returns it with unique ids and trimmed fields.
    public static String normalizeScripts(JSONArray scripts) throws JSONException {
        // The count is checked before any entry is read, so 33 entries are rejected even if all of
        // them are empty.
        if (scripts.length() > 32) {
            throw new JSONException("\u6700\u591a\u53ef\u914d\u7f6e 32 \u4e2a\u811a\u672c");
        }
        JSONArray result = new JSONArray();
        Set usedIds = new LinkedHashSet<>();
        int totalLength = 0;
        for (int index = 0; index < scripts.length(); index++) {
            JSONObject script = scripts.optJSONObject(index);
            if (script == null) {
                throw new JSONException("\u7b2c " + (index + 1) + " \u4e2a\u811a\u672c\u683c\u5f0f\u65e0\u6548");
            }
            String source = script.optString("source", "");
            // Both limits count String.length() in UTF-16 chars, not encoded bytes: 262144 for one
            // script and 524288 for all of them together. The running total is checked after each
            // addition, so the script that crosses the total limit is the one named in the error.
            if (source.length() > 262144) {
                throw new JSONException("\u5355\u4e2a\u811a\u672c\u4e0d\u80fd\u8d85\u8fc7 256KB");
            }
            totalLength += source.length();
            if (totalLength > 524288) {
                throw new JSONException("\u5168\u90e8\u811a\u672c\u603b\u8ba1\u4e0d\u80fd\u8d85\u8fc7 512KB");
            }
            String baseId = script.optString("id", "").trim();
            // An id that is missing, longer than 64 characters or holds other characters is
            // replaced by a 1-based positional id, so the third entry becomes "script-3".
            if (!baseId.matches("[A-Za-z0-9._-]{1,64}")) {
                baseId = "script-" + (index + 1);
            }
            // Duplicates get a numeric suffix starting at 2. Ids "a", "a", "a" become "a", "a-2",
            // "a-3". A fallback id that clashes with an explicit one is suffixed the same way.
            int suffix = 2;
            String id = baseId;
            while (usedIds.contains(id)) {
                id = baseId + "-" + suffix;
                suffix++;
            }
            usedIds.add(id);
            String name = script.optString("name", "").trim();
            // The default name is filled in before the 80-character check, so a long generated
            // name is rejected as well.
            if (name.length() == 0) {
                name = defaultScriptName(source, "\u811a\u672c " + (index + 1));
            }
            if (name.length() > 80) {
                throw new JSONException("\u811a\u672c\u540d\u79f0\u4e0d\u80fd\u8d85\u8fc7 80 \u4e2a\u5b57\u7b26");
            }
            String installUrl = script.optString("installUrl", "").trim();
            if (installUrl.length() > 4096 || installUrl.length() > 0 && !installUrl.toLowerCase(Locale.US).startsWith("https://")) {
                throw new JSONException("\u811a\u672c\u5b89\u88c5\u5730\u5740\u65e0\u6548");
            }
            String version = script.optString("version", "").trim();
            // An overlong version is cut to 80 characters rather than rejected, unlike name.
            if (version.length() > 80) {
                version = version.substring(0, 80);
            }
            // Only these six keys are copied, so any other key on an input entry is dropped.
            // "enabled" defaults to true when absent.
            result.put(new JSONObject().put("id", id).put("name", name).put("enabled", script.optBoolean("enabled", true))
                    .put("source", source).put("installUrl", installUrl).put("version", version));
        }
        return result.toString();
    }

    // Rubber-band damping of a drag offset, never exceeding 82% of the limit.
    public static float dampOffset(float offset, float limit) {
        // The sign is reapplied at the end, so the damping is symmetric around zero and an offset
        // of 0 stays 0.
        float abs = Math.abs(offset);
        // With limit 100: offset 100 gives 78 / (100/135 + 1) ≈ 44.8. Offset 1000 gives about
        // 92.8, which is capped at 82. The cap takes over once |offset| exceeds about 475, while
        // the curve alone would only approach 0.78 * 1.35 ≈ 1.05 times the limit.
        return Math.copySign(Math.min(limit * 0.82F, 0.78F * abs / (abs / (1.35F * limit) + 1.0F)), offset);
    }

    public static void applySeekState(IjkMediaPlayer player, long positionMs, boolean playing) {
        // A negative position means "keep the current position": no seek is issued.
        if (positionMs >= 0L) {
            player.seekTo(positionMs);
        }
        if (!playing) {
            player.pause();
            return;
        }
        // start() is called only when the player is not already playing, so a playing stream is
        // not restarted.
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public static boolean isHostOrSubdomain(String host, String domain) {
        if (host != null) {
            String lowerHost = host.toLowerCase(Locale.US);
            // Only the host is lower-cased, so callers must pass domain in lower case. The leading
            // dot means "x.tv.test" matches "tv.test" but "xtv.test" does not.
            if (lowerHost.equals(domain) || lowerHost.endsWith(".".concat(domain))) {
                return true;
            }
        }
        return false;
    }

    public static int parseUpdateTag(String tag) {
        if (tag != null && tag.length() != 0) {
            long parseLong;
            try {
                // The tag is read as hexadecimal, and the cast keeps only the low 32 bits. "1a"
                // gives 26, "ffffffff" gives -1, and "100000000" gives 0. null, empty and
                // unparsable tags all give 0.
                parseLong = Long.parseLong(tag, 16);
            } catch (NumberFormatException e) {
                Log.w("MainActivity", "Invalid CMG update tag: ".concat(tag));
                return 0;
            }
            return (int) parseLong;
        }
        return 0;
    }

    // Strips the 10-character prefix of a local file reference and parses the rest.
    public static Uri localFileUri(String value) {
        if (!isLocalFileRef(value)) {
            return null;
        }
        // The substring is only reached after isLocalFileRef accepts the value. If the value were
        // shorter than 10 characters, the index exception would still land in this catch and yield
        // null.
        try {
            return Uri.parse(value.substring(10));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Headers are always appended in the order Referer, User-Agent, Cookie. How each value is
     * written, and any empty-value handling, is left to appendHeader.
     */
    public static String buildHeaders(String referer, String userAgent, String cookie) {
        StringBuilder builder = new StringBuilder();
        appendHeader(builder, "Referer", referer);
        appendHeader(builder, "User-Agent", userAgent);
        appendHeader(builder, "Cookie", cookie);
        return builder.toString();
    }

    public static void deselectTrack(IjkMediaPlayer player, int trackType) {
        try {
            // A negative selected index means nothing of this type is selected, so nothing is
            // deselected. Runtime errors from the player are logged and swallowed, so a failed
            // deselect never stops the caller.
            int selectedTrack = player.getSelectedTrack(trackType);
            if (selectedTrack >= 0) {
                player.deselectTrack(selectedTrack);
                return;
            }
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Unable to deselect media track type=" + trackType, e);
        }
    }

    // Same name, then compared by id, else by stream key, else by normalized url.
    public static boolean sameChannel(Channel first, Channel second) {
        // The same reference is a match, including two nulls. Otherwise a null on either side, or
        // different names, means no match.
        if (first != second) {
            if (first != null && second != null && first.name.equals(second.name)) {
                String secondId = second.id;
                String firstId = first.id;
                // An id on either side decides the result: one null id against a non-null one is
                // no match, even if the stream keys or URLs agree.
                if (firstId == null && secondId == null) {
                    String secondKey = second.streamKey;
                    String firstKey = first.streamKey;
                    // Stream keys are consulted only when both ids are null, and follow the same
                    // rule: if either key is present, both must be present and equal.
                    if (firstKey == null && secondKey == null) {
                        String secondUrl = second.url;
                        String firstUrl = first.url;
                        // Two null URLs count as a match. Otherwise both must be present and equal
                        // after Channel.normalizeUrl, so URLs that differ only in what that
                        // normalisation removes are treated as one channel.
                        if (firstUrl == null ? secondUrl == null : secondUrl != null && Channel.normalizeUrl(firstUrl).equals(Channel.normalizeUrl(secondUrl))) {
                            return true;
                        }
                    } else if (firstKey != null && firstKey.equals(secondKey)) {
                        return true;
                    }
                } else if (firstId != null && firstId.equals(secondId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static String normalizeClockFormat(String format) {
        // Any value outside the four listed formats, including null, falls back to
        // "date_time_week".
        return !"time_date_week".equals(format) && !"week_date_time".equals(format) && !"time_week".equals(format)
                && !"time_only".equals(format) ? "date_time_week" : format;
    }

    public static String[] parseNodeUrls(JSONArray array) throws JSONException {
        if (array == null) {
            throw new JSONException("\u8282\u76ee\u5355\u5730\u5740\u5217\u8868\u683c\u5f0f\u9519\u8bef");
        }
        // Only the first 8 entries are read and the rest are ignored. Each entry is read with an
        // empty-string fallback before normalizeNodeUrls checks it.
        int count = Math.min(array.length(), 8);
        String[] urls = new String[count];
        for (int index = 0; index < count; index++) {
            urls[index] = array.optString(index, "");
        }
        return normalizeNodeUrls(urls);
    }
}
