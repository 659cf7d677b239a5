package app.tv;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CpuUsageInfo;
import android.os.HardwarePropertiesManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.AnimationTicker;
import app.channel.FocusChangeDispatcher;
import app.channel.ItemClickDispatcher;
import app.channel.ProgramListener;
import app.channel.UiTheme;

import compat.CutoutCompat;
import compat.ViewHelper;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;
import web.ScriptBridge;
import xiao.bu.tv.jar.ChannelPlugin;
import xiao.bu.tv.radio.RadioUi;

/*
 * Activity state plus static helpers for parsing, formatting and player
 * control. Members declared in other sections of this class and used here:
 *   static String[] normalizeNodeUrls(String[] urls) throws JSONException
 *   static boolean isWebViewUrl(String value)
 *   static void appendField(StringBuilder builder, String label, String value)
 *   static String parseScriptName(String source, String fallback)
 */
/**
 * Main player screen, and also the remote host and overlay host and listener. The volatile fields
 * are the ones read or written outside the UI thread.
 */
/**
 * Activity that owns one IjkMediaPlayer at a time. Each open is tagged with currentSession, so
 * callbacks from a player that has been replaced can be told apart from the current one.
 */
// 主播放界面，负责屏显、手势和播放控制。
/**
 * The volatile settings fields are written by applySettings, which posts its view work through
 * runOnUiThread or runAndWait instead of touching views directly.
 */
public final class MainActivity extends Activity
        implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, app.channel.ErrorListener {
    /**
     * The three interpolators are static and shared by every view that animates with them, so
     * changing a factor here changes all of those animations together.
     */
    public static final DecelerateInterpolator DECELERATE_FAST = new DecelerateInterpolator(1.7f);
    public static final DecelerateInterpolator DECELERATE_SLOW = new DecelerateInterpolator(1.6f);
    /**
     * A shared overshoot with tension 0.55 is used by the slide animations.
     */
    public static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(0.55f);
    /**
     * Each executor has a single thread, so its tasks run one at a time in submission order. Being
     * static, they are shared by every instance of this activity and outlive any one of them.
     */
    public static final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService detachExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    private static final String PREFS = "tv_player";
    private static final String PREF_LAST_GROUP_INDEX = "last_group_index_v2";
    private static final String PREF_LAST_CHANNEL_INDEX = "last_channel_index_v2";
    public static final String PREF_WEB_VIEW_USER_SCRIPT_ENABLED = "web_view_user_script_enabled";
    public static final String PREF_WEB_VIEW_USER_SCRIPTS = "web_view_user_scripts_v2";
    public View channelCard;
    public SitePluginBridge channelPlugin;
    // The stream's properties (currentQuality); nothing sets it.
    public StreamInfo streamInfo;
    public boolean suspendedSystemPlayer;
    public volatile boolean autoStart;
    public boolean gestureLocked;
    public long channelInfoShownAt;
    public RemoteHelper remoteHelper;
    public boolean suspendedHasVideo;
    public ChannelGroup[] channelGroups;
    public int speedSampleIndex;
    public volatile String decodeMode;
    public long switchStartTime;
    public View listPanel;
    public ChannelPluginHost channelPage;
    public long pendingResumePosition;
    public int speedSampleCount;
    public volatile String hdrMode;
    public HlsPlayer lastSampledPlayer;
    public long firstBackPressTime;
    public boolean pendingResumePaused;
    public PlaybackTask pendingPreDrawTask;
    public TimeoutRunnable openTimeout;
    public SiteLoader siteLoader;
    /** The last CJS site callback that got a result; the next request of the channel passes it along. */
    public SiteCallback siteCallback;
    public ViewReadyListener preDrawListener;
    public boolean pendingSeekToLive;
    public PlayerTask detachTask;
    public PlayerTask attachTask;
    public String sourceKey;
    public LoadingSpinnerView channelProgress;
    public DirectVideoView videoView;
    public boolean pendingSystemPlayer;
    public long sourceStartedAt;
    public long lastCpuSampleTime;
    public TextView clockView;
    public WebSourceView webSourceView;
    public boolean pendingHasVideo;
    public long webReturnCount;
    public volatile String hardwareDecoder;
    public long sourceRetryTime;
    public TextView detailText;
    public FlyMouseCursorView cursorView;
    public Thread remoteResolveThread;
    public volatile LinkedHashSet knownHardwareDecoders;
    public boolean autoHidePending;
    public TextView subtitleView;
    public volatile boolean flyMouseForced;
    public int maxSoftwarePixels;
    public Thread preloadThread;
    public volatile String surfaceMode;
    public volatile ControllerChannel pendingControllerChannel;
    public float swipeStartX;
    /** Swipe gesture leftovers: the target index, reset to -1 when a swipe starts, and
     * the hint task a swipe start removes. Nothing posts a hint yet, so the task stays null. */
    public int swipeTarget;
    public ActivityTaskRunner swipeHintRunnable;
    public TextView statsText;
    public volatile boolean sessionActive;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String rtspTransport;
    public volatile RemotePlayback remotePlayback;
    public float swipeStartY;
    public volatile float videoAspect;
    public long lastCpuTotal;
    public volatile boolean h264SpsCompatibility;
    public volatile boolean temporaryPlayback;
    public volatile float audioGain;
    public boolean releasePending;
    public long lastCpuIdle;
    public volatile String videoScaleMode;
    public volatile int catalogVersion;
    public TextView bitrateView;
    public int retryCount;
    public JSONArray sniffedMediaJson;
    public long lastHwActive;
    public AudioManager audioManager;
    public TextView channelName;
    public Runnable pendingStart;
    public ChannelInfo2 currentSource;
    public long firstExitTime;
    public volatile String resolutionMode;
    public volatile String liveDelayMode;
    public MediaSessionHolder mediaSessionHelper;
    public TextView infoText;
    public long lastHwTotal;
    public PlaybackSession playbackSession;
    public String currentUrl;
    public long lastSysfsIdle;
    public volatile String webViewResolution;
    public boolean muted;
    public TextView channelEpg;
    public JSONObject settingsJson;
    public boolean lastSoftwareDecode;
    public boolean destroyed;
    public long lastSysfsSampleTime;
    public boolean inCall;
    public TextView infoView;
    public ChannelInfo2 currentChannel;
    public int lastSysfsCpuCount;
    public volatile boolean webViewLoadImages;
    public CrashRecoveryConnection crashRecoveryConnection;
    public TextView numericChannelOverlay;
    public boolean prepared;
    /** A cursor update is posted and not yet run (handleSessionMessage, CursorUpdateTask). */
    public boolean renderScheduled;
    public boolean videoRendered;
    public boolean firstFrameRendered;
    public volatile boolean webViewMinimalMode;
    public boolean crashRecoveryBound;
    public TextView subtitleText;
    public boolean castReady;
    /**
     * Compared with lastIndex and handed to session callbacks to tell the current play
     * attempt from earlier ones.
     */
    public volatile int currentSession;
    // Session whose stream must not be handed directly to IJK as clear HLS (MediaProbeTask); -1: none.
    public int bufferRetries = -1;
    public boolean hardwarePropertiesUnavailable;
    public volatile boolean webViewAutoPlaySniffed;
    public TextView infoView2;
    public boolean softwareDecode;
    public boolean sysfsUnavailable;
    public volatile String webViewUserAgent;
    public WifiManager.MulticastLock multicastLock;
    public ListView groupList;
    public boolean mouseButtonHeld;
    public boolean autoSoftwareDecode;
    public int groupListPosition;
    public volatile String webViewBrowserVersion;
    public int errorCount;
    public ListView channelList;
    // While set, a click on a channelList row does not play it (ItemClickListener).
    public boolean suppressItemClick;
    public boolean playPauseOnEnter;
    public ChannelInfo2 playingChannel;
    public int playbackGeneration;
    public boolean atLiveEdge;
    public volatile boolean webViewAdBlock;
    public int screenWidth;
    public ListView epgList;
    public long cursorStartTime;
    public volatile String playingUrl;
    public int channelGroupIndex;
    public boolean playbackStarted;
    public volatile boolean webViewPageCover;
    public int screenHeight;
    public View epgColumn;
    public long cursorLastActivity;
    public int channelIndex;
    public boolean buffering;
    /** elapsedRealtime when the current buffering (701) started. */
    public long seekStartTime;
    /** Buffering-event counter, bumped on every 701 and 702; delayed buffering tasks carry a snapshot of it. */
    public int eventCount;
    public volatile boolean webViewWebRtcEnabled;
    public int layoutWidth;
    public boolean epgEnabled;
    public boolean releasing;
    public long statusId;
    public int sourceIndex;
    public boolean timeShiftPaused;
    public volatile boolean webViewUserScriptEnabled;
    public long mouseMovedAt;
    public float pendingScrollX;
    public int backupIndex;
    public Thread manifestThread;
    public DirectVideoView swipeVideoView;
    public ViewSwapHelper uiHost;
    public TextView epgToggle;
    public float pendingScrollY;
    public volatile boolean wifiDirectExperimental;
    public DirectVideoView previousVideoView;
    public TextView favoriteButton;
    public boolean audioStarted;
    public int groupIndex;
    public boolean groupListMode;
    public Toast hintToast;
    public boolean hasPlayedOnce;
    public long lastClockUpdate;
    public boolean dolbyVisionPassthrough;
    public volatile String clockLocation;
    public boolean exitPending;
    public long lastFrameTime2;
    public FrameLayout overlayContainer;
    public volatile boolean showDebugInfo;
    public boolean dragging;
    public int videoWidth;
    public int recoveryCount;
    public int refreshCount;
    public boolean overlayScheduled;
    public View bufferView;
    public AudioArtworkView audioArtworkView;
    public String cachedStreamUrl;
    public int videoHeight;
    public int backupSwitches;
    public volatile boolean showLoadTiming;
    public boolean forceDefaultPlayer;
    public TextView statusView;
    public boolean fastStartMode;
    public long lastRecoveryTime;
    public volatile boolean showColorDebugInfo;
    public AlertDialog confirmDialog;
    public ChannelListAdapter groupAdapter;
    public volatile boolean showNetworkSpeed;
    public boolean subListVisible;
    public ChannelListAdapter channelAdapter;
    public boolean cctvSource;
    public long firstBackTime;
    public AppUpdater appUpdater;
    public volatile boolean showDate;
    public boolean proxySource;
    public EpgProgramAdapter epgAdapter;
    public boolean verticalSwipe;
    public long lastBackTime;
    public NetworkInfo2 progressState;
    public volatile boolean showPlaybackPosition;
    public boolean listsInitialized;
    public boolean pausedByBackground;
    public int switchDirection;
    public boolean directHostSource;
    public long lastWebBackTime;
    public QrCodeView qrCodeView;
    public volatile String dateTimeFormat;
    public boolean horizontalSwipe;
    public float knownDecoderScore;
    public EpgManager cacheStore;
    public int optionIndex;
    public String requestHeaders;
    public int backPressCount;
    public View qrPanel;
    public volatile String epgUrl;
    public boolean leftHalfTouch;
    public ChannelInfo2[] channels;
    public TimeSpan activeCatchup;
    public TrackGroups subtitleTracks;
    public boolean closeWebPrompt;
    public View backNavigationPrompt;
    public boolean seekGestureAllowed;
    public int retryCount2;
    public boolean audioOnly;
    public boolean gestureActive;
    public SubtitleLoader subtitleLoader;
    public long lastKeyTime;
    public TextView backPromptText;
    public volatile boolean flyMouseEnabled;
    public boolean catchupActive;
    public String pendingProxyUrl;
    public long channelsLoadedAt;
    public volatile HlsPlayer activeStatsPlayer;
    public long lastPositionTime;
    public Button backPromptOk;
    public volatile boolean autoSwitchSource;
    public int brightnessStart;
    public SoftwareFallbackTask pendingDecoderSwitch;
    public boolean epgListActive;
    public CatchupPreloader pendingRequest;
    public boolean channelFastStart;
    public long lastVideoFrameTime;
    public PlaylistRepository playlistRepository;
    public volatile int autoSwitchSourceSeconds;
    public DecodeHintCache decodeHintWorker;
    public int epgRequestToken;
    public boolean backgroundMode;
    public IjkMediaPlayer ijkPlayer;
    public TimeoutRunnable scheduledTask;
    public Toast toast;
    public long hintWatchStart;
    public HlsPlayer channelController;
    /** The takeover sessions' catalog store; read only, never set. */
    public CatalogStore catalogStore;
    public boolean inBackground;
    public boolean playerReleasing;
    public ManagementServer managementServer;
    /** On TV devices, the ServerSession bound to the management server's port (ActivityActionTask 4); closed in onDestroy. */
    public ServerSession seekController;
    public volatile boolean autoUpdateChannelList;
    public float downX;
    public ChannelInfo2 pendingChannel;
    /** The channel that played before a receiver claim (ActivityTaskRunner 25), restored when the controller's catalog arrives. */
    public PlaybackTarget pendingTarget;
    public int trackCheckGeneration;
    public WifiDirectController wifiDirect;
    public float downY;
    public String suspendedUrl;
    public boolean permissionRequested;
    public HlsPlayer networkStats;
    public int touchSlop;
    public boolean sniffedPlaybackActive;
    public PlayerState activeSniff;
    public IjkMediaPlayer preloadPlayer;
    public boolean suspendedCachedUrl;
    public volatile long sessionAnchorTime;
    public int topEdge;
    public PlaybackOverlayView playbackOverlay;
    // Read for the overlay title's right margin; nothing sets it.
    public android.widget.ImageView channelLogo;
    public WebSourceResolver webSourceResolver;
    public boolean suspendedSoftwareDecode;
    public PlayerState pendingSniff;
    public IjkMediaPlayer standbyPlayer;
    public int bottomEdge;
    public boolean pluginInstallStarted;
    public boolean suspendedDirect;
    public PlaybackStats cachedStreamInfo2;
    public volatile long lastBandwidth;
    public boolean edgeTouchActive;
    public long suspendedPosition;
    public boolean localNetworkPermissionRequested;
    public volatile long encodeDelayTime;
    public boolean listMenuOpen;
    public boolean suspendedPaused;
    public int sourceAttempts;
    public boolean playerPrepared;
    public boolean pendingManagementOpen;
    public volatile long lastInteractionTime;
    public boolean hovering;
    public View rootView;
    public AnimationTicker gestureListener;
    public boolean suspendedAtLiveEdge;
    public volatile boolean reverseKeys;
    public volatile long lastProgressTime;
    public boolean channelMenuOpen;
    public int focusedIndex = -1;
    public float lastRate = -1.0F;
    public final GestureRouter displayState = new GestureRouter();
    public final ListViewSelectionScroller listState = new ListViewSelectionScroller();
    public final ListViewSelectionScroller groupSelection = new ListViewSelectionScroller();
    public final ListViewSelectionScroller channelListTracker = new ListViewSelectionScroller();
    public final LinkedHashMap channelPositions = new LinkedHashMap<>();
    public final LinkedHashMap entryPositions = new LinkedHashMap<>();
    public String channelPositionKey = "";
    public String entryPositionKey = "";
    /**
     * BackgroundTask2 (manifest failure) shows no error while this is non-empty. Nothing writes
     * it, so every manifest failure is reported.
     */
    public String currentChannelName = "";
    /**
     * The status line (TaskDispatcher 12): a pending hint it clears (text, and its index, -1 for
     * none), and whether a status line may show the channel card. Nothing else reads or writes
     * them, so a status line only replaces the card's text.
     */
    public String infoHintText = "";
    public int infoHintIndex = -1;
    public boolean infoBarEnabled;
    /**
     * Uses the device locale, unlike timeWeekFormat and fullDateFormat, which are pinned to
     * Locale.CHINA.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTaskRunner hideOverlayTask = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner autoHideRunnable = new ActivityTaskRunner(this, 12);
    public final ActivityTaskRunner hideMenuRunnable = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner numberInputTimeout = new ActivityTaskRunner(this, 17);
    public final ActivityTaskRunner progressRunnable = new ActivityTaskRunner(this, 26);
    public final SimpleDateFormat timeWeekFormat;
    public final SimpleDateFormat fullDateFormat;
    public final SimpleDateFormat timeFormat;
    public float baseTextSize;
    public final KeyRepeatGuard keyRepeatGuard;
    public volatile boolean epgEnabled2;
    public final CursorUpdateTask overlayTimeoutTask;
    public String catchupTitle;
    /**
     * Set to -1 once a prepared session is consumed.
     */
    public int lastIndex;
    public int catchupGroup;
    public int catchupChannel;
    public int preloadIndex;
    public long pendingSince;
    public String currentTitle2;
    public final Object sessionLock;
    // Video screenshots for the management server (RemoteControlApi.captureScreenshot).
    public final CaptureHelper displayMode = new CaptureHelper();
    public final CursorUpdateTask channelHandler;
    public final CursorUpdateTask cursorUpdateTask;
    public final Object catalogLock;
    public final CursorUpdateTask castUpdateTask;
    public final ActivityTaskRunner cursorTimeoutTask;
    public final ActivityTaskRunner statusRunnable;
    public final LruCache playableCache;
    public int lastGroup;
    public int lastChannel;
    public final CpuStatsPoller cpuStatsPoller;
    public int resumeSession;
    public int forcedSoftwareSession;
    /** Session whose legacy hardware decoder was already recreated once for a blank first frame (FrameWatchdog). */
    public int channelIndexCache = -1;
    public final Object statusLock;
    public String statusType;
    public String statusValue;
    public String statusMessage;
    public final LinkedHashMap imageDownloads;
    public int viewportWidth;
    public int viewportHeight;
    public int selectedSubtitleIndex;
    public int probeLatency;
    public String sniffMediaUrl;
    public String sniffPageUrl;
    public String sniffCookie;
    public String sniffReferer;
    public int lastCatalogVersion;
    public int[] cachedChannelIndexes;
    public String sniffUserAgent;
    public String sniffPageTitle;
    public int webSession;
    public String webPageUrl;
    public final LinkedHashMap<String, LinkedHashMap<String, PlayerState>> epgCache;
    public final LinkedHashMap<String, PlayerState> channelCache;
    public String currentPageKey;
    public int selectedTrack;
    public int cursorIndex;
    public int sarNum;
    public int sarDen;
    public int episodePlayingIndex;
    public int lastSourceIndex;
    public int volumeStep;
    public int channelStep;
    public long lastPosition;
    public long videoBitrateEstimate;
    public long audioBitrateEstimate;
    public final HttpHelper sessionRouter;
    public final BandwidthEstimator playbackStats;
    public long externalSpeed;
    // Ring buffers of downloaded byte counts and their sample times
    public final long[] byteSamples;
    public final long[] timeSamples;
    public long smoothedSpeed;
    public float cpuUsagePercent;
    public String castDeviceId;
    public String defaultStatusText;
    public String cpuMetricSource;
    public int handledFailureSession;
    public int pendingSourceIndex;
    public String pendingSwitchKey;
    public final RemoteCatalogClient catalogCache;
    public final Object lock;
    public final LinkedHashMap scriptResults;
    public CountDownLatch initLatch;
    public volatile String uiScaleMode;
    public volatile float webViewPageScale;
    public volatile String webViewUserScripts;
    public String castRtspTransport;
    public String lastErrorText;
    public volatile String[] epgUrls;
    public volatile String castHostUrl;
    public volatile String castSessionId;
    public volatile long networkDelayMs;
    public volatile long encodeDelayMs;
    public volatile long castVideoBitrate;
    public volatile long castAudioBitrate;
    public volatile String noticeText;
    // A notice (DispatchTask2 kind 3) is posted and not yet shown.
    public volatile boolean noticePending;
    /** A web-cache clear asked for by the phone is running (set by RemoteControlApi "cache", cleared by DeferredTask 9). */
    public volatile boolean cacheClearing;
    public volatile long videoQueueDelayMs;
    public volatile long videoSendDelayMs;
    public volatile int catalogGeneration;
    public volatile int lastCatalogGeneration;
    public final AtomicInteger requestCounter;
    public volatile int subtitleSizePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOffsetPercent;
    public volatile String subtitleShadow;
    public volatile float playbackSpeed;
    public float uiScaleFactor;
    public float screenDiagonal;
    public final TrackInfoWrapper scaleHelper;
    public String channelNumberInput;
    public final LinkedHashSet favoriteChannelKeys;
    public final Paint textPaint;
    public int offsetSession;
    public int surfaceSession;
    public final HintTaskQueue hintQueue;
    public int verticalSlop;
    public int timedRequestId;
    public final PlaybackTimer startupTimer;
    public final ActivityTaskRunner restoreRunnable;
    public final AudioFocusListener audioFocusListener;
    public final ActivityTaskRunner hideCursorRunnable;
    public final ActivityTaskRunner refreshTask;
    public int pageSize;
    public final LinkedHashSet cachedSources;
    public int firstFrameRequestId;
    /** Request already warned about missing 10-bit hardware decoding. */
    public int tenBitWarnedRequest = -1;
    public final FrameRateDetector stutterDetector;
    public int decoderHintIndex;
    public String lastHintKey;
    public long pendingSeekMs;
    // Session for which neighbouring sources were last preloaded, -1 when none
    public int preloadSession;
    public final MediaFormatWrapper castNetworkLease;
    public final FrameRateDetector confirmDetector;
    public final SeekState seekState;
    // Read by PlaybackBridge.isBuffering: while startedAt is -1 the buffering flag decides.
    public final StallTracker stallTracker = new StallTracker();
    public final ProgressState progressState2;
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
        baseTextSize = 12.0F;
        keyRepeatGuard = new KeyRepeatGuard();
        epgEnabled2 = true;
        overlayTimeoutTask = new CursorUpdateTask(this, 0);
        catchupTitle = "";
        lastIndex = -1;
        catchupGroup = -1;
        catchupChannel = -1;
        preloadIndex = -1;
        pendingSince = -1L;
        currentTitle2 = "";
        sessionLock = new Object();
        channelHandler = new CursorUpdateTask(this, 1);
        cursorUpdateTask = new CursorUpdateTask(this, 2);
        catalogLock = new Object();
        castUpdateTask = new CursorUpdateTask(this, 3);
        cursorTimeoutTask = new ActivityTaskRunner(this, 1);
        statusRunnable = new ActivityTaskRunner(this, 7);
        // Without a sizeOf override, LruCache counts entries, so this holds up to 64 logos before
        // the least recently used one is evicted.
        playableCache = new LruCache<>(64);
        lastGroup = -1;
        lastChannel = -1;
        cpuStatsPoller = new CpuStatsPoller();
        resumeSession = -1;
        forcedSoftwareSession = -1;
        statusLock = new Object();
        statusType = "";
        statusValue = "";
        statusMessage = "";
        imageDownloads = new LinkedHashMap<>();
        viewportWidth = -1;
        viewportHeight = -1;
        selectedSubtitleIndex = -1;
        probeLatency = -1;
        sniffMediaUrl = "";
        sniffPageUrl = "";
        sniffCookie = "";
        sniffReferer = "";
        lastCatalogVersion = -1;
        // One slot per track kind, each starting at -1 so that no track counts as chosen before
        // the player reports any.
        cachedChannelIndexes = new int[]{-1, -1, -1};
        sniffUserAgent = "";
        sniffPageTitle = "";
        webSession = -1;
        webPageUrl = "";
        epgCache = new LinkedHashMap<>();
        channelCache = new LinkedHashMap<>();
        currentPageKey = "";
        selectedTrack = -1;
        cursorIndex = -1;
        sarNum = -1;
        sarDen = -1;
        episodePlayingIndex = -1;
        lastSourceIndex = -1;
        volumeStep = 1;
        channelStep = 1;
        lastPosition = -1L;
        videoBitrateEstimate = -1L;
        audioBitrateEstimate = -1L;
        sessionRouter = new HttpHelper();
        playbackStats = new BandwidthEstimator();
        externalSpeed = -1L;
        byteSamples = new long[6];
        timeSamples = new long[6];
        smoothedSpeed = -1L;
        cpuUsagePercent = -1.0F;
        castDeviceId = "";
        defaultStatusText = "";
        cpuMetricSource = "";
        handledFailureSession = -1;
        pendingSourceIndex = -1;
        pendingSwitchKey = "";
        catalogCache = new RemoteCatalogClient();
        lock = new Object();
        scriptResults = new LinkedHashMap<>();
        // A count of zero makes await() return at once, so waiting is harmless until a real latch
        // is put in its place.
        initLatch = new CountDownLatch(0);
        uiScaleMode = "standard";
        webViewPageScale = 1.0F;
        webViewUserScripts = "[]";
        castRtspTransport = "tcp";
        lastErrorText = "";
        epgUrls = new String[0];
        castHostUrl = "";
        castSessionId = "";
        networkDelayMs = -1L;
        encodeDelayMs = -1L;
        castVideoBitrate = -1L;
        castAudioBitrate = -1L;
        noticeText = "";
        videoQueueDelayMs = -1L;
        videoSendDelayMs = -1L;
        catalogGeneration = -1;
        lastCatalogGeneration = -1;
        requestCounter = new AtomicInteger();
        subtitleSizePercent = 100;
        subtitlePosition = "bottom";
        subtitleOffsetPercent = 50;
        subtitleShadow = "standard";
        playbackSpeed = 1.0F;
        uiScaleFactor = 1.0F;
        screenDiagonal = -1.0F;
        scaleHelper = new TrackInfoWrapper(7);
        channelNumberInput = "";
        favoriteChannelKeys = new LinkedHashSet<>();
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG.
        textPaint = new Paint(1);
        offsetSession = -1;
        surfaceSession = -1;
        hintQueue = new HintTaskQueue();
        verticalSlop = -1;
        timedRequestId = -1;
        seekState = new SeekState();
        restoreRunnable = new ActivityTaskRunner(this, 8);
        audioFocusListener = new AudioFocusListener(this);
        hideCursorRunnable = new ActivityTaskRunner(this, 9);
        refreshTask = new ActivityTaskRunner(this, 10);
        pageSize = 1;
        cachedSources = new LinkedHashSet<>();
        firstFrameRequestId = -1;
        stutterDetector = new FrameRateDetector();
        decoderHintIndex = -1;
        lastHintKey = "";
        pendingSeekMs = -1L;
        preloadSession = -1;
        castNetworkLease = new MediaFormatWrapper(null);
        confirmDetector = new FrameRateDetector();
        startupTimer = new PlaybackTimer();
        progressState2 = new ProgressState(this);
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
        statsText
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

        SharedPreferences prefs = getSharedPreferences("tv_player", Context.MODE_PRIVATE);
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
        GithubProxy.baseUrl = prefs.getString("github_proxy_base_url", "");
        GithubProxy.enabled = prefs.getBoolean("github_proxy_enabled", false);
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
        ChannelGroup lastSnapshotGroup = lastChannelTarget == null ? null : lastChannelTarget.group;
        // The snapshot group replaces the built-in group with the same key. Otherwise it is
        // prepended at index 0, shifting the built-in groups by one.
        if (lastSnapshotGroup != null && lastSnapshotGroup.channels != null && lastSnapshotGroup.channels.length != 0) {
            boolean replacedBuiltIn = false;
            for (int index = 0; index < builtInGroups.length; index++) {
                if (builtInGroups[index].name.equals(lastSnapshotGroup.name)) {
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
        ChannelGuide.applyGroups(builtInGroups, playlistRepository.prefs.getBoolean("favorites_group_visible", true));
        updateChannelPanel();

        // Storage permission is only needed when an enabled source points at local storage
        if (Build.VERSION.SDK_INT >= 23) {
            PlaylistRepository repo = playlistRepository;
            Iterator iterator = repo.cachedEntries().iterator();
            while (iterator.hasNext()) {
                SourceRecord entry = (SourceRecord) iterator.next();
                // The loop stops at the first enabled entry whose location passes the check, so at
                // most one permission request is made.
                if (entry.enabled && repo.isLocalSource(entry.location)) {
                    if (PermissionHelper.hasReadStoragePermission(this) != 0) {
                        String[] permStr = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        PermissionHelper.requestNetworkPermissions(this, permStr);
                    }
                    break;
                }
            }
        }

        cacheStore = new EpgManager(this);
        applyExtraGroupState();
        if (epgEnabled2) {
            // The cache load is started only when EPG is enabled.
            cacheStore.load(resolveEpgUrls(), new RemoteControlApi(this));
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
        applyVideoSettings(videoView);
        if (swipeVideoView != null) {
            applyVideoSettings(swipeVideoView);
        }
        applySubtitleStyle();
        refreshOverlays();
        setupListListeners();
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
            this.channelGroupIndex = findGroupByName(ChannelGuide.groupList, lastChannelTarget.group.name);
            if (this.channelGroupIndex < 0 || getCurrentGroup().channels.length == 0) {
                this.channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
            }
            this.channelIndex = 0;
            // The source count is at least 1 to avoid division by zero. The double modulo wraps
            // any index into range, for example 5 with 3 URLs gives 2.
            int savedSourceCount = Math.max(1, getCurrentChannel().urls.length);
            this.sourceIndex = (lastChannelTarget.sourceIndex % savedSourceCount + savedSourceCount) % savedSourceCount;
            String savedFavoriteKey = prefs.getString("last_channel_favorite_key", "");
            // A saved favorite key overrides the group and channel chosen above when a type-4
            // group contains it.
            if (savedFavoriteKey.length() > 0) {
                for (int groupIndex = 0; groupIndex < ChannelGuide.groupList.length; groupIndex++) {
                    ChannelGroup group = ChannelGuide.groupList[groupIndex];
                    if (group.type != 4) {
                        continue;
                    }
                    int favoriteIndex = findChannelByKey(group, savedFavoriteKey);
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
            this.channelIndex = ChannelGuide.wrapChannelIndex(
                    getCurrentGroup().channels,
                    prefs.getInt("last_channel_index_v2", 0));
        } else {
            selectDefaults();
        }
        groupIndex = channelGroupIndex;

        if (!backgroundMode) {
            selectGroup(groupIndex);
        } else {
            // GONE, so the panel takes no layout space in low-resource mode.
            listPanel.setVisibility(View.GONE);
        }

        try {
            // With no snapshot, playback starts at source 0. A restored snapshot sets backupIndex
            // to 1 before resuming through the catchup-or-live path.
            if (lastChannelTarget == null) {
                selectSource(channelIndex, 0);
            } else {
                backupIndex = 1;
                retryCatchup(channelIndex);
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
        cancelPendingRequest();
        releaseCatchupProxy();
        ChannelPluginHost cp = channelPage;
        if (cp != null) {
            cp.release();
            cp.worker.shutdownNow();
        }
        AnimationTicker cl = gestureListener;
        if (cl != null) {
            rootView.removeCallbacks(cl);
            gestureListener = null;
        }
        catchupChannel = -1;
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
        if (worker != null && !worker.stopped) {
            worker.stopped = true;
            worker.invalidate();
            HintTaskQueue q = worker.taskQueue;
            q.clear();
            q.executor.shutdownNow();
            // The last step goes through the worker's handler because the queue executor was just
            // shut down.
            worker.handler.post(new DatabaseTask(worker, 0));
        }
        releasePlayer();
        HlsPlayer ns = networkStats;
        if (ns != null) ns.close();
        releasing = true;
        cancelTimers();
        // The field is cleared before interrupt, so it never refers to a thread that has already
        // been told to stop. interrupt() does not wait for that thread to finish.
        Thread st = preloadThread;
        preloadThread = null;
        if (st != null) st.interrupt();
        // The counter is incremented rather than reset, so a value captured before destroy no
        // longer matches it.
        refreshCount++;
        removeOverlayContainer();
        cancelScheduledTask();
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
        MediaSessionHolder msh = mediaSessionHelper;
        // In this class the helper only exists on API 21 and above, so MediaSession is present
        // whenever this cast runs.
        if (msh != null) {
            ((MediaSession) msh.session).release();
        }
        currentChannel = null;
        if (playbackSession != null) playbackSession.close();
        if (rootView != null) rootView.removeCallbacks(keyRepeatGuard);
        if (ActivityHolder.activityRef.get() == this) ActivityHolder.activityRef.clear();
        releaseMouseButton(true);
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
            appUpdater.cancelled = true;
            appUpdater.onUpdateCallback = null;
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
        if (lastSampledPlayer != null) lastSampledPlayer.close();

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
        if (networkStats != null) networkStats.close();
        releaseMouseButton(true);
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
                openManagement();
            }
        } else if (requestCode == 4201) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
            ChannelGuide.setGroups(playlistRepository.loadCached());
            updateChannelPanel();
            if (listPanel.getVisibility() == View.VISIBLE) {
                int hint0 = findCurrentChannelIndexes()[0];
                // A negative index means the current channel is not in the reloaded list, so the
                // default channel is selected instead.
                selectGroup(hint0 < 0 ? ChannelGuide.firstNonEmptyGroup() : hint0);
            }
            epgAdapter.notifyDataSetChanged();
            refreshInfoText();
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
                mediaSessionHelper = new MediaSessionHolder(this, new ActivityTaskRunner(this, 3), new ActivityTaskRunner(this, 4));
            }
        }
        if (mediaPlayer != null) {
            requestAudioFocus();
            reattachPlayer();
        }
        setActive2(true);
        updateSystemBarInsets();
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
        cancelPendingRequest();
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
                && Math.abs(lastRate - computeVideoScale()) > 0.001f) {
            rebuildOverlayLayout();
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
        if (!(Math.abs(groupAdapter.textScale - scale) < 0.001f)) {
            groupAdapter.textScale = scale;
            groupAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(channelAdapter.textScale - scale) < 0.001f)) {
            channelAdapter.textScale = scale;
            channelAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(epgAdapter.textScale - scale) < 0.001f)) {
            epgAdapter.textScale = scale;
            epgAdapter.fixedHeight = 0;
            epgAdapter.notifyDataSetChanged();
        }
        if (webSourceView != null) webSourceView.setInterfaceScale(scale);
        layoutColumns();
        layoutChannelCard();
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
        if (!DolbyAudioOutput.supportsAtmos()) return false;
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
        if (displayState.isShowing()) {
            ProgramListener listener = displayState.listener;
            if (listener != null) {
                listener.onSelectionChanged(-1, 1);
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
            if (returnToWebSource()) return;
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
                    refreshAfterToggle(true);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            // The web page's context menu or bar takes the remote: the D-pad moves in it and OK
            // chooses; Back goes on to onBackPressed, where the page's handleBack closes it.
            if (webSourceView != null && (webSourceView.sourceRunnable != null || webSourceView.isBarShowing())
                    && mapKeyCode(event.getKeyCode()) != 4) {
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
                                ProgramListener listener = popupHost.listener;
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
                    if (!host.isVisible() || !(host.channelPlugin instanceof ChannelPlugin.NativePage)) {
                        mediaKeys: {
                            if (host.isVisible()) {
                                View mediaView = host.webView;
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
                                        ScriptBridge.evaluate(host.webView,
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
                            host.onPluginError("key", error);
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
                if (pageHost != null && pageHost.isVisible() && backNavigationPrompt.getVisibility() != View.VISIBLE && qrPanel.getVisibility() != View.VISIBLE
                        && listPanel.getVisibility() != View.VISIBLE
                        && (key == 19 || key == 20 || key == 21 || key == 22 || key == 23 || key == 66)) {
                    ChannelPluginHost visibleHost = channelPage;
                    if (visibleHost.isVisible()) {
                        View mediaView = visibleHost.webView;
                        if (mediaView != null) {
                            mediaView.requestFocus();
                            visibleHost.webView.dispatchKeyEvent(event);
                        } else {
                            visibleHost.pluginView.dispatchKeyEvent(event);
                        }
                    }
                } else if ((key == 21 || key == 22 || key == 89 || key == 90) && qrPanel.getVisibility() != View.VISIBLE
                        && listPanel.getVisibility() != View.VISIBLE && getDuration() > 0L) {
                    // Left/right and rewind/fast-forward seek by 10 seconds.
                    if (event.getAction() == 0) {
                        mediaPlayer.getCurrentPosition();
                        if (getDuration() > 0L) {
                            showScreensaver();
                        }
                        PlaybackOverlayView overlay = this.playbackOverlay;
                        if (overlay != null) {
                            // The target is clamped to [0, duration - 1]. With a 60000 ms duration
                            // at 55000 ms, a +10000 step lands on 59999. At 4000 ms, a -10000 step
                            // lands on 0.
                            long step = key != 21 && key != 89 ? 10000L : -10000L;
                            PlaybackBridge clock = overlay.playback;
                            long duration = getDuration();
                            if (duration > 0L) {
                                long target = Math.max(0L, Math.min(duration - 1L, clock.getPlayheadMs() + step));
                                mediaPlayer.seekTo(target);
                                overlay.refreshProgress();
                                overlay.scheduleHide();
                            }
                        }
                    }
                } else if (castHostUrl.length() > 0) {
                    if (key != 24 && key != 25) {
                        if (event.getAction() == 0 && (event.getRepeatCount() == 0 || key == 19 || key == 20)) {
                            forwardKey(key);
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
                            if (backNavigationPrompt.getVisibility() == View.VISIBLE && (key == 23 || key == 66 || key == 82)) {
                                handleBack();
                                return true;
                            }
                            if (backNavigationPrompt.getVisibility() == View.VISIBLE && key != 4) {
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (qrPanel.getVisibility() == View.VISIBLE) {
                                if (key == 4 || key == 82) {
                                    hideWebPanel();
                                }
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (listPanel.getVisibility() == View.VISIBLE) {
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
                                                        saveEntryListPosition();
                                                        epgEnabled = false;
                                                        updateEpisodeList(channelList.getSelectedItemPosition());
                                                        setSubListVisible(true);
                                                        return true;
                                                    }
                                                    if (subListVisible) {
                                                        setSubListVisible(false);
                                                        epgEnabled = false;
                                                        updateEpisodeList(channelList.getSelectedItemPosition());
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        setSubListVisible(false);
                                                        restoreGroupSelection(true);
                                                    }
                                                    return true;
                                                case 22:
                                                    // Right on the group list opens the category only if
                                                    // the selected group has at least one channel.
                                                    if (groupList.hasFocus()) {
                                                        if (ChannelGuide.groupList[groupIndex].channels.length > 0) {
                                                            openCategoryList();
                                                        }
                                                        return true;
                                                    }
                                                    if (subListVisible) {
                                                        // In merged mode, the programme column opens only if
                                                        // the selected channel allows a sub-list.
                                                        if (checkChannelList(channelList.getSelectedItemPosition())) {
                                                            epgEnabled = true;
                                                            updateEpisodeList(channelList.getSelectedItemPosition());
                                                            focusEntryList();
                                                        }
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        checkChannelList(channelList.getSelectedItemPosition());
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
                                        // On a row's star it toggles the favourite. Otherwise it
                                        // plays a channel or opens a group.
                                        if (!epgList.hasFocus() && (!epgListActive || !epgEnabled)) {
                                            if (subListVisible) {
                                                toggleFavorite(currentChannelIndex());
                                                return true;
                                            }
                                            if (channelList.hasFocus()) {
                                                // A channel index not present in the position map
                                                // (-1) plays nothing, but the key is still consumed.
                                                int position = listState.selectionOr(currentChannelIndex());
                                                if (position != -1) {
                                                    selectChannel(position);
                                                }
                                                return true;
                                            }
                                            if (groupList.hasFocus() && ChannelGuide.groupList[groupIndex].channels.length > 0) {
                                                openCategoryList();
                                                return true;
                                            }
                                            int position = listState.selectionOr(currentChannelIndex());
                                            if (position >= 0) {
                                                selectChannel(position);
                                            }
                                            return true;
                                        }
                                        onProgramSelected(epgList.getSelectedItemPosition());
                                        return true;
                                    }
                                    // Back with the programme column enabled returns focus to the
                                    // channel list and keeps the panel open. Otherwise back or
                                    // menu closes the whole list panel.
                                    if (epgEnabled) {
                                        saveEntryListPosition();
                                        epgEnabled = false;
                                        updateEpisodeList(currentChannelIndex());
                                        setSubListVisible(false);
                                        channelList.requestFocus();
                                        return true;
                                    }
                                }
                                setChannelPanelVisible(true);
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
                                        clearChannelInput();
                                    }
                                    channelNumberInput = channelNumberInput + String.valueOf(digit);
                                    View view = channelCard;
                                    ActivityTaskRunner timeout = numberInputTimeout;
                                    // Each digit restarts the 3 s timeout. A third digit jumps at
                                    // once without waiting.
                                    view.removeCallbacks(timeout);
                                    numericChannelOverlay.setText(channelNumberInput);
                                    numericChannelOverlay.setVisibility(View.VISIBLE);
                                    numericChannelOverlay.bringToFront();
                                    clearOverlayState();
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
                                                switchChannel(-1, false, "", false);
                                                return true;
                                            case 22:
                                                switchChannel(1, false, "", false);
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
                                    resetPlaybackUi(false);
                                }
                            }
                        }
                    }
                }
            } else if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                onWheelScroll(event.getKeyCode() == 87 ? 1 : -1);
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
            if (panel != null && panel.getVisibility() == View.VISIBLE) {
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
                if (isWebPageActive2()) {
                    dragging = false;
                    edgeTouchActive = false;
                    return channelPage.dispatchPointer(event, false);
                }
                if (actionMasked == 0) {
                    WebSourceView source = webSourceView;
                    // A press inside the web source's overlay panel hides the player controls and
                    // goes to that panel, not to the gesture logic.
                    if (source != null && source.isBarShowing()) {
                        Rect rect = new Rect();
                        if (source.pageList.getGlobalVisibleRect(rect) && !rect.isEmpty()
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
                        if (openPanel != null && openPanel.getVisibility() == View.VISIBLE) {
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
                                setChannelPanelVisible(true);
                                return true;
                            }
                        }
                        boolean allowGesture;
                        // A swipe may start only when not locked, when any pending auto-hide can
                        // be cancelled, and when no list, menu, prompt, channel page or open web
                        // page covers the screen. A null panel also blocks it.
                        if (this.rootView != null && !gestureLocked && (!autoHidePending || canCancelAutoHide())) {
                            View list = listPanel;
                            if (list != null && list.getVisibility() != View.VISIBLE) {
                                View menu = qrPanel;
                                if (menu != null && menu.getVisibility() != View.VISIBLE) {
                                    View prompt = backNavigationPrompt;
                                    if (prompt != null && prompt.getVisibility() != View.VISIBLE) {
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
                                channelCard.removeCallbacks(hideCursorRunnable);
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
                            seekGestureAllowed = !audioOnly && getDuration() > 0L;
                            gestureActive = false;
                            // A brightness swipe starts from the current brightness.
                            verticalSlop = brightnessStart = BrightnessHelper.getBrightness(this);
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
            if (childAt.getVisibility() != View.GONE && childAt != groupList && childAt != channelList && childAt != epgColumn) {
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
        epgList.setOnItemSelectedListener(new ItemSelectListener(this, 0));
        groupList.setOnItemClickListener(new ItemClickListener(this, 0));
        channelList.setOnItemClickListener(new ItemClickListener(this, 1));
        channelList.setOnItemSelectedListener(new ItemSelectListener(this, 1));
        refreshLists();
    }

    /** Rebinds the visible rows of the group and channel lists in place, without a data change. */
    public final void refreshLists() {
        groupAdapter.refreshVisibleItems(groupList);
        channelAdapter.refreshVisibleItems(channelList);
    }

    /**
     * The wait for a system player's release is over (it finished, or was given up on): a parked
     * channel start supersedes a parked open; else the open parked by setPendingChannel resumes if
     * it still belongs to the current session.
     */
    public final void endReleaseWait() {
        releasePending = false;
        Runnable start = pendingStart;
        pendingStart = null;
        if (isFinishing()) {
            return;
        }
        if (start != null) {
            start.run();
        } else {
            onSourceChanged(this);
        }
    }

    /**
     * Entering or leaving a takeover changes the catalog the lists and the status line show.
     * applySettings calls this on the management server's thread; the views are refreshed on the UI
     * thread.
     */
    public final void updateRemoteIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLists();
                refreshInfoText();
            }
        });
    }

    public final void playChannel(int position, TimeSpan catchupInfo, String title) {
        cancelPendingRequest();
        // An existing controller is kept only for catchup playback whose lastIndex equals
        // currentSession + 1, which is the session number the local path below will allocate.
        // Every other call releases it first.
        if (channelController != null && (catchupInfo == null || lastIndex != currentSession + 1)) {
            releaseCatchupProxy();
        }
        AnimationTicker ticker = this.gestureListener;
        if (ticker != null) {
            this.rootView.removeCallbacks(ticker);
            this.gestureListener = null;
        }
        DecodeHintCache hintCache = this.decodeHintWorker;
        if (hintCache != null) {
            hintCache.invalidate();
        }
        hintWatchStart = 0L;
        preloadSession = -1;
        lastErrorText = "";
        clearPendingPreDraw();
        // elapsedRealtime is monotonic and ignores wall-clock changes. It is read once so that
        // every timestamp in this switch agrees.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // After destroy, only the cancellations above run.
        if (!destroyed) {
            atLiveEdge = false;
            playbackStarted = false;
            this.activeCatchup = catchupInfo;
            catchupActive = false;
            catchupTitle = "";
            cpuStatsPoller.cancel();
            // The field is cleared before the interrupt so it never refers to a thread that has
            // already been told to stop.
            Thread thread = preloadThread;
            preloadThread = null;
            if (thread != null) {
                thread.interrupt();
            }
            cancelScheduledTask();
            currentChannel = null;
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
            if (catchupInfo == null && this.castHostUrl.length() != 0 && mediaPlayer != null && firstFrameRendered && castReady
                    && castDeviceId.length() != 0 && isCastUrl(playingUrl)) {
                ChannelGroup group = getCurrentGroup();
                int index = ChannelGuide.wrapChannelIndex(group.channels, position);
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
                    clearErrorOnUi();
                    if (listPanel.getVisibility() == View.VISIBLE) {
                        selectGroup(channelGroupIndex);
                        setEpgVisible(false);
                        setChannelPanelVisible(true);
                    }
                    // Channel info is shown before the resolver starts. The thread is stored in
                    // remoteResolveThread so that the next switch can interrupt it.
                    bindChannelInfo(group, channel);
                    (remoteResolveThread = new Thread(new EpgTask(this, sourceUrl, session, channel, 1),
                            "remote-channel-resolve")).start();
                    return;
                }
            }
            updateSelectionKey();
            this.requestHeaders = null;
            ChannelGroup group = getCurrentGroup();
            int index = ChannelGuide.wrapChannelIndex(group.channels, position);
            channelIndex = index;
            ChannelInfo2 channel = group.channels[index];
            catchupGroup = catchupInfo == null ? -1 : channelGroupIndex;
            catchupChannel = catchupInfo == null ? -1 : index;
            DecodeHintCache cache = this.decodeHintWorker;
            if (cache != null) {
                cache.peekHint(channel.sourceUrl(sourceIndex));
            }
            // The key identifies group, channel, source slot and URL, for example "2:5:0:"
            // followed by the URL. Retry bookkeeping resets only when this key changes, so a retry
            // of the same source keeps its original start time and attempt count.
            String key = channelGroupIndex + ":" + channelIndex + ":" + sourceIndex + ":" + channel.sourceUrl(sourceIndex);
            if (!key.equals(sourceKey)) {
                sourceKey = key;
                sourceStartedAt = elapsedRealtime;
                sourceRetryTime = 0L;
                sourceAttempts = 0;
            }
            int previousGroup = lastGroup;
            // A negative lastGroup means nothing has played yet, so no switch animation runs.
            if (previousGroup >= 0) {
                int group2 = channelGroupIndex;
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
                    RadioUi radioUi = audioArtworkView.ui;
                    if (radioUi != null) {
                        radioUi.beginChannelSwitch(direction);
                    }
                    if (isRadioSource(channel, sourceIndex)) {
                        AudioArtworkView artworkView = audioArtworkView;
                        String name = channel.name;
                        String logo = channel.logoUrl;
                        Bitmap bitmap = CpuStatsPoller.getBitmap(logo);
                        artworkView.setPlaying(false);
                        if (name == null) {
                            name = "";
                        }
                        artworkView.title = name;
                        artworkView.subtitle = logo;
                        artworkView.pending = true;
                        artworkView.cover = bitmap;
                        artworkView.generation++;
                        RadioUi pendingUi = artworkView.ui;
                        if (pendingUi != null) {
                            pendingUi.showPending(name, logo, bitmap);
                            artworkView.syncVisibility();
                        } else {
                            artworkView.placeholderView.setText(artworkView.title + "\n\u7f13\u51b2\u4e2d");
                            artworkView.setVisibility(View.VISIBLE);
                        }
                        artworkView.attachToRegistry();
                        preloadNeighbors();
                    } else {
                        RadioUi switchUi = audioArtworkView.ui;
                        if (switchUi != null) {
                            switchUi.finishChannelSwitch();
                        }
                        cpuStatsPoller.cancel();
                    }
                }
            }
            // switchDirection is consumed by a single switch.
            this.switchDirection = 0;
            lastGroup = channelGroupIndex;
            this.lastChannel = channelIndex;
            int kind = channel.catalogSource;
            // A negative kind means the channel inherits the group's default type.
            int type = kind < 0 ? group.type : kind;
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
                        installPlugin(channelIndex, channel.name, channelPlugin.script);
                        return;
                    }
                    CjsPlugin.rewriteUrl(channelPlugin.script);
                }
            } catch (Exception e) {
                clearErrorOnUi();
                showMessage(channel.name, "CJS \u9891\u9053\u914d\u7f6e\u9519\u8bef\uff1a" + e.getMessage());
                return;
            }
            // Types 0-2 always need the plugin; type 3 only when one of its sources needs resolving.
            boolean needsPlugin = type == 0 || type == 1 || type == 2;
            if (type == 3) {
                for (int i = 0; i < channel.urls.length; i++) {
                    String url = channel.sourceUrl(i);
                    if (isCctvHlsUrl(url) || yangshipinPid(url) != null || isWebViewUrl(url) || SitePluginBridge.isSupported(url)) {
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
            String referer = refererHost(channel, type);
            if (referer.length() > 0 && !CjsPlugin.isAllowed(referer)) {
                installPlugin(channelIndex, channel.name, referer);
                return;
            }
            stopNetworkProbe();
            bindChannelInfo(group, channel);
            this.cctvSource = false;
            proxySource = false;
            directHostSource = false;
            int kind2 = channel.catalogSource;
            if ((kind2 < 0 ? group.type : kind2) == 3) {
                String url = channel.sourceUrl(sourceIndex);
                try {
                    // If the rewrite fails, the original source URL is used unchanged.
                    url = CjsPlugin.rewriteUrl(url);
                } catch (Exception ignored) {}
                if (!isWebViewUrl(url)) {
                    this.cctvSource = isCctvHlsUrl(url);
                } else {
                    proxySource = yangshipinPid(url) != null;
                    Uri uri = parseUri(url);
                    String absoluteUrl;
                    if (uri != null && uri.getHost() != null) {
                        absoluteUrl = uri.toString();
                    } else {
                        absoluteUrl = null;
                    }
                    boolean matched = findCctvChannel(url) != null;
                    this.cctvSource = matched;
                    directHostSource = !proxySource && !matched && absoluteUrl != null && CjsPlugin.isDirectHost(absoluteUrl);
                    // These flags end up mutually exclusive. Proxy wins first, then a direct host.
                    // cctvSource stays true only when neither applies and the URL matches a
                    // channel.
                    this.cctvSource = !proxySource && !directHostSource && findCctvChannel(url) != null;
                }
            }
            if (listPanel.getVisibility() == View.VISIBLE) {
                selectGroup(channelGroupIndex);
                setEpgVisible(false);
                setChannelPanelVisible(true);
            }
            pendingSeekMs = -1L;
            pendingProxyUrl = null;
            this.pendingChannel = null;
            suspendedUrl = null;
            suspendedPosition = 0L;
            prepared = false;
            resumeSession = -1;
            // The session number is bumped only on the local path. The cast path reuses
            // currentSession. The field is volatile because worker threads read it to check
            // whether their session is still current.
            int session = currentSession + 1;
            currentSession = session;
            ChannelPluginHost page = channelPage;
            if (page != null) {
                page.release();
            }
            // On a retry of the same source, timing is measured from the first attempt rather than
            // from now.
            beginChannelSwitch(session, sourceRetryTime > 0L ? sourceStartedAt : elapsedRealtime);
            View surface = videoView.surface;
            // The surface is tagged with the new session only while it is visible.
            if (surface != null && surface.getVisibility() == View.VISIBLE) {
                surfaceSession = session;
            }
            // The offset is tagged only when the gesture lock is on and an offset is actually
            // applied.
            if (gestureLocked && (swipeStartY != 0.0F || swipeStartX != 0.0F)) {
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
            updatePlaybackInfo();
            showMessage(channel.name, type == 3 ? formatStatusText("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u51c6\u5907\u76f4\u64ad");
            if (type == 3 && channel.urls.length > 1) {
                scheduleAutoSwitch(channel, session);
            }
            ScriptLoadTask starter = new ScriptLoadTask(this, session, channel, catchupInfo, title, type);
            // While the previous player is still releasing, the start is parked in pendingStart. A
            // later switch overwrites it, so only the newest channel starts.
            if (releasePending) {
                pendingStart = starter;
                showStatusLine("\u7b49\u5f85\u4e0a\u4e00\u9891\u9053\u64ad\u653e\u5668\u9000\u51fa");
            } else {
                starter.run();
            }
        }
    }

    public final LinearLayout createDialogLayout() {
        removeOverlayContainer();
        (overlayContainer = new FrameLayout(this)).setBackgroundColor(-1207959552);
        overlayContainer.setClickable(true);
        overlayContainer.setFocusable(true);
        overlayContainer.setContentDescription("\u7528\u6237\u811a\u672c\u5b89\u88c5\u5f39\u7a97");
        LinearLayout linearLayout = new LinearLayout(this);
        // A value of 1 is LinearLayout.VERTICAL.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(28), dp(24), dp(28), dp(22));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.rgb(250, 251, 253));
        gradientDrawable.setCornerRadius(dp(18));
        gradientDrawable.setStroke(dp(1), Color.rgb(210, 214, 222));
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

    /**
     * MENU (and the phone's fly-mouse "menu"): over an open web page its bar shows (tabs, bookmarks,
     * search, the page menu); otherwise the playback menu (showRemoteMenu).
     */
    public final void openMenu() {
        if (webSourceView != null && webSourceView.isPageOpen()) {
            webSourceView.ensurePageList().show();
            return;
        }
        showRemoteMenu();
    }

    public final void updateLayoutMode() {
        if (!groupListMode && !isTelevision()) {
            WeakHashMap sessions = ManagementActivity.instances;
            // On non-TV devices outside group-list mode, screens with a smallest width of 600dp or
            // more, or devices that are not TV devices, open management instead of the channel
            // panel.
            if (getResources().getConfiguration().smallestScreenWidthDp >= 600 || !isTvDevice()) {
                openManagement();
                return;
            }
        }
        resetPlaybackUi(false);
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
        sniffedPlaybackActive = false;
        cancelPendingRetry();
        activeSniff = null;
        sniffPageUrl = "";
        sniffMediaUrl = "";
        sniffReferer = "";
        sniffUserAgent = "";
        clearErrorOnUi();
        channelCard.removeCallbacks(hideOverlayTask);
        channelCard.setVisibility(View.GONE);
        backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        backNavigationPrompt.setVisibility(View.GONE);
        firstExitTime = 0L;
        resetState();
        // INVISIBLE keeps the view's layout space, unlike GONE.
        videoView.setVisibility(View.INVISIBLE);
        webSourceView.reset();
        toggleCursorVisibility();
        raiseFlyMouseCursor();
        return true;
    }

    public final void startPlayback(ChannelInfo2 channelInfo2, String s, boolean b, boolean b2) throws IOException {
        // A saved position is resumed only when it was recorded for the current session.
        // playChannel sets resumeSession to -1, so a fresh channel starts at 0.
        openPlayer(channelInfo2, s, b, b2, null, resumeSession == currentSession ? pendingResumePosition : 0L);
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

    /**
     * Shows the channel being switched to on the channel card with the loading spinner. The card
     * is pinned (overlayScheduled) until clearErrorOnUi ends the loading and restarts its hide.
     */
    public final void bindChannelInfo(ChannelGroup group, ChannelInfo2 channel) {
        overlayScheduled = true;
        channelCard.removeCallbacks(hideOverlayTask);
        setTextIfChanged(channelName, channel.name);
        updateChannelCard(channel.name);
        channelProgress.setVisibility(View.VISIBLE);
        channelCard.setVisibility(View.VISIBLE);
    }

    public final void loadWebSource(ChannelInfo2 channelInfo2, String s, int n, String pageReferer, boolean forceReload) {
        if (isWebViewUrl(s)) {
            int sdkInt = Build.VERSION.SDK_INT;
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // Web media pages are refused below API 21 when the device has two or fewer cores.
            // This check runs only when isMediaUrl(s) is true.
            if (sdkInt < 21 && availableProcessors <= 2) {
                clearErrorOnUi();
                showMessage(channelInfo2 == null ? "\u7f51\u9875\u9891\u9053" : channelInfo2.name,
                        "\u8bbe\u5907\u6027\u80fd\u592a\u5f31\uff0c\u65e0\u6cd5\u52a0\u8f7d\u7f51\u9875");
                Toast.makeText(this, "\u8bbe\u5907\u6027\u80fd\u592a\u5f31\uff0c\u65e0\u6cd5\u52a0\u8f7d\u7f51\u9875",
                        Toast.LENGTH_LONG).show();
                Log.w("MainActivity",
                        "Blocked WebView source on Android " + Build.VERSION.RELEASE + " with "
                        + Runtime.getRuntime().availableProcessors() + " CPU cores");
                return;
            }
        }
        releaseMouseButton(true);
        // The first ten characters are dropped. s must be at least that long, and the remainder
        // must be an http or https URL.
        String substring = s.substring(10);
        if (!substring.startsWith("http://") && !substring.startsWith("https://")) {
            clearErrorOnUi();
            showMessage(channelInfo2.name, "WebView \u5730\u5740\u65e0\u6548");
            return;
        }
        // Local playback stops and the video view becomes invisible while still keeping its layout
        // space, so the page can take over.
        stopPlayback(false);
        clearPlaylist();
        videoView.setVisibility(View.INVISIBLE);
        showMessage(channelInfo2.name, "\u6b63\u5728\u6253\u5f00\u7f51\u9875\u76f4\u64ad");
        logSwitchStage(n, "resolve-begin");
        logSwitchStage(n, "web-page-open");
        WebSourceView view = webSourceView;
        String groupName = getCurrentGroup().name;
        view.load(n, substring, pageReferer, channelInfo2.name, groupName, forceReload);
        toggleCursorVisibility();
        raiseFlyMouseCursor();
    }

    /**
     * Opens a sniff-source or web-player page in the web view so the media it plays can be picked
     * up. The session is recorded first, so playChannel sniffs a session only once.
     */
    public final void sniffInWebView(ChannelInfo2 channel, String url, boolean playerPage) {
        int session = currentSession;
        if (playerPage) {
            webSession = session;
        } else {
            probeLatency = session;
        }
        loadWebSource(channel, "webview://".concat(url), session, "", false);
    }

    public final void openPlayer(ChannelInfo2 channel, String url, boolean preferAccurateSeek, boolean resolvedMedia,
            int[] initialTracks, long startMs) throws IOException {
        // The check comes before stopPlayback, so whatever is playing keeps running while the open
        // is deferred.
        if (!videoView.isSurfaceReady()) {
            setPendingChannel(channel, url, preferAccurateSeek);
            showStatusLine("\u7b49\u5f85\u89c6\u9891\u8f93\u51fa\u754c\u9762");
            Log.i("MainActivity", "Deferring player until Surface is ready channel=" + channel.name);
            return;
        }
        resetPendingSelection();
        // stopPlayback(true) can leave releasePending set. In that case the channel is parked and
        // opening waits until the system decoder is freed.
        stopPlayback(true);
        if (releasePending) {
            setPendingChannel(channel, url, preferAccurateSeek);
            showStatusLine("\u7b49\u5f85\u7cfb\u7edf\u89e3\u7801\u5668\u91ca\u653e");
            return;
        }
        if (this.activeStatsPlayer != null) {
            this.activeStatsPlayer.reset();
        }
        videoWidth = 0;
        videoHeight = 0;
        sarNum = 1;
        this.sarDen = 1;
        updatePlaybackInfo();
        IjkMediaPlayer player;
        try {
            // A native library missing for this ABI surfaces as a LinkageError. It is wrapped so
            // callers handle it like any other IOException open failure.
            IjkMediaPlayer.loadLibrariesOnce(null);
            player = new IjkMediaPlayer();
        } catch (LinkageError e) {
            throw new IOException("\u64ad\u653e\u5668\u7ec4\u4ef6\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u5b89\u88c5\u4e0e\u8bbe\u5907\u67b6\u6784\u5339\u914d\u7684\u5b8c\u6574\u5b89\u88c5\u5305",
                    e);
        }
        AtomicBoolean nativeInvoked = new AtomicBoolean();
        player.setOnNativeInvokeListener(new PlaybackErrorHandler(this, player, nativeInvoked));
        if (startMs > 0L) {
            player.setOption(4, "seek-at-start", startMs);
            if (preferAccurateSeek && Build.VERSION.SDK_INT > 19) {
                player.setOption(4, "enable-accurate-seek", 1L);
            }
        }
        String path = Uri.parse(url).getPath();
        // Plain .mp4 paths with no start offset get accurate seek on every SDK level. The branch
        // above only enables it above 19, and only when asked to.
        if (startMs <= 0L && path != null && path.toLowerCase(Locale.US).endsWith(".mp4")) {
            player.setOption(4, "enable-accurate-seek", 1L);
        }
        boolean castReceiverActive = permissionRequested && cachedStreamInfo2 != null;
        String title = ChannelListView.displayName(channel.name);
        // An empty logo URL makes the length check below skip the image load while the cast
        // receiver is active.
        String logoUrl = castReceiverActive ? "" : channel.logoUrl;
        boolean rtspVideo = channel == currentChannel && isRtspUrl(url);
        boolean audioOnly = !rtspVideo && !castReceiverActive
                && (isAudioOnlySource(channel, sourceIndex) || isAudioOnlyUrl(url));
        // "vn" disables the video stream
        if (audioOnly || path != null && path.toLowerCase(Locale.US).endsWith(".mp3")) {
            player.setOption(4, "vn", 1L);
        }
        if (initialTracks != null) {
            player.setOption(4, "ntv-initial-audio", initialTracks[0]);
            player.setOption(4, "ntv-initial-video", initialTracks[1]);
            player.setOption(4, "ntv-initial-subtitle", initialTracks[2]);
        }
        // The session is read after the player is published. Every listener below receives this
        // same value.
        mediaPlayer = player;
        player.setOnSeekCompleteListener(new SeekCompleteListener(this, player));
        boolean stateThree = getPlayerState() == 3;
        int session = currentSession;
        Bitmap[] logoBitmap = new Bitmap[1];
        if (logoUrl.length() > 0) {
            // The same one-element array is later handed to the prepared listener.
            cpuStatsPoller.fetchCover(this, null, null, logoUrl, new ArtworkCallback(this, player, session, logoBitmap, 1));
        }
        int sdk = Build.VERSION.SDK_INT;
        // A stored score for this decoder and 1080i format means software decoding is opened right away
        boolean knownInterlacedHint = false;
        if (sdk > 19 && decodeHintWorker != null && "auto".equals(decodeMode)) {
            ChannelProbe info = decodeHintWorker.peekHint(resolveDisplayTitle(channel, url));
            if (info != null && info.height == 1080 && "interlaced".equals(info.scan)) {
                float frameRate = info.fps;
                // The inclusive 24..26 range accepts 25 fps, which matches the "1080i50" tag
                // hashed into the key.
                if (frameRate >= 24.0F && frameRate <= 26.0F && info.depth > 0) {
                    VideoFormatKey defaultKey = VideoFormatKey.NONE;
                    String codec = info.codec;
                    VideoFormatKey formatKey = new VideoFormatKey(
                            info.depth | 0x1000000L | ("interlaced".equals(info.scan) ? 2L : 1L) << 27);
                    String mime;
                    if ("H.264".equals(info.codec)) {
                        mime = "video/avc";
                    } else if ("H.265".equals(info.codec)) {
                        mime = "video/hevc";
                    } else {
                        mime = null;
                    }
                    if (mime != null) {
                        String decoderName;
                        if ("auto".equals(hardwareDecoder)) {
                            decoderName = IjkMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(null, mime, 0, 0);
                        } else {
                            decoderName = hardwareDecoder;
                        }
                        if (decoderName != null) {
                            // The key includes the build fingerprint, the decoder setting, the
                            // resolved decoder name, the codec and the format key. A score stored
                            // for one firmware or decoder never matches another.
                            String hintKey = KeyHasher.hash("interlaced_class_v2",
                                    Build.FINGERPRINT + "\n" + hardwareDecoder + "\n" + decoderName + "\n" + codec + "\n"
                                            + formatKey.value + "\n1080i50");
                            float score = getSharedPreferences("tv_player", Context.MODE_PRIVATE).getFloat(hintKey, 0.0F);
                            // A missing preference reads as 0.0, so only a stored positive score
                            // counts as a match.
                            if (!(score <= 0.0F)) {
                                this.lastHintKey = hintKey;
                                knownDecoderScore = score;
                                decoderHintIndex = currentSession;
                                Log.i("MainActivity",
                                        "SQLite channel hint matched known 1080i decoder type; opening software directly");
                                knownInterlacedHint = true;
                            }
                        }
                    }
                }
            }
        }
        boolean softwareDecode;
        // When decodeMode is not "software" and SDK is 19 or lower, the result is always
        // hardware. Above 19, software is used when preferAccurateSeek is set, when the hint
        // matched, or when the mode is "auto" with autoSoftwareDecode on.
        if (!"software".equals(decodeMode)
                && (sdk <= 19 || !preferAccurateSeek && !knownInterlacedHint && !"software".equals(decodeMode)
                        && (sdk <= 19 || !"auto".equals(decodeMode) || !autoSoftwareDecode))) {
            softwareDecode = false;
        } else {
            softwareDecode = true;
        }
        if (backgroundMode) {
            player.setOption(2, "threads", 2L);
        }
        player.setOption(4, "ntv-max-software-pixels", maxSoftwarePixels);
        player.setOption(4, "ntv-mtk-avc-fields", "mt6580".equalsIgnoreCase(Build.HARDWARE) ? 1L : 0L);
        if (sdk >= 17) {
            View view = videoView;
            Context previousContext = NativeHdrOutput.appContext;
            NativeHdrOutput.appContext = getApplicationContext();
            NativeHdrOutput.display = view == null ? null : view.getDisplay();
        }
        // API 15 and below use the RV32 overlay, newer levels the GLES2 one.
        player.setOption(4, "overlay-format", sdk <= 15 ? "fcc-rv32" : "fcc-_es2");
        player.setOption(4, "ntv-hdr-mode", HdrUtils.modeCode(hdrMode));
        Log.i("MainActivity", "HDR mode=" + hdrMode + " softwareDecode=" + softwareDecode);
        this.softwareDecode = softwareDecode;
        playingChannel = channel;
        playingUrl = url;
        if (this.activeStatsPlayer != null) {
            // The variant is read from the preference keyed by the hashed URL. Only values
            // starting with "hls:" are used, with the prefix stripped; anything else leaves it
            // empty.
            String saved = getSharedPreferences("tv_player", Context.MODE_PRIVATE).getString(KeyHasher.hash("video", url), "");
            this.activeStatsPlayer.hlsVariant = saved.startsWith("hls:") ? saved.substring(4) : "";
        }
        boolean castStream = isCastUrl(url);
        // Old SDKs, low-end devices and cast streams up to SDK 25 turn off codec auto-rotation and
        // in-stream resolution-change handling.
        boolean legacyCodecHandling = sdk <= 19 || backgroundMode || castStream && sdk <= 25;
        player.setOption(4, "mediacodec", softwareDecode ? 0L : 1L);
        player.setOption(4, "mediacodec-hevc", !softwareDecode && sdk >= 21 ? 1L : 0L);
        player.setOption(4, "mediacodec-mpeg2", softwareDecode ? 0L : 1L);
        if (sdk >= 21) {
            DolbyAudioOutput.appContext = getApplicationContext();
        }
        player.setOption(4, "ntv-audio-passthrough", 1L);
        if (!softwareDecode) {
            player.setOnMediaCodecSelectListener(new CodecSelectListener(this));
        }
        player.setOption(4, "mediacodec-auto-rotate", legacyCodecHandling ? 0L : 1L);
        player.setOption(4, "mediacodec-handle-resolution-change", legacyCodecHandling ? 0L : 1L);
        player.setOption(4, "an", 0L);
        player.setOption(4, "subtitle", 1L);
        requestAudioFocus();
        float volume;
        if (!muted && !inCall) {
            volume = 1.0F;
        } else {
            volume = 0.0F;
        }
        player.setVolume(volume, volume);
        // Frame dropping is off (0) for cast and multicast streams. Otherwise it is 1 for hardware
        // decoding above SDK 19 and 5 in all other cases.
        player.setOption(4, "framedrop", !castStream && !isUdpOrRtpUrl(url) ? !softwareDecode && sdk > 19 ? 1L : 5L : 0L);
        if (castStream) {
            MediaFormatWrapper lease = this.castNetworkLease;
            if (lease.target == null) {
                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
                    if (wifiManager != null) {
                        // 4: low-latency mode (API 29+), 3: high-performance mode
                        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(sdk >= 29 ? 4 : 3,
                                "nTv:interactive-cast");
                        lease.target = wifiLock;
                        // Without reference counting, a single release frees the lock however many
                        // times it was acquired. The lease keeps one lock, so later cast opens
                        // reuse it.
                        wifiLock.setReferenceCounted(false);
                        ((WifiManager.WifiLock) lease.target).acquire();
                    }
                } catch (RuntimeException e) {
                    // The field is cleared so the next cast open tries again.
                    lease.target = null;
                    Log.w("CastNetworkLease", "Wi-Fi latency lock unavailable", e);
                }
            }
        }
        player.setOption(4, "ntv-live-video", castStream ? 1L : 0L);
        player.setOption(4, "ntv-frame-sync", !softwareDecode && !castStream ? 1L : 0L);
        if (!softwareDecode && Build.VERSION.SDK_INT >= 21) {
            player.setOption(4, "max-fps", -1L);
        }
        player.setOption(4, "ntv-trace-latency", 0L);
        ChannelInfo2 current;
        // A custom source on a carrier intranet line (mobile data) gets the larger buffer.
        boolean largeSourceBuffer = getPlayerState() == 3 && (current = getCurrentChannel()) != null
                && CarrierRoutes.isCarrierUrl(current.sourceUrl(sourceIndex));
        boolean lowLatency = isLowLatencyMode();
        boolean fastStart = fastStartMode || channelFastStart && channel.lowLatencyProfile != null;
        boolean quickAnalyze = lowLatency || fastStart;
        boolean proxyCached = this.activeStatsPlayer != null && this.activeStatsPlayer.cacheEnabled;
        boolean plainHttpResolved = resolvedMedia && url.startsWith("http://") && isDirectMediaUrl(url) && !proxyCached;
        boolean vodStream = !lowLatency && isDirectMediaUrl(url) && !proxyCached;
        boolean shortAnalyze = !plainHttpResolved && this.activeStatsPlayer != null
                && (lowLatency || fastStart || vodStream && this.activeStatsPlayer.supportsFastStart()
                        && ("low".equals(liveDelayMode) || "auto".equals(liveDelayMode)));
        // Packet buffering is off for cast streams and whenever the short analyze path applies.
        player.setOption(4, "packet-buffering", !castStream && !shortAnalyze ? 1L : 0L);
        int vodBufferMode;
        if (!lowLatency && !fastStart && isDirectMediaUrl(url) && !castStream && !largeSourceBuffer) {
            if ("stable".equals(liveDelayMode)) {
                vodBufferMode = 2;
            } else if ("balanced".equals(liveDelayMode)) {
                vodBufferMode = 1;
            } else {
                vodBufferMode = 0;
            }
        } else {
            vodBufferMode = 0;
        }
        player.setOption(4, "ntv-vod-buffer-mode", vodBufferMode);
        boolean httpStream = stateThree && !lowLatency && !fastStart && !castStream && !largeSourceBuffer
                && (url.startsWith("http://") || url.startsWith("https://"));
        boolean audioHttpStream = audioOnly && httpStream && !vodStream;
        boolean adaptiveLive = (lowLatency || fastStart) && !castStream && !largeSourceBuffer;
        long minFrames;
        // First match wins: cast 2, audio-only HTTP 16, large source buffer 20, proxy-cached 360.
        // Otherwise live HTTP gets 360 and other streams 60.
        if (castStream) {
            minFrames = 2L;
        } else if (audioHttpStream) {
            minFrames = 16L;
        } else if (largeSourceBuffer) {
            minFrames = 20L;
        } else if (proxyCached) {
            minFrames = 360L;
        } else {
            int frames;
            if (!lowLatency && !vodStream) {
                frames = httpStream ? 360 : 60;
            } else {
                // Low-latency or VOD: "low" or "auto" gives 360 frames, "balanced" 480, any other
                // mode 720.
                frames = !"low".equals(liveDelayMode) && !"auto".equals(liveDelayMode)
                        ? "balanced".equals(liveDelayMode) ? 480 : 720 : 360;
            }
            minFrames = frames;
        }
        player.setOption(4, "min-frames", minFrames);
        if (httpStream || lowLatency || vodStream) {
            int bufferMb;
            if (audioHttpStream) {
                bufferMb = 2;
            } else if (backgroundMode) {
                bufferMb = !lowLatency && !vodStream ? 8 : 15;
            } else if ("stable".equals(liveDelayMode) && (lowLatency || vodStream)) {
                bufferMb = 64;
            } else {
                bufferMb = 48;
            }
            player.setOption(4, "max-buffer-size",
                    (!(PlayerUtils.readFrameRate(player, -1.0F) >= 0.0F) ? Math.min(bufferMb, 15) : bufferMb) * 1048576);
        }
        player.setOption(4, "infbuf", 0L);
        player.setOption(4, "sync-av-start", castStream ? 0L : 1L);
        // Values are milliseconds: cast 250, audio-only HTTP 15000, large buffer 30000, low
        // latency 45000, VOD 30000, otherwise 45000.
        player.setOption(4, "max_cached_duration",
                castStream ? 250L : audioHttpStream ? 15000L : largeSourceBuffer ? 30000L
                        : lowLatency ? 45000L : vodStream ? 30000 : 45000);
        long lastHighWaterMs = 5000L;
        long firstHighWaterMs;
        if (castStream) {
            firstHighWaterMs = 100L;
        } else {
            firstHighWaterMs = 500L;
            if (!audioHttpStream) {
                if (largeSourceBuffer) {
                    firstHighWaterMs = 800L;
                } else if (!proxyCached) {
                    if (adaptiveLive) {
                        // Adaptive live starts after 250 ms in "low" or "auto" mode and after 1000
                        // ms otherwise.
                        firstHighWaterMs = !"low".equals(liveDelayMode) && !"auto".equals(liveDelayMode) ? 1000 : 250;
                    } else if (vodStream) {
                        firstHighWaterMs = Math.min(500, getRefreshInterval());
                    } else if (!lowLatency) {
                        if (!httpStream) {
                            firstHighWaterMs = 5000L;
                        }
                    } else {
                        firstHighWaterMs = getRefreshInterval();
                    }
                }
            }
        }
        player.setOption(4, "first-high-water-mark-ms", firstHighWaterMs);
        player.setOption(4, "next-high-water-mark-ms",
                castStream ? 100L
                : audioHttpStream ? 2000L
                : largeSourceBuffer ? 3000L
                : !lowLatency && !vodStream ? 5000L
                : !"low".equals(liveDelayMode) && !"auto".equals(liveDelayMode) ? 5000 : 3000);
        if (castStream) {
            lastHighWaterMs = 150L;
        } else if (!largeSourceBuffer && (lowLatency || vodStream)) {
            lastHighWaterMs = 5000;
        }
        player.setOption(4, "last-high-water-mark-ms", lastHighWaterMs);
        player.setOption(1, "reconnect", 1L);
        if (isRtspUrl(url)) {
            String transport;
            if (castStream) {
                transport = this.castRtspTransport;
            } else {
                transport = rtspTransport;
            }
            if (castStream) {
                Log.i("MainActivity", "Cast RTSP transport=" + transport);
            }
            player.setOption(1, "rtsp_transport", transport);
        }
        player.setOption(1, "dns_cache_clear", 1L);
        if (this.activeStatsPlayer != null) {
            player.setOption(1, "dns_cache_timeout", 0L);
        }
        player.setOption(1, "http-detect-range-support", 0L);
        boolean fullProbe = stateThree && !lowLatency && !fastStart && !castStream && !largeSourceBuffer;
        if (httpStream || adaptiveLive) {
            player.setOption(1, "scan_all_pmts", 0L);
            player.setOption(4, "ntv-adaptive-fps-probe", 1L);
        }
        // Bytes: 128 KiB for cast, 32 KiB for audio-only HTTP, 1 MiB for large-buffer sources, 4
        // MiB for a full probe, 256 KiB otherwise.
        player.setOption(1, "probesize",
                castStream ? 131072L : audioHttpStream ? 32768L : largeSourceBuffer ? 1048576L : fullProbe ? 4194304L : 262144L);
        if (castStream) {
            player.setOption(1, "buffer_size", 524288L);
            // FFmpeg measures analyzeduration in microseconds, so this is 0.1 s.
            player.setOption(1, "analyzeduration", 100000L);
            player.setOption(1, "fflags", "nobuffer");
            boolean tcpTransport = "tcp".equals(this.castRtspTransport);
            // TCP delivers packets in order, so reordering delay and queue are zero. Over UDP they
            // allow 30 ms and 16 packets.
            player.setOption(1, "max_delay", tcpTransport ? 0L : 30000L);
            player.setOption(1, "reorder_queue_size", tcpTransport ? 0L : 16L);
        } else if (isUdpOrRtpUrl(url)) {
            player.setOption(1, "buffer_size", 1048576L);
        }
        if (audioHttpStream) {
            player.setOption(1, "analyzeduration", 200000L);
        } else if (quickAnalyze) {
            player.setOption(1, "analyzeduration", shortAnalyze ? 300000L : 1000000L);
        } else if (fullProbe) {
            player.setOption(1, "analyzeduration", 3000000L);
        } else if (largeSourceBuffer) {
            player.setOption(1, "analyzeduration", 1500000L);
        }
        int liveStartIndex;
        if (activeCatchup == null && !lowLatency && !fastStart) {
            if (!"low".equals(liveDelayMode) && !"auto".equals(liveDelayMode)) {
                // In FFmpeg HLS, a negative live_start_index counts segments back from the
                // playlist end: -3 starts three segments back, -2 two. A replay session or a
                // low-latency/fast-start open uses 0.
                liveStartIndex = -3;
            } else {
                liveStartIndex = -2;
            }
        } else {
            liveStartIndex = 0;
        }
        if (this.activeStatsPlayer != null) {
            PlaylistParser state = this.activeStatsPlayer.playlistParser;
            // The six fields are reset together under the state's own monitor.
            synchronized (state) {
                state.segments.clear();
                state.startSequence = -1L;
                state.playlistUrl = null;
                state.startIndex = liveStartIndex;
                state.unsupported = false;
                state.targetSequence = -1L;
            }
            // A pending resume position replaces the index and forces it to 0.
            if (pendingSeekMs >= 0L) {
                this.activeStatsPlayer.playlistParser.setTargetSequence(pendingSeekMs);
                liveStartIndex = 0;
            }
        }
        String proxyTarget = this.pendingProxyUrl;
        // The pending seek and proxy target apply to this open only. They are cleared before the
        // surface recheck, whether or not the open goes ahead.
        pendingSeekMs = -1L;
        this.pendingProxyUrl = null;
        player.setOption(1, "live_start_index", liveStartIndex);
        // The surface is checked again after the player is built. mediaPlayer was already
        // published, so on this path the player must be released and the field cleared, or a
        // configured player with no output would stay current.
        if (!videoView.isSurfaceReady()) {
            setPendingChannel(channel, url, preferAccurateSeek);
            player.release();
            mediaPlayer = null;
            return;
        }
        SurfaceHolder videoSurfaceHolder = videoView.getVideoSurfaceHolder();
        if (videoSurfaceHolder != null) {
            player.setDisplay(videoSurfaceHolder);
        } else {
            player.setSurface(videoView.getVideoSurface());
        }
        player.setOnVideoSizeChangedListener(new VideoSizeListener(this, session));
        player.setOnTimedTextListener(new TimedTextForwarder(this));
        player.setOnPreparedListener(new PlaybackPreparedListener(this, session, rtspVideo, audioOnly, player, channel,
                castReceiverActive, knownInterlacedHint, url, title, logoBitmap, logoUrl, softwareDecode, stateThree));
        player.setOnInfoListener(new PlaybackInfoListener(this, session, channel, softwareDecode, player, vodBufferMode,
                lowLatency, stateThree));
        player.setOnCompletionListener(new PlayerCompletionListener(this, session, nativeInvoked, channel, castStream));
        Screen errorListener = new Screen(this, session, nativeInvoked, channel, url, plainHttpResolved,
                stateThree);
        String dataSource = url;
        player.setOnErrorListener(errorListener);
        if (isUdpOrRtpUrl(url) && multicastLock == null) {
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
                if (wifiManager != null) {
                    (multicastLock = wifiManager.createMulticastLock("ntv-stream")).setReferenceCounted(false);
                    multicastLock.acquire();
                }
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to enable Wi-Fi multicast reception", e);
                releaseMulticastLock();
            }
        }
        // Otherwise the stream goes through the local streaming proxy
        boolean openDirect = isUdpOrRtpUrl(url) || resolvedMedia && url.startsWith("http://")
                && (this.activeStatsPlayer == null || channel.directPlay || plainHttpResolved);
        if (resolvedMedia || vodStream && this.activeStatsPlayer != null && this.activeStatsPlayer.accepts(url)) {
            player.setOption(1, "user_agent", !plainHttpResolved && !vodStream ? "nTv/1.8.1" : "nTv/1.0");
        }
        if (resolvedMedia) {
            Log.i("MainActivity",
                    new StringBuilder("Opening resolved media ")
                    .append(openDirect ? "directly: " : "through streaming proxy: ").append(url).toString());
        }
        // Custom headers are only sent on direct HTTP(S) opens. Proxied requests do not carry them
        // from here.
        if (openDirect && (url.startsWith("http://") || url.startsWith("https://")) && !TextUtils.isEmpty(this.requestHeaders)) {
            player.setOption(1, "headers", this.requestHeaders);
        }
        // A pending proxy target takes precedence over url as the data source, even when the URL
        // would otherwise open directly.
        if (proxyTarget != null && this.activeStatsPlayer != null) {
            dataSource = this.activeStatsPlayer.proxyUrl(proxyTarget);
        } else if (!openDirect) {
            HlsPlayer proxy = this.activeStatsPlayer;
            dataSource = resolvedMedia ? proxy.mediaUrl(url) : proxy.proxyUrl(url);
        }
        player.setDataSource(dataSource);
        logSwitchStage(session, "player-open-requested");
        showMessage(channel.name, "\u76f4\u64ad\u64ad\u653e\u4e2d");
        CountDownLatch latch = initLatch;
        // The deadline uses elapsedRealtime, so wall-clock changes cannot shorten or stretch the
        // 2000 ms open window.
        long deadline = SystemClock.elapsedRealtime() + 2000L;
        new PlayerTask(this, player, session, latch, deadline, 2).run();
    }

    /**
     * Picks the checked row, then the selected row, then the remembered channel (only when
     * browsing the playing group, else row 0), and clamps the result into range. Returns -1 only
     * when the group index is out of range or the group has no channels.
     */
    public final int currentChannelIndex() {
        if (groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return -1;
        ChannelInfo2[] channels = ChannelGuide.groupList[groupIndex].channels;
        if (channels == null || channels.length == 0) return -1;
        int index = channelList.getCheckedItemPosition();
        if (index < 0 || index >= channels.length) index = channelList.getSelectedItemPosition();
        if (index < 0 || index >= channels.length) index = groupIndex == channelGroupIndex ? channelIndex : 0;
        return Math.max(0, Math.min(index, channels.length - 1));
    }

    public final boolean shouldShowDebugOverlay() {
        return showDebugInfo || isAutoRefreshAllowed() || showLoadTiming;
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
        sessionActive = true;
        PlayerRootLayout root = (PlayerRootLayout) rootView;
        DirectVideoView vv = videoView;
        FlyMouseCursorView cursor = cursorView;
        root.exclusiveView = vv;
        root.pinnedView = cursor;
        root.invalidate();
        resetSession();
        audioArtworkView.clearUi(false);

        // A non-null currentChannel makes rememberLastChannel return early, so ad-hoc media never
        // overwrites the saved group and channel.
        currentChannel = new ChannelInfo2("", title, "multimedia", url, null, null);

        // The session is read here, before playback starts, so that later callbacks can be checked
        // against it.
        beginChannelSwitch(currentSession, SystemClock.elapsedRealtime());
        videoView.setVisibility(View.VISIBLE);
        onUrlResolved(currentChannel, url, false, transport);
    }

    public final JSONObject buildSettingsJson(String section, boolean includeHidden) throws JSONException {
        JSONObject object = new JSONObject();
        if (includeHidden || "advanced".equals(section) || "channels".equals(section)) {
            object.put("githubProxyBaseUrl", GithubProxy.baseUrl);
            object.put("githubProxyEnabled", GithubProxy.enabled);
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
            String hubUrl = refererHost(getCurrentChannel(),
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
                    .put("webViewAdBlockRuleCount", AdBlockRules.adBlock == null ? 0 : AdBlockRules.adBlock.ruleCount)
                    .put("webViewAdBlockUpdating", AdBlockRules.adBlock != null && AdBlockRules.adBlock.updating)
                    .put("webViewAdBlockLastUpdatedAt", AdBlockRules.adBlock == null ? 0L : AdBlockRules.adBlock.lastUpdatedAt)
                    .put("webViewAdBlockVersion", AdBlockRules.adBlock == null ? "" : AdBlockRules.adBlock.version)
                    .put("webViewAdBlockError", AdBlockRules.adBlock == null ? "" : AdBlockRules.adBlock.error);
            String[] adBlockSources = AdBlockRules.sourceUrls;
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
                    .put("epgEnabled", epgEnabled2)
                    .put("epgUrls", toJsonArray(epgUrls))
                    .put("effectiveEpgUrl", resolveEpgUrls()[0])
                    .put("effectiveEpgUrls", toJsonArray(resolveEpgUrls()))
                    .put("recommendedEpgUrl", "https://releases.example/epg/latest/epg.xml");
            ArrayList playlists = playlistRepository.cachedEntries();
            // Only the first playlist's URL is reported. With no playlists the value is an empty
            // string.
            object.put("playlistUrl", playlists.isEmpty() ? "" : ((SourceRecord) playlists.get(0)).location)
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
            object.put("uiScaleMode", uiScaleMode);
        }
        return object;
    }

    // Outside catch-up mode the channel's own title for the current source wins when present.
    public final String resolveDisplayTitle(ChannelInfo2 item, String realTitle) {
        String resolved;
        if (activeCatchup == null) {
            resolved = item.sourceUrl(sourceIndex);
            if (resolved == null || resolved.length() == 0) {
                resolved = realTitle;
            }
        } else {
            resolved = realTitle;
        }
        return resolved;
    }

    public final void installPlugin(int episodeNumber, String episodeName, String pageUrl) {
        preloadIndex = episodeNumber;
        showMessage(episodeName, "正在下载播放兼容插件");
        showMessage(episodeName, "首次使用正在安装兼容插件");
        // Messages refresh on every call, but the flag is never cleared here. Only the first call
        // starts an install thread, and later calls just update the pending episode.
        if (pluginInstallStarted) {
            return;
        }
        pluginInstallStarted = true;
        // The task gets the key as it was at install start, even if sourceKey changes while it
        // runs.
        String capturedChannelKey = sourceKey;
        Thread installThread = new Thread(new PluginInstallTask(this,
                pageUrl, capturedChannelKey, 4), "cjs-plugin-install");
        installThread.start();
    }

    /** True while a stream sniffed from a web page plays (the proxy then runs for the web source). */
    public final boolean useWebSource() {
        return sniffedPlaybackActive && activeSniff != null;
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
        cancelScheduledTask();
        releasePlayer();
        if (canReturnToWeb()) {
            setChannelPanelVisible(true);
            hideWebPanel();
        }
        // If the retained page comes back, the user can continue from that page.
        if (returnToWebSource()) {
            Toast.makeText(this, reason + "，已返回网页，可在网页中播放或重新选择资源", Toast.LENGTH_LONG).show();
            Log.i("MainActivity", "Sniffed playback failed; restored retained page: " + reason);
            return true;
        }
        // Without a retained page, everything is reset and the user must reopen the page. Both
        // paths report the failure as handled.
        resetPendingSelection();
        stopPlayback(false);
        clearErrorOnUi();
        showMessage(sniffPageTitle, reason + "；网页已清理，请重新打开网页");
        Toast.makeText(this, reason + "；网页已清理，请重新打开网页", Toast.LENGTH_LONG).show();
        return true;
    }

    public final void playWithFallback(ChannelInfo2 item, String url, boolean retryingFallback)
            throws IOException {
        // A URL counts as repeated only when it matches the last retried URL. A null URL never
        // does.
        boolean repeated = url != null && url.equals(cachedStreamUrl);
        playResolved(item, url, retryingFallback, repeated);
    }

    /**
     * The system player failed while the stream proxy still delivered (LegacyMemoryReliefTask):
     * the session is forced off the system player and the playing URL is opened again on IJK.
     */
    public final void retryWithDecoder(ChannelInfo2 channel) {
        forcedSoftwareSession = currentSession;
        Log.w("MainActivity", "Android MediaPlayer failed while the stream was flowing; retrying with IJK");
        try {
            playWithFallback(channel, playingUrl, false);
        } catch (IOException ioException) {
            Log.w("MainActivity", "Unable to retry with IJK", ioException);
            clearErrorOnUi();
            showMessage(channel.name, "\u7cfb\u7edf\u64ad\u653e\u5668\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u5207\u6362\u7ebf\u8def");
        }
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
        // Requests are only queued while playback is suspended in the background (the return to
        // the foreground plays them). Otherwise the caller must play now.
        if (!inBackground) return false;
        // Items are compared by identity and names by text. Resume state is dropped only when the
        // target changes, so re-queuing the same channel keeps its resume position.
        if (pendingChannel != item || !TextUtils.equals(suspendedUrl, name)) {
            suspendedPosition = 0L;
            suspendedPaused = false;
            suspendedAtLiveEdge = false;
        }
        pendingChannel = item;
        suspendedUrl = name;
        suspendedSoftwareDecode = isLive;
        suspendedCachedUrl = repeated;
        suspendedDirect = deferred;
        suspendedSystemPlayer = false;
        return true;
    }

    /** A channel is parked, waiting for the return to the foreground. */
    public final boolean hasPendingChannel() {
        return pendingChannel != null;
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
        webViewUserScripts = normalizeScripts(scripts);
        // Importing turns user scripts on globally, even if the user had switched them off.
        webViewUserScriptEnabled = true;
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_WEB_VIEW_USER_SCRIPTS, webViewUserScripts)
                .putBoolean(PREF_WEB_VIEW_USER_SCRIPT_ENABLED, true).apply();
        WebSourceView view = webSourceView;
        if (view != null) {
            view.configure(webViewResolution, webViewLoadImages, webViewUserAgent,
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
        resetSampling();
        retryCatchup(channelIndex);
        Toast.makeText(this, "已返回直播", Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves catch-up without replaying anything (the caller then plays the channel live);
     * announce shows "已返回直播" as exitLiveTvMode does.
     */
    public final void exitCatchup(boolean announce) {
        if (activeCatchup == null) {
            return;
        }
        PlaybackOverlayView panel = playbackOverlay;
        if (panel != null) {
            panel.hide();
        }
        activeCatchup = null;
        resetSampling();
        if (announce) {
            Toast.makeText(this, "已返回直播", Toast.LENGTH_SHORT).show();
        }
    }

    public final void playResolved(ChannelInfo2 item, String name, boolean isLive, boolean repeated)
            throws IOException {
        // While in the background, the request is only recorded. cachedStreamUrl is left
        // untouched in that case.
        if (setPendingPlayback(item, name, isLive, repeated, false)) {
            return;
        }
        // Any call that is not a repeat clears the remembered retry URL.
        cachedStreamUrl = repeated ? name : null;
        if (releasePending) {
            setPendingChannel(item, name, isLive);
            showStatusLine("等待系统解码器释放");
            return;
        }

        boolean useSystemPlayer;
        if (isCastUrl(name)) {
            useSystemPlayer = false;
        } else if ("software".equals(decodeMode) || !needsHlsWorkaround(Build.VERSION.SDK_INT, name)) {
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
                        && isDolbyAudio(name);
            }
        } else {
            useSystemPlayer = true;
        }
        // Software playback wins for software mode, items that require it, the forced session, or
        // URLs the system player cannot handle. Everything else goes to startSystemPlayer with the
        // computed flag.
        if (!useSystemPlayer && ("software".equals(decodeMode) || item.requiresSoftwareDecode
                || forcedSoftwareSession == currentSession
                || !needsMp3Workaround(Build.VERSION.SDK_INT, name))) {
            startPlayback(item, name, isLive, repeated);
            return;
        }
        playWithSystemPlayer(item, name, isLive, useSystemPlayer);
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
        if (session == currentSession && session == surfaceSession) {
            videoView.setFrameCovered(false);
            surfaceSession = -1;
        }
        // Uncovering happens even for an invalid value; only the active index update is skipped.
        if (!isValidSourceIndex(session)) return;
        offsetSession = session;
    }

    // As in the channel switch: the offset is tagged only for the current session while the
    // gesture lock is on and an offset is actually applied.
    public final boolean isValidSourceIndex(int session) {
        return session == currentSession && gestureLocked && (swipeStartY != 0.0F || swipeStartX != 0.0F);
    }

    public final void playTcp(ChannelInfo2 item, String url, boolean cacheLabel) {
        onUrlResolved(item, url, cacheLabel, "tcp");
    }

    public final boolean checkChannelList(int topicId) {
        // With EPG off this returns false silently. The toast is shown only when EPG is on but the
        // entry has no source.
        if (!epgEnabled2) {
            return false;
        }
        if (hasProgrammes(topicId)) {
            return true;
        }
        Toast.makeText(this, "当前节目暂无节目单", Toast.LENGTH_SHORT).show();
        return false;
    }

    public final void refreshAfterToggle(boolean countRefresh) {
        if (countRefresh) {
            refreshCount = refreshCount + 1;
        }
        removeOverlayContainer();
        WebSourceView view = webSourceView;
        if (view != null && view.isPageOpen()) {
            webSourceView.requestFocus();
        }
        // The cursor is raised last so it stays above the views changed above.
        raiseFlyMouseCursor();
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
        return KeyHasher.hash("interlaced_class_v2", fingerprintSource);
    }

    public final void rememberLastChannel(ChannelInfo2 item, int session) {
        // Ad-hoc media, remote catalogs, temporary playback and stale sessions are never
        // remembered.
        if (currentChannel != null || castHostUrl.length() > 0 || temporaryPlayback
                || session != currentSession) {
            return;
        }
        int group = channelGroupIndex;
        if (group < 0 || group >= ChannelGuide.groupList.length) {
            return;
        }
        ChannelInfo2[] channels = getCurrentGroup().channels;
        int channel = channelIndex;
        // The position is saved only if the item still sits at the selected position of the
        // current group.
        if (channel < 0 || channel >= channels.length
                || !sameChannel(channels[channel], item)) {
            return;
        }
        saveLastChannel(getCurrentGroup(), item);
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(PREF_LAST_GROUP_INDEX, channelGroupIndex)
                .putInt(PREF_LAST_CHANNEL_INDEX, channelIndex).apply();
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

    public final void onUrlResolved(ChannelInfo2 channel, String url, boolean catchup, String transport) {
        // Always continue on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            int session = currentSession;
            // Capture currentSession here, off the UI thread, so the posted task carries the session
            // this URL was resolved for, not whatever session is current when it runs.
            runOnUiThread(new ResolvedUrlTask(this, session, channel, url, catchup, transport));
            return;
        }
        if (!setPendingPlayback(channel, url, false, catchup, true)) {
            // Catchup is refused when the chosen source cannot provide verifiable programme times.
            // Playback does not start.
            if (activeCatchup != null && catchup) {
                CatchupSource source = channel.source(sourceIndex);
                if (source != null && source.isAutoMode()) {
                    catchupTitle = "\u56de\u770b\u672a\u786e\u8ba4\uff1a\u6b64\u7ebf\u8def\u672a\u63d0\u4f9b\u53ef\u6838\u9a8c\u7684\u8282\u76ee\u65f6\u95f4";
                    clearErrorOnUi();
                    showMessage(channel.name, catchupTitle + "\uff0c\u6309\u8fd4\u56de\u952e\u56de\u5230\u76f4\u64ad");
                    return;
                }
            }
            logSwitchStage(currentSession, "url-resolved");
            // Only the exact value "udp" selects UDP. Any other value, including null, selects
            // TCP.
            castRtspTransport = !"udp".equals(transport) ? "tcp" : "udp";
            if (isRtspUrl(url)) {
                clearOverlayState();
                Exception error;
                try {
                    // An RTSP failure ends here with only a log entry. No other source is tried
                    // and no error is shown.
                    startPlayback(channel, url, false, true);
                    return;
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = e;
                }
                Log.w("MainActivity", "Unable to receive RTSP cast", error);
                return;
            }
            // A live URL that is played while a catchup programme is still set goes straight
            // through the proxy, without the preflight check below.
            if (activeCatchup != null && this.activeStatsPlayer != null && !catchup && (url.startsWith("http://") || url.startsWith("https://"))) {
                loadChannelManifest(channel, url, false);
                return;
            }
            // Breaking out of this block means a non-HLS URL the proxy has not seen. It then takes
            // the proxy-or-direct choice below.
            checkHls: {
                if (!catchup && this.activeStatsPlayer != null) {
                    if (!isHlsUrl(url)) {
                        HlsPlayer proxy = this.activeStatsPlayer;
                        boolean containsKey;
                        // knownUrls is read under its own monitor, so the check stays consistent
                        // with threads that lock the map.
                        synchronized (proxy.knownUrls) {
                            containsKey = proxy.knownUrls.containsKey(url);
                        }
                        if (!containsKey) {
                            break checkHls;
                        }
                    }
                    // URLs the proxy cannot fetch (not http/https) fall through. The check below also
                    // rejects them, so they end at the plain connectPlayer call.
                    if (!HlsPlayer.isUncacheable(url)) {
                        if (canAutoSwitch() && needsHlsWorkaround(Build.VERSION.SDK_INT, url)) {
                            this.activeStatsPlayer.reset();
                        }
                        Log.i("MainActivity", "HLS player opened without preflight: ".concat(url));
                        connectPlayer(channel, url, false);
                        return;
                    }
                }
            }
            // The check below needs all four conditions: a proxy, live (not catchup), an
            // http/https URL, and one the proxy can fetch.
            if (this.activeStatsPlayer != null && !catchup && (url.startsWith("http://") || url.startsWith("https://")) && !HlsPlayer.isUncacheable(url)) {
                loadChannelManifest(channel, url, catchup);
                return;
            }
            connectPlayer(channel, url, catchup);
            return;
        }
    }

    public final boolean isWebPlaybackActive() {
        if (sniffedPlaybackActive && activeSniff != null) {
            WebSourceView view = webSourceView;
            if (view != null) {
                WebPlayback playback = view.playback;
                // When a playback object exists, its state wins. Otherwise the view's own playing
                // and ended flags decide.
                if (playback != null ? playback.playing && !playback.ended : view.isPlaying() && !view.isEnded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A stream sniffed from a web page plays and that page's view is still there to go back to. */
    public final boolean canReturnToWeb() {
        return sniffedPlaybackActive && activeSniff != null && webSourceView != null;
    }

    /**
     * The pending overlay callback is removed and then run at once, so it runs now and does not
     * run again later.
     */
    public final void clearOverlayState() {
        overlayScheduled = false;
        clearErrorOnUi();
        View view = channelCard;
        ActivityTaskRunner task = hideOverlayTask;
        view.removeCallbacks(task);
        task.run();
    }

    /**
     * Player type 0, or the force flag, selects the default player.
     */
    public final boolean usesDefaultPlayer() {
        return getPlayerState() == 0 || forceDefaultPlayer;
    }

    public final void onProgramSelected(int position) {
        TimeSpan item = epgAdapter.getItem(position);
        if (item != null) {
            int group = groupIndex;
            // Both indices are bounds-checked. An out-of-range group or channel ignores the
            // selection silently.
            if (group >= 0 && group < ChannelGuide.groupList.length) {
                ChannelInfo2[] channels = ChannelGuide.groupList[groupIndex].channels;
                int channelIndex = currentChannelIndex();
                if (channelIndex >= 0 && channelIndex < channels.length) {
                    ChannelInfo2 channel = channels[channelIndex];
                    long currentTimeMillis = System.currentTimeMillis();
                    long startTime = item.startMs;
                    int defaultSource = 0;
                    // A programme that has not started is rejected. An airing one returns to live
                    // on source 0.
                    if (startTime > currentTimeMillis) {
                        Toast.makeText(this, "\u8282\u76ee\u5c1a\u672a\u5f00\u59cb", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (item.contains(currentTimeMillis)) {
                        channelGroupIndex = groupIndex;
                        exitCatchup(true);
                        selectSource(channelIndex, 0);
                        return;
                    }
                    // The current source is preferred only when this channel is the one playing
                    // live. Otherwise the search starts from source 0.
                    int catchupSource = findUsableEntry(channel, item, groupIndex == channelGroupIndex && channelIndex == this.channelIndex ? sourceIndex : defaultSource, 1);
                    if (catchupSource < 0) {
                        // catchupDays() > 0 chooses between the two messages.
                        Toast.makeText(this,
                                channel.catchupDays() > 0.0 ? "\u8282\u76ee\u5df2\u8d85\u51fa\u56de\u770b\u671f\u9650"
                                : "\u6b64\u9891\u9053\u6e90\u672a\u914d\u7f6e\u56de\u770b", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        String url = channel.source(catchupSource).buildCatchupUrl(channel.sourceUrl(catchupSource), item.id, item.startMs, item.endMs, currentTimeMillis);
                        startCatchup(groupIndex, channelIndex, catchupSource, item, url);
                        return;
                    } catch (IOException error) {
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    public final void connectPlayer(ChannelInfo2 channel, String url, boolean catchup) {
        showStatusLine("\u6b63\u5728\u8fde\u63a5\u89c6\u9891");
        try {
            startPlayback(channel, url, false, catchup);
            return;
        } catch (IOException | IllegalArgumentException | IllegalStateException error) {
            Throwable cause = error;
            Log.e("MainActivity", "Unable to play " + channel.name, cause);
            // The error UI appears only when the sniffed-playback handler declines the failure.
            if (!handleSniffedPlaybackFailure("\u8d44\u6e90\u8fde\u63a5\u5931\u8d25")) {
                if (getPlayerState() == 3) {
                    // The message is chosen from currentChannel() at sourceIndex, which may differ
                    // from the channel argument.
                    showMessage(CarrierRoutes.isCarrierUrl(getCurrentChannel().sourceUrl(sourceIndex))
                            ? "\u8fd0\u8425\u5546\u5185\u7f51\u7ebf\u8def\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u5df2\u5f00\u542f\u5bf9\u5e94 SIM \u5361\u7684\u79fb\u52a8\u6570\u636e"
                            : "\u7ebf\u8def\u8fde\u63a5\u5931\u8d25", cause.toString());
                } else {
                    stopPlayback(false);
                    clearErrorOnUi();
                    String message = "\u8fde\u63a5\u5931\u8d25: " + cause.getMessage();
                    showMessage(channel.name, message);
                }
            }
            return;
        }
    }

    /**
     * The field is cleared before the interrupt, so a second call never interrupts the same thread
     * again.
     */
    public final void interruptWorker() {
        Thread thread = manifestThread;
        manifestThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public final void activateCursor() {
        if (!mouseButtonHeld) {
            View view = cursorView;
            // A hidden or missing cursor view is never activated.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                mouseButtonHeld = true;
                cursorView.show();
                // The start time and last-activity time share one timestamp.
                long uptimeMillis = SystemClock.uptimeMillis();
                cursorStartTime = uptimeMillis;
                cursorLastActivity = uptimeMillis;
                sendMouseAction(0, uptimeMillis);
                // As in releaseMouseButton, the button event is sent only with the native method.
                if (InputReflection.mouseButtonMethod != null) {
                    sendMouseAction(11, cursorStartTime);
                }
                View content = this.rootView;
                ActivityTaskRunner timeoutTask = this.cursorTimeoutTask;
                // The old timeout is removed before the new one is posted, so only one 15000 ms
                // timeout is pending and each activation restarts it.
                content.removeCallbacks(timeoutTask);
                this.rootView.postDelayed(timeoutTask, 15000L);
            }
        }
    }

    public final boolean isSourceSupported(ChannelInfo2 channel, int index) {
        if (channel == null) {
            return false;
        }
        String url = channel.sourceUrl(index);
        if (url == null) {
            return false;
        }
        // A null URL is rejected even when forceSupported is set. forceSupported skips both the
        // cache and the probe.
        if (channel.forceSupported) {
            return true;
        }
        // A cached result avoids another probe.
        Boolean cached = (Boolean) playableCache.get(url);
        if (cached != null) {
            return cached;
        }
        return isAudioOnlyUrl(url);
    }

    public final String currentQuality() {
        StreamInfo info = streamInfo;
        String quality;
        if (info == null) {
            quality = null;
        } else {
            // A "quality" value that is not a String throws ClassCastException here.
            quality = (String) ((Map) info.properties).get("quality");
        }
        // With no streamInfo, or no "quality" entry, resolutionMode is returned, which may itself
        // be null.
        return quality == null ? resolutionMode : quality;
    }

    // Suspends playback while nothing keeps it in the foreground and resumes the saved state on return.
    public final void syncForegroundPlayback() {
        // This runs only while views exist and the activity is neither finishing nor releasing.
        // Otherwise the suspend state is left alone.
        if (this.rootView != null && !isFinishing() && !releasing) {
            int startedCount = ((NtvApplication) getApplication()).startedActivityCount;
            boolean visible = startedCount > 0;
            BackgroundPlayback keeper = BackgroundPlayback.instance;
            // Playback counts as foreground if any activity is started, or if the background
            // keeper is both enabled and active.
            boolean foreground = visible | (keeper != null && keeper.enabled && keeper.active);
            // This acts only on a change of state, so repeated calls in the same state do nothing.
            // inBackground is always the inverse of foreground.
            if (foreground != !inBackground) {
                inBackground = !foreground;
                if (!foreground) {
                    suspendedAtLiveEdge = atLiveEdge;
                    cancelPlaybackTimers();
                    cancelPendingTasks();
                    if (playingChannel != null && playingUrl != null) {
                        this.pendingChannel = playingChannel;
                        suspendedUrl = playingUrl;
                        suspendedSoftwareDecode = softwareDecode;
                        suspendedCachedUrl = playingUrl.equals(cachedStreamUrl);
                        this.suspendedDirect = false;
                        suspendedSystemPlayer = mediaPlayer instanceof AndroidMediaPlayer;
                        suspendedHasVideo = !audioOnly;
                        try {
                            // A position is saved only for a prepared stream with a positive
                            // duration. Anything else resumes from 0.
                            suspendedPosition = prepared && getDuration() > 0L ? mediaPlayer.getCurrentPosition() : 0L;
                            if (suspendedAtLiveEdge && prepared) {
                                // At the live edge the resume point is 250 ms before the end. A
                                // 60000 ms duration resumes at 59750. The result is clamped at 0.
                                suspendedPosition = Math.max(0L, getDuration() - 250L);
                            }
                            suspendedPaused = prepared && !mediaPlayer.isPlaying();
                        } catch (RuntimeException e) {
                            suspendedPosition = 0L;
                        }
                    } else {
                        // With nothing playing, the last requested channel and URL are kept so the
                        // load can be retried on return. Position and paused state are not
                        // refreshed here.
                        ChannelInfo2 channel = currentSource;
                        if (channel != null) {
                            this.pendingChannel = channel;
                            String url = currentUrl;
                            suspendedUrl = url;
                            suspendedSoftwareDecode = lastSoftwareDecode;
                            suspendedCachedUrl = url != null && url.equals(cachedStreamUrl);
                            this.suspendedDirect = false;
                            suspendedSystemPlayer = false;
                        }
                    }
                    // State is persisted before the player is released, while it still describes
                    // this playback.
                    persistPlaybackState();
                    if (mediaPlayer != null) {
                        releasePlayer(true);
                    }
                    if (activeStatsPlayer != null) {
                        // The proxy is suspended rather than dropped, so resolved HLS state
                        // survives until return.
                        activeStatsPlayer.setSuspended(true);
                    }
                    updateKeepScreenOn();
                    Log.i("MainActivity", "Playback suspended in background; retaining resolved channel and HLS state");
                } else {
                    if (activeStatsPlayer != null) {
                        activeStatsPlayer.setSuspended(false);
                    }
                    ChannelInfo2 channel = this.pendingChannel;
                    String url = suspendedUrl;
                    // The saved channel and URL are cleared before replay, so a second foreground
                    // transition cannot resume the same stream twice.
                    this.pendingChannel = null;
                    suspendedUrl = null;
                    if (channel != null && url != null) {
                        pendingResumePosition = suspendedPosition;
                        pendingResumePaused = suspendedPaused;
                        pendingSeekToLive = suspendedAtLiveEdge;
                        // The pending resume records the session it belongs to.
                        resumeSession = currentSession;
                        pendingSystemPlayer = suspendedSystemPlayer;
                        pendingHasVideo = suspendedHasVideo;
                        suspendedPosition = 0L;
                        suspendedPaused = false;
                        suspendedAtLiveEdge = false;
                        showStatusLine("\u6b63\u5728\u52a0\u8f7d");
                        Log.i("MainActivity", "Resuming resolved playback without URL resolution");
                        Exception error;
                        try {
                            if (this.suspendedDirect) {
                                playWithFallback(channel, url, suspendedCachedUrl);
                                return;
                            }
                            // Playback reopens with the same player kind and decode mode as before
                            // and skips URL resolution.
                            if (suspendedSystemPlayer) {
                                playWithSystemPlayer(channel, url, suspendedSoftwareDecode, suspendedHasVideo);
                                return;
                            }
                            startPlayback(channel, url, suspendedSoftwareDecode, suspendedCachedUrl);
                            return;
                        } catch (IOException e) {
                            error = e;
                        } catch (RuntimeException e) {
                            error = e;
                        }
                        // A failure while reopening shows an error. There is no retry.
                        clearErrorOnUi();
                        showMessage(channel.name, "\u6062\u590d\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                        Log.w("MainActivity", "Unable to resume foreground playback", error);
                        return;
                    }
                }
            }
        }
    }

    // Saves the suspended channel as the last channel before the player goes, so a process killed
    // in the background comes back to it; this also disarms the crash-recovery watchdog.
    public final void persistPlaybackState() {
        ChannelInfo2 channel = this.pendingChannel;
        if (channel != null) {
            rememberLastChannel(channel, currentSession);
        }
    }

    // onCreate keeps the screen on (flag 128, KEEP_SCREEN_ON); a player suspended in the
    // background does not hold it, and it comes back with the foreground.
    public final void updateKeepScreenOn() {
        if (inBackground) {
            getWindow().clearFlags(128);
        } else {
            getWindow().addFlags(128);
        }
    }

    public final void scheduleTrackCheck(IjkMediaPlayer ijkPlayer, boolean enabled) {
        // The generation is bumped even when checking is disabled, so any check already posted can
        // see it is stale.
        int generation = ++trackCheckGeneration;
        if (!enabled) {
            return;
        }
        // Channel, URL, decode mode and selected tracks are captured now, so the delayed check
        // compares against this playback.
        ChannelInfo2 channel = playingChannel;
        String url = playingUrl;
        boolean software = softwareDecode;
        boolean cached = url != null && url.equals(cachedStreamUrl);
        int[] tracks = {ijkPlayer.getSelectedTrack(2), ijkPlayer.getSelectedTrack(1), ijkPlayer.getSelectedTrack(3)};
        long startedAt = SystemClock.elapsedRealtime();
        this.rootView.postDelayed(new StallRecoveryTask(this, ijkPlayer, startedAt, generation, channel, url, tracks, software, cached), 800L);
    }

    // Keeps the channel card above the stats lines shown at the bottom.
    public final void layoutChannelCardMargin() {
        // Only the default layout is adjusted here. Skinned layouts set their own margin in
        // layoutChannelCard.
        if (channelCard != null && statsText != null && UiSkinManager.currentUi == null) {
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) channelCard.getLayoutParams();
            FrameLayout.LayoutParams statsParams = (FrameLayout.LayoutParams) statsText.getLayoutParams();
            int gap = Math.max(8, Math.round(scaledBaseSize() * 12.0F));
            int measuredHeight = statsText.getMeasuredHeight();
            float height = baseTextSize;
            int networkLines = showDebugInfo ? 2 : 0;
            int lines = (isAutoRefreshAllowed() ? 1 : 0) + networkLines + (showLoadTiming ? 1 : 0);
            // With three stats lines and baseTextSize 20, this gives ceil(20 * (3 * 1.2 + 0.2)) = 76
            // px. The measured height wins if it is larger. With no lines it is 0.
            int statsHeight = Math.max(measuredHeight, (int) Math.ceil(height * (lines == 0 ? 0.0F : lines * 1.2F + 0.2F)));
            // The card keeps at least an 18-unit scaled margin, even while stats are hidden.
            int bottomMargin = Math.max(Math.round(scaledBaseSize() * 18.0F), shouldShowDebugOverlay() ? statsParams.bottomMargin + statsHeight + gap : 0);
            // Layout params are set only on change, so no extra layout pass is requested.
            if (cardParams.bottomMargin != bottomMargin) {
                cardParams.bottomMargin = bottomMargin;
                channelCard.setLayoutParams(cardParams);
            }
        }
    }

    public final boolean isPlaybackNotReady() {
        // Audio-only streams are ready once audio starts. Video streams need a rendered frame.
        return mediaPlayer == null || !prepared || buffering || (audioOnly ? !audioStarted : !videoRendered);
    }

    // A prepared player that is not playing.
    public final boolean isPlaybackPaused() {
        return prepared && mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public final void raiseFlyMouseCursor() {
        if (flyMouseEnabled || flyMouseForced) {
            View cursor = cursorView;
            if (cursor != null) {
                ViewParent parent = cursor.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) parent;
                    // bringToFront is called only when the cursor is not already the last child,
                    // since it reorders the parent.
                    View topChild = group.getChildAt(group.getChildCount() - 1);
                    View current = cursorView;
                    if (topChild != current) {
                        current.bringToFront();
                    }
                }
            }
        }
    }

    public final void recoverPlayback(int session, IMediaPlayer failedPlayer, String reason, boolean decoderFailure) {
        // Stale failure reports are dropped: the session must still be current, the failing player
        // must still be the active one, and each session is handled once. Any later failure in the
        // same session is ignored until a new session starts.
        if (session == currentSession && mediaPlayer == failedPlayer && handledFailureSession != session) {
            handledFailureSession = session;
            if (!handleSniffedPlaybackFailure("\u8d44\u6e90\u64ad\u653e\u4e2d\u65ad\uff0c\u8bf7\u5728\u7f51\u9875\u4e2d\u91cd\u8bd5")) {
                // Cast URLs are retried after 500 ms. This path does not use or increase
                // recoveryCount.
                if (isCastUrl(playingUrl)) {
                    ChannelInfo2 channel = playingChannel;
                    String url = playingUrl;
                    boolean software = softwareDecode;
                    Log.w("MainActivity", "Recovering interrupted cast reason=" + reason + " sdk=" + Build.VERSION.SDK_INT);
                    showMessage(getCurrentChannel().name, "\u6295\u5c4f\u8fde\u63a5\u4e2d\u65ad\uff0c\u6b63\u5728\u91cd\u8fde");
                    channelCard.postDelayed(new FrameWatchdog(this, session, failedPlayer, channel, url, software), 500L);
                    return;
                }
                scheduleTrackCheck(ijkPlayer, false);
                // Decoder death is recognised only by this reason prefix, so whoever reports it
                // must keep the exact text.
                boolean decoderDied = reason.startsWith("system decoder died ");
                boolean decoderProblem = decoderFailure || decoderDied;
                boolean systemPlayer = failedPlayer instanceof AndroidMediaPlayer;
                boolean legacyHls = systemPlayer && needsHlsWorkaround(Build.VERSION.SDK_INT, playingUrl);
                // A legacy HLS error on the system player stops playback at once, with no
                // automatic retry.
                if (legacyHls && reason.startsWith("system HLS error ")) {
                    Log.w("MainActivity",
                            "Stopping failed legacy HLS player without automatic retry channel=" + getCurrentChannel().name + " reason="
                            + reason);
                    cancelPlaybackTimers();
                    releasePlayer(true);
                    clearErrorOnUi();
                    showMessage(getCurrentChannel().name, lastErrorText + "\uff0c\u8bf7\u91cd\u8bd5\u6216\u5207\u6362\u7ebf\u8def");
                    Toast.makeText(this, lastErrorText + "\uff0c\u8bf7\u91cd\u8bd5\u6216\u5207\u6362\u7ebf\u8def", Toast.LENGTH_LONG).show();
                    return;
                }
                // Legacy HLS gets 2 attempts and everything else gets 5. In this method the
                // counter goes back to 0 only when attempts run out.
                int maxAttempts = legacyHls ? 2 : 5;
                int attempts = this.recoveryCount;
                if (attempts < maxAttempts) {
                    this.recoveryCount = attempts + 1;
                    lastRecoveryTime = SystemClock.elapsedRealtime();
                    ChannelInfo2 channel = playingChannel;
                    String url = playingUrl;
                    boolean software = softwareDecode;
                    Log.w("MainActivity", "Recovering stalled playback attempt=" + this.recoveryCount + "/" + maxAttempts + " reason=" + reason);
                    boolean networkDown = isNetworkUnavailable();
                    String message = (decoderDied ? "\u7cfb\u7edf\u89e3\u7801\u5668\u5d29\u6e83\uff0c\u6b63\u5728\u6062\u590d"
                            : networkDown ? "\u7f51\u7edc\u5df2\u65ad\u5f00\uff0c\u6b63\u5728\u91cd\u8fde"
                            : decoderFailure && !software
                            ? "\u7cfb\u7edf\u89e3\u7801\u5668\u5f02\u5e38\uff0c\u6b63\u5728\u6062\u590d\u786c\u89e3"
                            : "\u64ad\u653e\u5f02\u5e38\uff0c\u6b63\u5728\u91cd\u8bd5") + "\uff08" + this.recoveryCount + "/" + maxAttempts
                            + "\uff09";
                    if (decoderProblem) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                    showMessage(getCurrentChannel().name, message);
                    if (channel != null && url != null && url.length() > 0) {
                        if (systemPlayer) {
                            // The delay grows by 300 ms per attempt, up to 1500 ms: attempt 1
                            // waits 300, attempt 3 waits 900, attempt 5 waits 1500.
                            long delay = Math.min(1500L, this.recoveryCount * 300L);
                            channelCard.postDelayed(new PlaybackTask2(this, session, failedPlayer, channel, url, software), delay);
                            return;
                        }
                        // Other players restart at once. An IOException falls through to a full
                        // replay of the channel.
                        try {
                            reconnectPlayer(channel, url, software);
                            return;
                        } catch (IOException e) {
                            Log.w("MainActivity", "Unable to restart stalled stream", e);
                        }
                    }
                    // A missing channel or URL, or a failed restart, replays the channel from the
                    // start.
                    selectChannel(channelIndex);
                    return;
                }
                this.recoveryCount = 0;
                ChannelInfo2 channel = getCurrentChannel();
                // Decoder failures end with an error. They never switch source or channel.
                if (decoderProblem) {
                    cancelPlaybackTimers();
                    releasePlayer(true);
                    clearErrorOnUi();
                    showMessage(channel.name, "\u7cfb\u7edf\u89e3\u7801\u5668\u591a\u6b21\u6062\u590d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u8c03\u6574\u89e3\u7801\u6a21\u5f0f");
                    return;
                }
                // Zero sources count as one, so the modulo below never divides by zero.
                int sourceCount = Math.max(1, channel.urls.length);
                if (sourceCount > 1) {
                    int switches = backupSwitches;
                    // At most sourceCount - 1 switches, so each backup is tried once. With 3
                    // sources starting at index 0, sources 1 and 2 are tried. backupSwitches is
                    // not reset here.
                    if (switches < sourceCount - 1) {
                        backupSwitches = switches + 1;
                        sourceIndex = (sourceIndex + 1) % sourceCount;
                        backupIndex = 1;
                        scheduleTrackCheck(ijkPlayer, false);
                        Log.w("MainActivity",
                                "Playback recovery exhausted; using backup source " + (sourceIndex + 1) + "/" + sourceCount);
                        selectChannel(channelIndex);
                        showMessage(channel.name, "\u5f53\u524d\u7ebf\u8def\u65e0\u6cd5\u6062\u590d\uff0c\u5207\u6362\u81f3\u7ebf\u8def "
                                + (sourceIndex + 1) + "/" + sourceCount);
                        return;
                    }
                }
                if (legacyHls) {
                    cancelPlaybackTimers();
                    clearErrorOnUi();
                    String selected = activeStatsPlayer == null ? "unknown" : activeStatsPlayer.selectedVariant();
                    Log.w("MainActivity",
                            "Legacy HLS playback abandoned channel=" + channel.name + " selected=" + selected + " reason=" + reason);
                    releasePlayer(true);
                    showMessage(channel.name, isNetworkUnavailable() ? "\u7f51\u7edc\u5df2\u65ad\u5f00\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5"
                            : "\u6b64\u7ebf\u8def\u65e0\u6cd5\u5728\u5f53\u524d\u8bbe\u5907\u64ad\u653e\uff0c\u8bf7\u5207\u6362\u7ebf\u8def");
                    return;
                }
                // If stepping returns the same position, there is no other channel to try, so this
                // stops with an error instead of looping.
                int[] next = findAdjacentSource(channelGroupIndex, channelIndex, 1);
                if (next[0] == channelGroupIndex && next[1] == channelIndex) {
                    cancelPlaybackTimers();
                    clearErrorOnUi();
                    showMessage(channel.name, isNetworkUnavailable()
                            ? "\u7f51\u7edc\u8fde\u63a5\u5c1a\u672a\u6062\u590d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            : "\u64ad\u653e\u6682\u65f6\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    return;
                }
                Log.w("MainActivity",
                        "Playback recovery exhausted; moving to next channel group=" + next[0] + " channel=" + next[1]);
                // The group is set before selectChannel so the selection uses the new group.
                channelGroupIndex = next[0];
                selectSource(next[1], 0);
                Toast.makeText(this,
                        "\u5f53\u524d\u9891\u9053\u65e0\u6cd5\u6062\u590d\uff0c\u5df2\u5207\u6362\u5230\u4e0b\u4e00\u9891\u9053",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void scheduleNoticeRefresh() {
        View root = this.rootView;
        if (root != null) {
            // Removing first keeps at most one pending notice task.
            root.removeCallbacks(cursorUpdateTask);
            // noticeText must be non-null. Empty text leaves nothing posted, which stops the
            // refresh cycle.
            if (noticeText.length() > 0) {
                this.rootView.postDelayed(cursorUpdateTask, 3000L);
            }
        }
    }

    public final void layoutChannelCard() {
        // Skinned cards wrap their content, with a bottom margin of 36 for "ui4" and 28 otherwise,
        // scaled. This returns without the stats margin step.
        if (UiSkinManager.currentUi != null && uiHost != null) {
            String skinName = UiSkinManager.currentUi.name;
            float scale = ViewSwapHelper.scaleFor(rootView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) channelCard.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.bottomMargin = Math.round(("ui4".equals(skinName) ? 36 : 28) * scale);
            channelCard.setLayoutParams(layoutParams);
            return;
        }
        // Before the first layout the root width is 0, so the display width is used instead.
        int width = rootView.getWidth() > 0 ? rootView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        float scale = scaledBaseSize();
        // At scale 1 with width 1920 the card is min(380, 1888) = 380 wide. With width 300 it is
        // 268. It is never narrower than 1.
        int cardWidth = Math.min(Math.round(380.0F * scale), Math.max(1, width - Math.round(32.0F * scale)));
        int cardHeight = Math.round(scale * 108.0F);
        ViewGroup.LayoutParams layoutParams = channelCard.getLayoutParams();
        if (layoutParams.width != cardWidth || layoutParams.height != cardHeight) {
            layoutParams.width = cardWidth;
            layoutParams.height = cardHeight;
            channelCard.setLayoutParams(layoutParams);
        }
        layoutChannelCardMargin();
    }

    public final String refererHost(ChannelInfo2 channel, int type) {
        // Type 0 maps to the CCTV host and types 1 and 2 to yangshipin. Type 3 is derived from the
        // current source URL. Any other type gives an empty string.
        if (type != 0) {
            if (type != 1 && type != 2) {
                if (type == 3 && channel != null) {
                    String url = channel.sourceUrl(sourceIndex);
                    try {
                        url = UrlUtils.unwrap(url);
                    } catch (Exception e) {
                        // keep the url as stored when it cannot be unwrapped
                    }
                    // The first match wins, in this order: yangshipin id, CCTV URL or channel,
                    // then the host of a generic web URL.
                    if (yangshipinPid(url) != null) {
                        return "yangshipin.cn";
                    }
                    if (isCctvHlsUrl(url) || findCctvChannel(url) != null) {
                        return "tv.cctv.com";
                    }
                    if (isWebViewUrl(url)) {
                        Uri uri = parseUri(url);
                        String normalized;
                        // Only URLs that parse with a host are used. Otherwise the result is
                        // empty.
                        if (uri != null && uri.getHost() != null) {
                            normalized = uri.toString();
                        } else {
                            normalized = null;
                        }
                        if (normalized != null) {
                            return CjsPlugin.hostOf(normalized);
                        }
                    }
                }
                return "";
            }
            return "yangshipin.cn";
        }
        return "tv.cctv.com";
    }

    // Asks for storage access before saving sources that point at local files.
    public final void requestStoragePermissionIfNeeded(JSONArray array) throws IOException {
        // Runtime permission exists only from API 23. A nonzero check result means access is not
        // granted.
        if (Build.VERSION.SDK_INT >= 23 && PermissionHelper.hasReadStoragePermission(this) != 0 && array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Disabled entries are skipped. "enabled" defaults to true when absent.
                if (object != null && object.optBoolean("enabled", true) && playlistRepository.isLocalPath(object.optString("location", ""))) {
                    // The permission request is posted to the UI thread and the save is aborted,
                    // so the caller saves again after access is granted. This stops at the first
                    // local entry.
                    runOnUiThread(new ActivityTaskRunner(this, 29));
                    throw new IOException("\u5df2\u8bf7\u6c42\u672c\u5730\u6587\u4ef6\u8bfb\u53d6\u6743\u9650\uff0c\u8bf7\u5141\u8bb8\u540e\u518d\u6b21\u4fdd\u5b58\u9891\u9053\u6e90");
                }
            }
        }
    }

    public final void updateCallState() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService("audio");
        }
        AudioManager manager = audioManager;
        if (manager == null) {
            inCall = false;
            return;
        }
        // This starts as true, so a failing getMode is treated as an active call.
        boolean callActive = true;
        try {
            int mode = manager.getMode();
            // Modes 2 and 3 are AudioManager's in-call and in-communication modes.
            callActive = mode == 2 || mode == 3;
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Audio service unavailable while checking call state", e);
        }
        // applyCallState runs only when the state changes.
        if (inCall != callActive) {
            inCall = callActive;
            applyMuteState();
        }
    }

    /** The source URL the current channel plays, or "" when the group has none. */
    public final String currentPlaySource() {
        ChannelInfo2[] channels = currentChannel != null ? null : getCurrentGroup().channels;
        if (channels != null && channels.length == 0) {
            return "";
        }
        String url = getCurrentChannel().sourceUrl(sourceIndex);
        return url == null ? "" : url;
    }

    public final void postRefresh() {
        View root = this.rootView;
        ActivityTaskRunner task = refreshTask;
        // Removing first merges repeated calls into one pending refresh. rootView must be
        // non-null.
        root.removeCallbacks(task);
        this.rootView.post(task);
    }

    // A title that names no channel: blank, or the label ChannelListView.displayName gives a
    // channel without a name.
    public final boolean isPlaceholderTitle(String title) {
        String text = title.trim();
        return text.length() == 0 || text.equals(ChannelListView.displayName(null));
    }

    // Fills the channel card with the number, replay info or the current and next programmes.
    public final void updateChannelCard(String title) {
        if (channelEpg != null && cacheStore != null && title != null) {
            try {
                ChannelInfo2 channel = getCurrentChannel();
                channelInfoShownAt = SystemClock.elapsedRealtime();
                ViewSwapHelper skin = uiHost;
                TextView numberView = (TextView) (skin == null ? findViewById(app.tv.R.id.channel_card_number)
                        : skin.second.findViewById(app.tv.R.id.channel_card_number));
                // Placeholder titles clear the number and the programme text and hide the
                // programme line.
                boolean placeholder = isPlaceholderTitle(title);
                String empty = "";
                if (placeholder) {
                    setTextIfChanged(numberView, "");
                    setTextIfChanged(channelEpg, "");
                    channelEpg.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                    return;
                }
                // The channel number is shown only when the title is the current channel's name.
                setTextIfChanged(numberView, channel != null && title.equals(channel.name) ? ChannelGuide.channelNumber(channelGroupIndex, channelIndex) + " |" : empty);
                if (channel != null && title.equals(channel.name)) {
                    // Replay information takes precedence over the EPG lines.
                    if (activeCatchup != null) {
                        DateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                        setTextIfChanged(channelEpg, new StringBuilder().append(seekGestureAllowed ? "\u56de\u770b\uff1a" : "\u8bf7\u6c42\u56de\u770b\uff1a")
                                .append(format.format(new Date(activeCatchup.startMs))).append("  ").append(activeCatchup.title).toString());
                        channelEpg.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.VISIBLE);
                        return;
                    }
                    long now = System.currentTimeMillis();
                    List list;
                    // Until the EPG is ready the list is empty, so the programme line is hidden.
                    if (epgEnabled2) {
                        list = EpgManager.programmesFor(cacheStore.store, channel);
                    } else {
                        list = Collections.EMPTY_LIST;
                    }
                    int i = 0;
                    // The first airing entry is shown, and the entry after it in the list is shown
                    // as next. List order is therefore taken as time order.
                    while (i < list.size()) {
                        TimeSpan program = (TimeSpan) list.get(i);
                        if (!program.contains(now)) {
                            i++;
                            continue;
                        }
                        String text = timeFormat.format(new Date(program.startMs)) + "\u2013" + timeFormat.format(new Date(program.endMs)) + "  " + program.title;
                        i++;
                        if (i < list.size()) {
                            TimeSpan next = (TimeSpan) list.get(i);
                            text = text + "\n" + timeFormat.format(new Date(next.startMs)) + "\u2013" + timeFormat.format(new Date(next.endMs)) + "  "
                                    + next.title;
                        }
                        setTextIfChanged(channelEpg, text);
                        infoText.setVisibility(View.VISIBLE);
                        channelEpg.setVisibility(View.VISIBLE);
                        return;
                    }
                    channelEpg.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                    return;
                }
                infoText.setVisibility(View.VISIBLE);
                channelEpg.setVisibility(View.INVISIBLE);
            } finally {
                // The overlay layout is refreshed on every path, including the early returns.
                sendChannelCardInfo();
            }
        }
    }

    /**
     * The fields are joined with newlines, so two entries get the same key only when name, group
     * and url all match field for field.
     */
    public static String sourceKey(ChannelInfo2 entry) {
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
                name = parseScriptName(source, "\u811a\u672c " + (index + 1));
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

    // Strips the 10-character "webview://" prefix of a web-page source and parses the rest.
    public static Uri localFileUri(String value) {
        if (!isWebViewUrl(value)) {
            return null;
        }
        // The substring is only reached after isWebViewUrl accepts the value. If the value were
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
     * written, and any empty-value handling, is left to appendField.
     */
    public static String buildHeaders(String referer, String userAgent, String cookie) {
        StringBuilder builder = new StringBuilder();
        appendField(builder, "Referer", referer);
        appendField(builder, "User-Agent", userAgent);
        appendField(builder, "Cookie", cookie);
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
    public static boolean sameChannel(ChannelInfo2 first, ChannelInfo2 second) {
        // The same reference is a match, including two nulls. Otherwise a null on either side, or
        // different names, means no match.
        if (first != second) {
            if (first != null && second != null && first.name.equals(second.name)) {
                String secondId = second.streamId;
                String firstId = first.streamId;
                // An id on either side decides the result: one null id against a non-null one is
                // no match, even if the stream keys or URLs agree.
                if (firstId == null && secondId == null) {
                    String secondKey = second.yangshipinPid;
                    String firstKey = first.yangshipinPid;
                    // Stream keys are consulted only when both ids are null, and follow the same
                    // rule: if either key is present, both must be present and equal.
                    if (firstKey == null && secondKey == null) {
                        String secondUrl = second.url;
                        String firstUrl = first.url;
                        // Two null URLs count as a match. Otherwise both must be present and equal
                        // after Channel.normalizeUrl, so URLs that differ only in what that
                        // normalisation removes are treated as one channel.
                        if (firstUrl == null ? secondUrl == null : secondUrl != null && ChannelInfo2.normalizeUrl(firstUrl).equals(ChannelInfo2.normalizeUrl(secondUrl))) {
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

    /**
     * Samples the system CPU usage in percent, trying /proc/stat, HardwarePropertiesManager,
     * cpuidle sysfs counters and finally /proc/loadavg. Returns -1 when no source works.
     * Samples taken less than a second apart reuse the previous value.
     */
    public final float sampleCpuUsage() {
        // Samples closer than one second apart return the cached value, so callers can poll freely
        // without the deltas below shrinking toward noise.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long lastSample = lastCpuSampleTime;
        if (lastSample > 0L && elapsedRealtime - lastSample < 1000L) {
            return cpuUsagePercent;
        }
        lastCpuSampleTime = elapsedRealtime;
        float max = -1.0F;
        // Each source that fails hard sets its own "unavailable" flag, and this method never
        // clears those flags, so a broken source is skipped on every later call.
        if (!castReady) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream("/proc/stat");
                // Only the aggregate "cpu" line is needed. If that line is longer than 512 bytes,
                // the parse uses the truncated text.
                byte[] buffer = new byte[512];
                int read = stream.read(buffer);
                if (read > 0) {
                    int lineEnd = 0;
                    // 10 is '\n'. The first line ends there, or at the end of what was read.
                    while (lineEnd < read && buffer[lineEnd] != 10) {
                        lineEnd++;
                    }
                    String[] fields = new String(buffer, 0, lineEnd, "US-ASCII").trim().split("\\s+");
                    if (fields.length >= 5 && "cpu".equals(fields[0])) {
                        // Sums fields 1 to 8 at most. Example: "cpu 100 0 50 800 50 0 0 0" gives
                        // total 1000.
                        int last = Math.min(fields.length - 1, 8);
                        long total = 0L;
                        for (int i = 1; i <= last; i++) {
                            total += Long.parseLong(fields[i]);
                        }
                        // Fields 4 and 5 (idle and iowait) both count as idle.
                        long idle = Long.parseLong(fields[4]);
                        if (fields.length > 5) {
                            idle += Long.parseLong(fields[5]);
                        }
                        long previousTotal = lastCpuTotal;
                        long totalDelta = total - previousTotal;
                        long idleDelta = idle - lastCpuIdle;
                        // The first sample has no baseline and reports nothing. Example: total
                        // 1000 to 1200 and idle 800 to 950 gives (200 - 150) * 100 / 200 = 25%.
                        if (previousTotal > 0L && totalDelta > 0L && idleDelta >= 0L) {
                            max = Math.max(0.0F, Math.min(100.0F, (totalDelta - idleDelta) * 100.0F / totalDelta));
                        } else {
                            max = -1.0F;
                        }
                        lastCpuTotal = total;
                        lastCpuIdle = idle;
                    }
                }
            } catch (IOException | SecurityException e) {
                // Only an I/O or permission failure disables /proc/stat for good; a parse error
                // just skips this sample.
                castReady = true;
            } catch (NumberFormatException e) {
                // A malformed line only skips this sample.
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {}
                }
            }
        }
        if (max >= 0.0F) {
            updateCpuMetricSource("proc-stat", "CPU\uff08\u7cfb\u7edf\uff09");
        } else if (!castReady && lastCpuTotal > 0L) {
            max = cpuUsagePercent;
        } else {
            if (!hardwarePropertiesUnavailable && Build.VERSION.SDK_INT >= 24) {
                try {
                    // The service can be missing, return no cores, or throw. Each of these
                    // disables this source permanently.
                    HardwarePropertiesManager systemService = (HardwarePropertiesManager) getSystemService("hardware_properties");
                    if (systemService == null) {
                        hardwarePropertiesUnavailable = true;
                        max = -1.0F;
                    } else {
                        CpuUsageInfo[] cpuUsages = systemService.getCpuUsages();
                        if (cpuUsages != null && cpuUsages.length != 0) {
                            long active = 0L;
                            long total = 0L;
                            for (CpuUsageInfo info : cpuUsages) {
                                if (info != null) {
                                    active += info.getActive();
                                    total += info.getTotal();
                                }
                            }
                            // getActive and getTotal are cumulative, so only the change since the
                            // previous call gives a percentage, as with /proc/stat.
                            long activeDelta = active - lastHwActive;
                            long previousTotal = lastHwTotal;
                            long totalDelta = total - previousTotal;
                            if (previousTotal > 0L && totalDelta > 0L && activeDelta >= 0L) {
                                max = Math.max(0.0F, Math.min(100.0F, activeDelta * 100.0F / totalDelta));
                            } else {
                                max = -1.0F;
                            }
                            lastHwActive = active;
                            lastHwTotal = total;
                        } else {
                            hardwarePropertiesUnavailable = true;
                            max = -1.0F;
                        }
                    }
                } catch (RuntimeException e) {
                    hardwarePropertiesUnavailable = true;
                    Log.i("MainActivity",
                            "System HardwareProperties CPU unavailable: ".concat(e.getClass().getSimpleName()));
                    max = -1.0F;
                }
            } else {
                max = -1.0F;
            }
            if (max >= 0.0F) {
                updateCpuMetricSource("hardware-properties", "CPU\uff08\u7cfb\u7edf\uff09");
            } else {
                max = -1.0F;
                if (!sysfsUnavailable) {
                    File[] cpuDirs;
                    try {
                        cpuDirs = new File("/sys/devices/system/cpu").listFiles();
                    } catch (SecurityException e) {
                        cpuDirs = null;
                    }
                    if (cpuDirs == null) {
                        sysfsUnavailable = true;
                    } else {
                        long idleTotal = 0L;
                        int cpuCount = 0;
                        for (File file : cpuDirs) {
                            String name = file.getName();
                            // Only "cpu<N>" directories describe a core.
                            boolean isCore = name != null && name.length() > 3 && name.startsWith("cpu");
                            for (int i = 3; isCore && i < name.length(); i++) {
                                if (!Character.isDigit(name.charAt(i))) {
                                    isCore = false;
                                }
                            }
                            if (!isCore) {
                                continue;
                            }
                            File onlineFile = new File(file, "online");
                            boolean online;
                            // A core with no "online" file, or one that cannot be read, counts as
                            // online. Only the exact text "0" marks it offline.
                            if (onlineFile.exists()) {
                                try {
                                    online = !"0".equals(readFirstLine(onlineFile));
                                } catch (IOException | SecurityException e) {
                                    online = true;
                                }
                            } else {
                                online = true;
                            }
                            if (!online) {
                                continue;
                            }
                            File[] states;
                            try {
                                states = new File(file, "cpuidle").listFiles();
                                if (states == null) {
                                    continue;
                                }
                            } catch (SecurityException e) {
                                continue;
                            }
                            long coreIdle = 0L;
                            boolean hasIdleTime = false;
                            for (File state : states) {
                                if (state.getName().startsWith("state")) {
                                    try {
                                        coreIdle += Long.parseLong(readFirstLine(new File(state, "time")));
                                        hasIdleTime = true;
                                    } catch (IOException | NumberFormatException | SecurityException e) {}
                                }
                            }
                            // A core counts only if at least one state time parsed, so cores
                            // without cpuidle data do not dilute the percentage.
                            if (hasIdleTime) {
                                idleTotal += coreIdle;
                                cpuCount++;
                            }
                        }
                        if (cpuCount != 0) {
                            long now = SystemClock.elapsedRealtime();
                            long previousTime = lastSysfsSampleTime;
                            // cpuidle times are in microseconds.
                            long elapsedMicros = (now - previousTime) * 1000L;
                            long idleDelta = idleTotal - lastSysfsIdle;
                            long capacity;
                            // A change in the number of counted cores drops this sample, because
                            // the summed idle times are no longer comparable.
                            if (previousTime > 0L && lastSysfsCpuCount == cpuCount && elapsedMicros > 0L && idleDelta >= 0L
                                    && (capacity = elapsedMicros * cpuCount) > 0L) {
                                max = Math.max(0.0F,
                                        Math.min(100.0F, (capacity - Math.min(capacity, idleDelta)) * 100.0F / capacity));
                            } else {
                                max = -1.0F;
                            }
                            lastSysfsIdle = idleTotal;
                            lastSysfsSampleTime = now;
                            lastSysfsCpuCount = cpuCount;
                        } else {
                            // No core exposed usable idle times, so sysfs is not tried again.
                            sysfsUnavailable = true;
                        }
                    }
                }
                if (max >= 0.0F) {
                    updateCpuMetricSource("cpuidle-sysfs", "CPU\uff08\u7cfb\u7edf\uff09");
                } else {
                    max = -1.0F;
                    try {
                        // The first field is the one-minute load average, divided by the core
                        // count. Example: 2.0 on 4 cores gives 50%. This value is capped below at
                        // 0 but not above at 100.
                        String loadavg = readFirstLine(new File("/proc/loadavg"));
                        int indexOf = loadavg.indexOf(32);
                        max = Math.max(0.0F,
                                Float.parseFloat(indexOf >= 0 ? loadavg.substring(0, indexOf) : loadavg) * 100.0F
                                / Math.max(1, Runtime.getRuntime().availableProcessors()));
                    } catch (IOException | NumberFormatException | SecurityException e) {}
                    if (max >= 0.0F) {
                        updateCpuMetricSource("loadavg", "CPU\uff08\u7cfb\u7edf\u8d1f\u8f7d\uff09");
                    } else {
                        updateCpuMetricSource("unavailable", "CPU\uff08\u7cfb\u7edf\uff09");
                        max = -1.0F;
                    }
                }
            }
        }
        // -1 means no source produced a value. It is also cached, so the next call within a second
        // returns -1 as well.
        cpuUsagePercent = max;
        return max;
    }

    /**
     * A sniffed resource that is not an HLS playlist (a media file, a segment, a DASH manifest:
     * what else WebSourceView.MEDIA_PATTERN catches) is opened only once its background probe
     * (SniffedProbeCallback) reported it "ready"; a playlist is opened at once.
     */
    public static boolean needsPlaybackCheck(String url) {
        return !isHlsUrl(url);
    }

    public final void openSniffedSource(PlayerState source) {
        // The source must still be the one registered for its page and belong to the current sniff
        // session. Otherwise it is stale and only the toast is shown.
        if (source != null && findChannel(source.pageUrl) == source && source.session == currentSession) {
            WebSourceView view = webSourceView;
            if (view != null && view.isActive()) {
                if (needsPlaybackCheck(source.pageUrl)) {
                    // The playback check has not reported yet, so the source is parked in
                    // pendingSniff together with the page it came from.
                    if (source.probe == null) {
                        pendingSniff = source;
                        sniffMediaUrl = webSourceView.currentUrl();
                        return;
                    }
                    // Any check state other than "ready" rejects the source and clears the parked
                    // request, so it is not opened later.
                    if (!"ready".equals(source.probe.probeStatus)) {
                        pendingSniff = null;
                        sniffMediaUrl = "";
                        String message = source.probe.probeError;
                        if (message == null || message.length() == 0) {
                            message = "\u8d44\u6e90\u672a\u80fd\u5f00\u59cb\u64ad\u653e";
                        }
                        Toast.makeText(this,
                                message.concat("\uff0c\u53ef\u5728\u7f51\u9875\u4e2d\u64ad\u653e\u6216\u91cd\u65b0\u9009\u62e9\u8d44\u6e90"),
                                Toast.LENGTH_LONG).show();
                        Log.i("MainActivity", "Sniffed playback rejected before opening player: ".concat(message));
                        return;
                    }
                }
                pendingSniff = null;
                sniffMediaUrl = "";
                // The channel is read before stopPlayback and before the page closes.
                ChannelInfo2 channel = getCurrentChannel();
                this.requestHeaders = buildHeaders(source.referer, source.userAgent, source.cookie);
                if (this.activeStatsPlayer != null) {
                    HlsPlayer statsPlayer = this.activeStatsPlayer;
                    statsPlayer.configure(source.cookie, source.userAgent, source.referer, false, false, Collections.EMPTY_MAP);
                }
                activeSniff = source;
                lastRecoveryTime = 0L;
                // The page URL, title, source name and referer are taken while the page is still
                // open, ahead of close() below.
                sniffPageUrl = webSourceView.currentUrl();
                sniffPageTitle = webSourceView.pageTitle;
                if ("\u7f51\u9875".equals(webPageUrl = webSourceView.currentChannelName())) {
                    webPageUrl = "\u7f51\u9875\u8d44\u6e90";
                }
                currentPageKey = webSourceView.referer;
                // The generation is bumped before the timeout captures it, so a timeout posted by
                // an earlier open carries an older number than the current one.
                webReturnCount += 1L;
                sniffedPlaybackActive = true;
                // Any scheduled task and the previous playback are stopped before the new
                // 30-second open timeout is posted.
                cancelScheduledTask();
                stopPlayback(false);
                long generation = webReturnCount;
                TimeoutRunnable timeout = openTimeout = new TimeoutRunnable(this, generation);
                channelCard.postDelayed(timeout, 30000L);
                webSourceView.close();
                videoView.setVisibility(View.VISIBLE);
                showMessage(channel.name, "\u6b63\u5728\u6253\u5f00\u6240\u9009\u55c5\u63a2\u8d44\u6e90");
                showMessage(channel.name, "\u5df2\u6253\u5f00\u7f51\u9875\u8d44\u6e90 \u00b7 \u8fd4\u56de\u53ef\u56de\u5230\u539f\u7f51\u9875");
                String pageUrl = source.pageUrl;
                connectPlayer(channel, pageUrl, isHlsUrl(pageUrl));
                return;
            }
        }
        Toast.makeText(this,
                "\u8be5\u55c5\u63a2\u8d44\u6e90\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7f51\u9875", Toast.LENGTH_SHORT)
                .show();
    }

    public final void cancelScheduledTask() {
        TimeoutRunnable task = scheduledTask;
        if (task != null) {
            View view = channelCard;
            if (view != null) {
                view.removeCallbacks(task);
            }
        }
        // The field is cleared even when there is no root view to remove the callback from.
        scheduledTask = null;
    }

    public final void releaseMouseButton(boolean cancel) {
        View view = this.rootView;
        if (view != null) {
            // Removes the pending hold callback first, so it cannot fire after the button has been
            // released.
            view.removeCallbacks(cursorTimeoutTask);
        }
        if (mouseButtonHeld) {
            Method injectMethod = InputReflection.mouseButtonMethod;
            if (injectMethod != null) {
                // The flag is visible only while the release event is sent. The finally block
                // resets it even if sending throws.
                playPauseOnEnter = cancel;
                try {
                    // MotionEvent.ACTION_BUTTON_RELEASE
                    sendMouseAction(12, SystemClock.uptimeMillis());
                } finally {
                    playPauseOnEnter = false;
                }
            }
            // MotionEvent.ACTION_CANCEL or ACTION_UP, then ACTION_HOVER_MOVE
            sendMouseAction(cancel ? 3 : 1, SystemClock.uptimeMillis());
            // The held state is cleared before the hover move, so that event is sent as a plain
            // hover.
            mouseButtonHeld = false;
            cursorStartTime = 0L;
            cursorLastActivity = 0L;
            sendMouseAction(7, SystemClock.uptimeMillis());
            // Cursor release feedback is given only on a normal release, not on a cancel.
            if (!cancel) {
                FlyMouseCursorView cursor = cursorView;
                if (cursor != null) {
                    cursor.onButtonReleased();
                }
            }
        }
    }

    public final boolean isArtworkPresenting() {
        View artwork = audioArtworkView;
        if (artwork != null && artwork.getVisibility() == View.VISIBLE) {
            // Visible artwork counts as presenting only when it is pinned or still has something
            // pending. The radio UI's state takes precedence over the view's own flag.
            if (!gestureActive) {
                AudioArtworkView view = audioArtworkView;
                RadioUi radioUi = view.ui;
                if (radioUi != null ? !radioUi.hasPendingPresentation() : !view.pending) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean canSeek(IMediaPlayer player) {
        if (player instanceof IjkMediaPlayer && player.getDuration() > 0L) {
            // When the current URL goes through the stats proxy, seeking also requires the proxy
            // to report that it can seek.
            return activeStatsPlayer == null || !isCachedSource(playingUrl) || activeStatsPlayer.seekable;
        }
        return false;
    }

    public final void stopNetworkProbe() {
        SubtitleLoader probe = this.subtitleLoader;
        if (probe != null) {
            // release() marks the loader released, removes its tick and clears the line it shows.
            probe.release();
            this.subtitleLoader = null;
        }
        // Both subtitle selections (selectedSubtitleIndex, probeLatency) are reset to -1 and the
        // views updated even when no loader was running.
        selectedSubtitleIndex = -1;
        probeLatency = -1;
        clearSubtitleText();
    }

    public final void cancelPendingRequest() {
        // The token advances even with no request outstanding, so a reply carrying the old token
        // can be told apart.
        epgRequestToken++;
        CatchupPreloader request = pendingRequest;
        // The field is cleared before cancel() runs, so the request is no longer referenced as
        // pending while it is being cancelled.
        pendingRequest = null;
        if (request != null) {
            request.release();
        }
    }

    public final void sendMouseAction(int action, long eventTime) {
        injectMouseEvent(action, eventTime, 0, 0);
    }

    public final boolean isCurrentPage(String url) {
        if (url != null) {
            WebSourceView view = webSourceView;
            boolean pageVisible = view != null && view.isPageOpen();
            if (pageVisible || sniffedPlaybackActive && activeSniff != null) {
                ChannelInfo2 channel = getCurrentChannel();
                // A visible page matches only its own URL or the current channel id. While a
                // sniffed source plays, the remembered page URL and the previous channel id also
                // match.
                if (!url.equals(pageVisible ? webSourceView.currentUrl() : sniffPageUrl) && (channel == null || !url.equals(channel.name))) {
                    if (pageVisible) {
                        return false;
                    }
                    ChannelInfo2 previous = playingChannel;
                    if (previous == null || !url.equals(previous.name)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void preloadNeighbors() {
        int[] previousPosition = findAdjacentSource(channelGroupIndex, channelIndex, -1);
        int[] nextPosition = findAdjacentSource(channelGroupIndex, channelIndex, 1);
        ChannelInfo2 nextChannel = null;
        ChannelInfo2 previousChannel;
        if (previousPosition == null) {
            previousChannel = null;
        } else {
            previousChannel = ChannelGuide.groupList[previousPosition[0]].channels[previousPosition[1]];
        }
        if (nextPosition != null) {
            nextChannel = ChannelGuide.groupList[nextPosition[0]].channels[nextPosition[1]];
        }
        CpuStatsPoller preloader = cpuStatsPoller;
        // An empty URL stands for a neighbour that is missing or not preloadable.
        String previousUrl = previousChannel != null && isSourceSupported(previousChannel, 0) ? previousChannel.url : "";
        String nextUrl = nextChannel != null && isSourceSupported(nextChannel, 0) ? nextChannel.url : "";
        RemoteControlApi callback = new RemoteControlApi(this);
        // Any earlier preload is cancelled before the closed check, so a closed preloader is left
        // with nothing running.
        preloader.cancel();
        if (preloader.released) {
            return;
        }
        // The generation is read after cancel() and passed to the task.
        int generation = preloader.generation;
        Context applicationContext = getApplicationContext();
        preloader.future = preloader.sampleExecutor.submit(
                new BackgroundTask2(preloader, previousUrl, nextUrl, applicationContext, generation, callback));
    }

    /**
     * Bumping currentSession makes work started for an earlier selection carry an older
     * generation. The frame is covered only when no cast host URL is set, and surfaceSession
     * records which generation covered it.
     */
    public final void selectChannel(int index) {
        // Any earlier deferred start is cancelled first, so only the latest selection reaches the
        // pre-draw pass.
        clearPendingPreDraw();
        channelGroupIndex = groupIndex;
        channelIndex = ChannelGuide.wrapChannelIndex(getCurrentGroup().channels, index);
        ChannelGroup group = getCurrentGroup();
        int channelIndexerr = channelIndex;
        int generation = ++currentSession;
        if (castHostUrl.length() == 0 && videoView != null) {
            videoView.setFrameCovered(true);
            surfaceSession = generation;
        }
        setChannelPanelVisible(false);
        // The cache is keyed by the group's display string, and an entry is updated only if one
        // already exists.
        TrackMeta meta = (TrackMeta) channelPositions.get(groupKeyOf(group));
        if (meta != null) {
            meta.format = channelIndexerr;
            meta.title = sourceSignature(group.channels[channelIndexerr]);
        }
        pendingPreDrawTask = new PlaybackTask(this, generation, group, channelIndexerr);
        preDrawListener = new ViewReadyListener(this);
        // The start is deferred to the next pre-draw pass. invalidate forces that pass to happen.
        // Both the task and the listener stay in fields so clearPendingPreDraw can cancel them.
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        rootView.invalidate();
    }

    public final void clearPendingPreDraw() {
        if (rootView != null) {
            if (pendingPreDrawTask != null) {
                rootView.removeCallbacks(pendingPreDrawTask);
            }
            pendingPreDrawTask = null;
            if (preDrawListener != null) {
                ViewTreeObserver observer = rootView.getViewTreeObserver();
                // Removing a listener from a ViewTreeObserver that is no longer alive throws, so
                // the removal is skipped and only the field is cleared.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
            }
            preDrawListener = null;
        }
    }

    public final void injectMouseEvent(int action, long eventTime, int scrollX, int scrollY) {
        if (cursorView != null && rootView != null) {
            // A cursorStartTime of 0 or less means no gesture is in progress, so the event is its
            // own down time.
            long downTime = cursorStartTime > 0L ? cursorStartTime : eventTime;
            // Button state is cleared on up, cancel and button release, even if mouseButtonHeld is
            // still set.
            boolean buttonDown = mouseButtonHeld && action != 1 && action != 3 && action != 12;
            int buttons = buttonDown ? this.pageSize : 0;
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.id = 0;
            // Touch-style actions become a finger on a touchscreen source only when no native
            // button method exists and pageSize is 1. Every other event is sent as a mouse
            // tool on a mouse source.
            boolean legacyAccessibility = (action == 0 || action == 2 || action == 1 || action == 3)
                    && InputReflection.mouseButtonMethod == null && this.pageSize == 1;
            properties.toolType = legacyAccessibility ? 1 : 3;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            cursorView.syncPosition();
            coords.x = cursorView.cursorX;
            cursorView.syncPosition();
            coords.y = cursorView.cursorY;
            coords.pressure = buttonDown ? 1.0F : 0.0F;
            // For ACTION_SCROLL, pixel deltas become axis units. Example, API below 26 at density
            // 2: the scale is 96, so scrollY 192 gives AXIS_VSCROLL -2. Math.max keeps the divisor
            // at least 1, so a zero or tiny factor cannot inflate the value.
            if (action == 8) {
                float scroll = 48.0F * getResources().getDisplayMetrics().density;
                if (Build.VERSION.SDK_INT >= 26) {
                    scroll = ViewConfiguration.get(this).getScaledVerticalScrollFactor();
                }
                float scale = Math.max(1.0F, scroll);
                coords.setAxisValue(9, -scrollY / scale);
                coords.setAxisValue(10, -scrollX / scale);
            }

            MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 1, new MotionEvent.PointerProperties[]{properties},
                    new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1.0F, 1.0F, 0, 0, legacyAccessibility ? 4098 : 8194, 0);
            // Button press/release events need the action button set by reflection; without it they are dropped.
            if (Build.VERSION.SDK_INT >= 23 && (action == 11 || action == 12)) {
                Method method = InputReflection.mouseButtonMethod;
                boolean applied = false;
                if (method != null) {
                    try {
                        method.invoke(event, this.pageSize);
                        applied = true;
                    } catch (Exception ignored) {
                        InputReflection.mouseButtonMethod = null;
                        Log.w("nTvMouse", "Native mouse buttons unavailable; using touch button fallback");
                    }
                }
                if (!applied) {
                    event.recycle();
                    return;
                }
            }
            // The finally block recycles the event and raises the cursor on every path out of the
            // try, including both early returns.
            try {
                if (autoSoftwareDecode && webSourceView != null && webSourceView.isPageOpen() && webSourceView.dispatchMouse(event)) {
                    return;
                }
                if (isWebPageActive2()) {
                    channelPage.dispatchPointer(event, true);
                } else if (action == 0 || action == 2 || action == 1 || action == 3) {
                    rootView.dispatchTouchEvent(event);
                } else if (overlayContainer == null && webSourceView != null && webSourceView.isPageOpen()
                        && (listPanel == null || listPanel.getVisibility() != View.VISIBLE)
                        && (action == 7 || action == 10)) {
                    webSourceView.dispatchToView(rootView, event);
                    return;
                } else {
                    rootView.dispatchGenericMotionEvent(event);
                }
            } finally {
                event.recycle();
                raiseFlyMouseCursor();
            }
            return;
        }
    }

    public final boolean isFavoriteChannel(int index) {
        // An out-of-range group or channel index returns false instead of throwing.
        if (groupIndex >= 0 && groupIndex < ChannelGuide.groupList.length) {
            ChannelGroup group = ChannelGuide.groupList[groupIndex];
            if (index < 0 || index >= group.channels.length) {
                return false;
            }
            return favoriteChannelKeys.contains(buildChannelKey(group, group.channels[index]));
        }
        return false;
    }

    /**
     * The session is captured before the thread starts, so the loader and the 25-second watchdog
     * can both tell if a newer selection has replaced this one.
     */
    public final void loadChannelManifest(ChannelInfo2 channel, String url, boolean autoStart) {
        HlsPlayer player = activeStatsPlayer;
        int session = currentSession;
        if (canAutoSwitch() && needsHlsWorkaround(Build.VERSION.SDK_INT, url)) {
            player.reset();
        }
        showStatusLine("缓冲中");
        Thread thread = new Thread(new PlaybackTask2(this, player, url, session, autoStart, channel), "channel-manifest");
        manifestThread = thread;
        thread.start();
        channelCard.postDelayed(new ChannelPluginTask(this, session, thread, player, 4), 25000L);
    }

    /** Automatic source switching is on and a stream proxy exists whose state can be reset. */
    public final boolean canAutoSwitch() {
        return autoSwitchSource && activeStatsPlayer != null;
    }

    public final void selectSource(int channelIndex, int startSource) {
        activeCatchup = null;
        if (playbackOverlay != null) {
            playbackOverlay.hide();
        }
        // Cached sources survive the switch only when forceDefaultPlayer is set.
        if (!forceDefaultPlayer) {
            cachedSources.clear();
        }
        cancelPendingSwitch();
        clearChannelInput();
        resetSampling();
        ChannelInfo2[] channels = getCurrentGroup().channels;
        // At least 1, so a channel with no sources cannot divide by zero. A negative start wraps,
        // for example -1 with 3 sources gives 2.
        int sourceLength = Math.max(1, channels[ChannelGuide.wrapChannelIndex(channels, channelIndex)].urls.length);
        sourceIndex = (startSource % sourceLength + sourceLength) % sourceLength;
        // This restarts the automatic failover count that switchChannel compares against the
        // source count.
        backupIndex = 1;
        retryCatchup(channelIndex);
    }

    public final void cancelPendingSwitch() {
        if (channelCard != null) {
            channelCard.removeCallbacks(hideCursorRunnable);
        }
        // -1 means no pending step target, and stepChannel then starts from the playing channel.
        cursorIndex = -1;
        episodePlayingIndex = -1;
    }

    /**
     * The guards run in a fixed order: audio-focused rendering, a device taken over by a cast
     * host, and fly mouse disabled. Each one rejects the request with a message.
     */
    public final String handleMouseButton(JSONObject payload) throws IOException, JSONException {
        if (sessionActive) {
            throw new IOException("投屏鼠标只用于渲染");
        }
        if (castHostUrl.length() > 0) {
            throw new JSONException("当前设备被接管，请勿使用飞鼠");
        }
        if (!flyMouseEnabled) {
            throw new JSONException("请先在操作与启动中开启手机飞鼠");
        }

        String action = payload.optString("action", "move");
        if ("context".equals(action)) {
            if (webSourceView != null && webSourceView.isPageOpen()) {
                runOnUiThread(new ActivityTaskRunner(this, 15));
                return new JSONObject().put("ok", true).put("displayedOnTv", true).toString();
            }
            return new JSONObject().put("ok", true).put("displayedOnTv", false).toString();
        }
        // Every context command must carry an http URL, and this is checked before the command
        // name is validated.
        if ("contextAction".equals(action)) {
            String command = payload.optString("command", "");
            String url = payload.optString("url", "").trim();
            if (!isHttpUrl(url)) {
                throw new JSONException("链接地址无效");
            }
            if ("openTab".equals(command) || "markAd".equals(command) || "downloadImage".equals(command)) {
                runOnUiThread(new DeferredTask(this, command, url, 2));
                String message = "openTab".equals(command) ? "已在新标签打开" : ("markAd".equals(command) ? "已标记为广告" : "已加入下载任务");
                return new JSONObject().put("ok", true).put("message", message).toString();
            }
            throw new JSONException("不支持的右键操作");
        }
        if ("webSwipe".equals(action)) {
            int distance = Math.max(-1440, Math.min(1440, payload.optInt("scrollX", 0)));
            runOnUiThread(new RetryBlurTask(this, distance, 1));
            return new JSONObject().put("ok", true).toString();
        }
        // Unknown actions are rejected before any field is parsed.
        if (!"move".equals(action) && !"click".equals(action) && !"rightclick".equals(action) && !"down".equals(action)
                && !"up".equals(action) && !"cancel".equals(action) && !"scroll".equals(action) && !"zoom".equals(action)
                && !"back".equals(action) && !"webBack".equals(action) && !"webForward".equals(action) && !"reset".equals(action)
                && !"key".equals(action) && !"text".equals(action) && !"menu".equals(action)) {
            throw new JSONException("未知的飞鼠指令");
        }
        float deltaX = clampOffset((float) payload.optDouble("dx", 0.0));
        float deltaY = clampOffset((float) payload.optDouble("dy", 0.0));
        double verticalScrollValue = payload.optDouble("scrollY", 0.0);
        int scrollY;
        // NaN and infinite values fall back to neutral values: 0 for scroll and 1 for zoom. Scroll
        // is clamped to ±1440 and zoom to 0.1–10.
        if (!Double.isNaN(verticalScrollValue) && !Double.isInfinite(verticalScrollValue)) {
            scrollY = (int) Math.max(-1440.0, Math.min(1440.0, verticalScrollValue));
        } else {
            scrollY = 0;
        }

        double horizontalScrollValue = payload.optDouble("scrollX", 0.0);
        int scrollX;
        if (!Double.isNaN(horizontalScrollValue) && !Double.isInfinite(horizontalScrollValue)) {
            scrollX = (int) Math.max(-1440.0, Math.min(1440.0, horizontalScrollValue));
        } else {
            scrollX = 0;
        }

        double zoomDeltaValue = payload.optDouble("zoomFactor", 1.0);
        float zoomFactor;
        if (!Double.isNaN(zoomDeltaValue) && !Double.isInfinite(zoomDeltaValue)) {
            zoomFactor = (float) Math.max(0.1, Math.min(10.0, zoomDeltaValue));
        } else {
            zoomFactor = 1.0F;
        }

        // Maps key names to Android key codes; single letters and digits map onto KEYCODE_A.. and KEYCODE_0..
        String rawKey = payload.optString("key", "");
        int keyCode = 0;
        if (rawKey != null) {
            String key = rawKey.trim().toLowerCase(Locale.US);
            if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
                // Example: "c" gives 29 + 2 = 31, which is KEYCODE_C, and "7" gives 7 + 7 = 14,
                // which is KEYCODE_7. An unmatched name leaves 0, and 0 is rejected only for the
                // key action.
                keyCode = key.charAt(0) - 'a' + 29;
            } else if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
                keyCode = key.charAt(0) - '0' + 7;
            } else if ("up".equals(key)) {
                keyCode = 19;
            } else if ("down".equals(key)) {
                keyCode = 20;
            } else if ("left".equals(key)) {
                keyCode = 21;
            } else if ("right".equals(key)) {
                keyCode = 22;
            } else if ("enter".equals(key) || "ok".equals(key)) {
                keyCode = 66;
            } else if ("tab".equals(key)) {
                keyCode = 61;
            } else if ("space".equals(key)) {
                keyCode = 62;
            } else if ("backspace".equals(key)) {
                keyCode = 67;
            } else if ("delete".equals(key)) {
                keyCode = 112;
            } else if ("escape".equals(key) || "esc".equals(key)) {
                keyCode = 111;
            } else if ("home".equals(key)) {
                keyCode = 122;
            } else if ("end".equals(key)) {
                keyCode = 123;
            } else if ("pageup".equals(key)) {
                keyCode = 92;
            } else if ("pagedown".equals(key)) {
                keyCode = 93;
            } else if ("menu".equals(key)) {
                keyCode = 82;
            } else if ("playpause".equals(key)) {
                keyCode = 85;
            } else if ("volumeup".equals(key)) {
                keyCode = 24;
            } else if ("volumedown".equals(key)) {
                keyCode = 25;
            } else if ("mute".equals(key)) {
                keyCode = 164;
            } else if ("comma".equals(key)) {
                keyCode = 55;
            } else if ("period".equals(key)) {
                keyCode = 56;
            } else if ("slash".equals(key)) {
                keyCode = 76;
            } else if ("minus".equals(key)) {
                keyCode = 69;
            } else if ("equals".equals(key)) {
                keyCode = 70;
            } else if ("semicolon".equals(key)) {
                keyCode = 74;
            } else if ("apostrophe".equals(key)) {
                keyCode = 75;
            } else if ("leftbracket".equals(key)) {
                keyCode = 71;
            } else if ("rightbracket".equals(key)) {
                keyCode = 72;
            } else if ("backslash".equals(key)) {
                keyCode = 73;
            } else if ("grave".equals(key)) {
                keyCode = 68;
            }
        }
        
        // These flags are META_SHIFT_ON, META_CTRL_ON and META_ALT_ON, combined with OR.
        int metaState = (payload.optBoolean("shift", false) ? 1 : 0) | (payload.optBoolean("ctrl", false) ? 4096 : 0);
        
        metaState |= payload.optBoolean("alt", false) ? 2 : 0;
        String text = payload.optString("text", "");
        if ("key".equals(action) && keyCode == 0) {
            throw new JSONException("不支持的按键");
        }
        // Text must be 1 to 1000 characters. This check applies only to the text action.
        if ("text".equals(action) && (text.length() == 0 || text.length() > 1000)) {
            throw new JSONException("输入文字不能为空且不能超过 1000 个字符");
        }
        // The input itself is replayed on the UI thread. This method only validates and hands it
        // over.
        runOnUiThread(new InputEventTask(this, action, deltaX, deltaY, scrollX, scrollY, zoomFactor, keyCode, metaState, text));
        return new JSONObject().put("ok", true).toString();

    }

    public final void switchChannel(int offset, boolean auto, String reason, boolean manual) {
        cancelPendingSwitch();
        ChannelInfo2 channel = getCurrentChannel();
        // The branches are checked in this order: a single source, auto-switch disabled, then all
        // backups used. Only the last branch actually changes the source.
        int sourceCount = channel.urls.length;
        if (sourceCount <= 1) {
            if (auto) {
                releasePlayer();
                clearErrorOnUi();
                showMessage(channel.name, reason + "，当前频道没有备用线路");
            } else {
                showMessage(channel.name, "当前频道只有一条线路");
            }
        } else if (auto && !autoSwitchSource && !manual) {
            releasePlayer();
            clearErrorOnUi();
            showMessage(channel.name, reason + "，请按左右方向键切换线路");
            Toast.makeText(this, "当前线路不可用，请按左右方向键切换线路", Toast.LENGTH_LONG).show();
        } else if (auto && backupIndex >= sourceCount) {
            releasePlayer();
            clearErrorOnUi();
            showMessage(channel.name, "全部 " + sourceCount + " 条线路均不可用");
        } else {
            if (!auto) {
                clearChannelInput();
                resetSampling();
            }

            int direction = offset < 0 ? -1 : 1;

            // Catchup switching searches in the offset's direction for a usable entry. A result of
            // -1 or the current index means there is no alternative source.
            if (activeCatchup != null) {
                int idx = findUsableEntry(channel, activeCatchup, sourceIndex + offset, direction);
                if (idx >= 0 && idx != sourceIndex) {
                    try {
                        String replayUrl;
                        replayUrl = channel.source(idx).buildCatchupUrl(channel.sourceUrl(idx), activeCatchup.title, activeCatchup.startMs, activeCatchup.endMs, System.currentTimeMillis());
                        startCatchup(channelGroupIndex, channelIndex, idx, activeCatchup, replayUrl);
                    } catch (IOException err) {
                        clearErrorOnUi();
                        showMessage(channel.name, "回看线路无效：" + err.getMessage());
                    }
                } else {
                    clearErrorOnUi();
                    showMessage(channel.name, "没有其他可用回看线路，按返回键回到直播");
                }
            } else {
                // Java's % can return a negative value, so one wrap is added. Example: index 0,
                // offset -1, 3 sources gives -1, which becomes 2. The message shows this as source
                // 3/3.
                sourceIndex = (sourceIndex + offset) % sourceCount;
                if (sourceIndex < 0) {
                    sourceIndex += sourceCount;
                }

                if (auto) {
                    ++backupIndex;
                } else {
                    backupIndex = 1;
                }

                retryCatchup(channelIndex);
                showMessage(channel.name, (auto ? reason + "，自动切换至" : "已切换至") + "线路 " + (sourceIndex + 1) + "/" + sourceCount);
            }
        }
    }

    public final void cancelPendingRetry() {
        if (openTimeout != null && channelCard != null) {
            channelCard.removeCallbacks(openTimeout);
        }

        openTimeout = null;
    }

    /** Removes the playback watchdogs: the open timeout, a pending decoder switch and the info refresh. */
    public final void cancelPlaybackTimers() {
        cancelPendingRetry();
        if (rootView != null) {
            if (pendingDecoderSwitch != null) {
                rootView.removeCallbacks(pendingDecoderSwitch);
                pendingDecoderSwitch = null;
            }
            rootView.removeCallbacks(refreshTask);
        }
    }

    /** Drops the deferred work still waiting to run: the scheduled switch and a start held for the pre-draw pass. */
    public final void cancelPendingTasks() {
        cancelScheduledTask();
        clearPendingPreDraw();
    }

    /** Removes the delayed hide, auto-hide, step-switch and cursor tasks the views still hold. */
    public final void cancelTimers() {
        if (channelCard != null) {
            channelCard.removeCallbacks(hideOverlayTask);
            channelCard.removeCallbacks(hideCursorRunnable);
        }
        if (listPanel != null) {
            listPanel.removeCallbacks(autoHideRunnable);
        }
        if (rootView != null) {
            rootView.removeCallbacks(overlayTimeoutTask);
            rootView.removeCallbacks(cursorUpdateTask);
        }
    }

    // Finds the catalog position of the stream shown in the web view or sniff session, preferring
    // matches in the same group and with the same channel name; cached until the catalog or the key changes.
    public final int[] findCurrentChannelIndexes() {
        boolean isWebSource;
        if (webSourceView != null && webSourceView.isPageOpen()) {
            isWebSource = true;
        } else {
            isWebSource = false;
        }

        if (isWebSource || sniffedPlaybackActive && activeSniff != null) {
            String activeUrl;
            if (isWebSource) {
                activeUrl = webSourceView.currentUrl();
            } else {
                activeUrl = sniffPageUrl;
            }

            String webSourceID;
            if (isWebSource) {
                webSourceID = webSourceView.channelName;
            } else {
                webSourceID = sniffMediaUrl;
            }

            String webUnknownID;
            if (isWebSource) {
                webUnknownID = webSourceView.groupName;
            } else {
                webUnknownID = sniffUserAgent;
            }

            String savedURL = activeUrl + "\n" + webSourceID + "\n" + webUnknownID;
            // The cache is also invalidated when ChannelGuide.groupList is swapped for a different
            // array. On a hit, the same cached array is returned to every caller.
            if (catalogVersion != lastCatalogVersion || channelGroups != ChannelGuide.groupList || !savedURL.equals(sniffCookie)) {
                int matchValue = -1;
                int bestGroupIndex = -1;
                int bestChannelIndex = -1;
                int bestSourceIndex = -1;

                // Scoring: a group-name match is worth 2 and a channel-name match 1, so the group
                // outweighs the name. The strict > keeps the first entry among equal scores. If no
                // URL matches, all three indexes stay -1.
                for (int groupIdx = 0; groupIdx < ChannelGuide.groupList.length; ++groupIdx) {
                    ChannelGroup group = ChannelGuide.groupList[groupIdx];
                    boolean groupMatched = group.name.equals(webUnknownID);

                    for (int channelIdx = 0; channelIdx < group.channels.length; ++channelIdx) {
                        ChannelInfo2 target2 = group.channels[channelIdx];

                        for (int srcIdx = 0; srcIdx < target2.urls.length; ++srcIdx) {
                            String candidateURL = target2.sourceUrl(srcIdx);
                            if (isWebViewUrl(candidateURL)) {
                                // For URLs that isMediaUrl accepts, the first 10 characters are
                                // dropped before comparing.
                                candidateURL = candidateURL.substring(10);
                            }

                            boolean urlMatch;
                            if (activeUrl != null && candidateURL != null) {
                                urlMatch = ChannelInfo2.normalizeUrl(activeUrl).equals(ChannelInfo2.normalizeUrl(candidateURL));
                            } else {
                                // With a null on either side, only two nulls count as a match.
                                urlMatch = activeUrl == candidateURL;
                            }

                            if (urlMatch) {
                                int score = groupMatched ? 2 : 0;
                                score += target2.name.equals(webSourceID) ? 1 : 0;
                                if (score > matchValue) {
                                    matchValue = score;
                                    bestGroupIndex = groupIdx;
                                    bestChannelIndex = channelIdx;
                                    bestSourceIndex = srcIdx;
                                }
                            }
                        }
                    }
                }

                sniffCookie = savedURL;
                lastCatalogVersion = catalogVersion;
                channelGroups = ChannelGuide.groupList;
                cachedChannelIndexes = new int[]{bestGroupIndex, bestChannelIndex, bestSourceIndex};
                return cachedChannelIndexes;
            } else {
                return cachedChannelIndexes;
            }
        } else {
            // Outside web or sniff playback, a fresh array of the current group, channel and
            // source is returned.
            return new int[]{channelGroupIndex, channelIndex, sourceIndex};
        }
    }

    public final void setPendingChannel(ChannelInfo2 channel, String url, boolean autoStart) {
        currentSource = channel;
        currentUrl = url;
        lastSoftwareDecode = autoStart;
        // The pending channel is tied to the session that was current when it was recorded.
        selectedTrack = currentSession;
    }

    public final void stepChannel(int direction) {
        clearPendingPreDraw();
        if (direction != 0 && ChannelGuide.groupList.length != 0) {
            switchDirection = direction > 0 ? 1 : -1;
            int groupId;
            // When a step is already pending, the next step starts from its target, so repeated
            // presses keep moving.
            if (cursorIndex < 0) {
                groupId = channelGroupIndex;
            } else {
                groupId = cursorIndex;
            }

            int channelId;
            if (episodePlayingIndex < 0) {
                channelId = channelIndex;
            } else {
                channelId = episodePlayingIndex;
            }

            int[] targetPos = findAdjacentSource(groupId, channelId, direction > 0 ? 1 : -1);
            // A null result means the catalog is empty, so the step is dropped and the pending
            // target stays unchanged.
            if (targetPos == null) {
                Log.w("MainActivity", "Ignoring relative switch because the catalog is empty");
                return;
            }

            cursorIndex = targetPos[0];
            episodePlayingIndex = targetPos[1];
            // Removing and reposting the task debounces steps. The switch runs only 250 ms after
            // the last press. cancelPendingSwitch removes this same task.
            channelCard.removeCallbacks(hideCursorRunnable);
            showMessage(ChannelGuide.groupList[targetPos[0]].channels[targetPos[1]].name, "正在切换频道");
            channelCard.postDelayed(hideCursorRunnable, 250L);
        }
    }

    public final String getStatusText() {
        if (isPlaybackNotReady()) {
            return "缓冲中";
        } else if (activeCatchup != null) {
            // In catchup mode, seekGestureAllowed chooses between the verified and unverified label
            // before the id.
            return (seekGestureAllowed ? "回看播放中 · " : "回看时间未核验 · ") + activeCatchup.id;
        } else {
            return defaultStatusText;
        }
    }

    public final boolean isNetworkUnavailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService("connectivity");
            if (manager == null) {
                return false;
            } else {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                return activeNetworkInfo == null || !activeNetworkInfo.isConnected();
            }
        } catch (RuntimeException unused) {
            return false;
        }
    }

    public final void updateSelectionKey() {
        // Example key "2:15:0" for group 2, channel 15, source 0; counters reset only when it
        // changes, so retries on one source keep counting.
        String group = channelGroupIndex + ":" + channelIndex + ":" + sourceIndex;
        if (!group.equals(pendingSwitchKey)) {
            pendingSwitchKey = group;
            recoveryCount = 0;
            lastRecoveryTime = 0;
            pendingSourceIndex = -1;
        }
    }

    public final void stopPlayback2() {
        if (audioManager != null) {
            // A failing audio service is logged, not thrown, so stopping continues.
            try {
                audioManager.abandonAudioFocus(audioFocusListener);
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Audio service unavailable while abandoning focus", e);
            }
        }
    }

    public final String[] resolveEpgUrls() {
        if (epgUrls != null && epgUrls.length > 0) {
            // A clone is returned so callers cannot change the configured array.
            return epgUrls.clone();
        }
        String customUrl = playlistRepository == null
                ? "" : playlistRepository.prefs.getString("embedded_epg_url", "");
        // An empty preference or a null repository falls back to the built-in default.
        if (customUrl.length() <= 0) {
            customUrl = "https://epg.example/releases/latest/epg.xml";
        }
        return new String[]{customUrl};
    }

    public final void saveFavorites() {
        JSONArray array = new JSONArray();
        // Keys are written in insertion order; apply() writes asynchronously.
        for (Object key : favoriteChannelKeys) {
            array.put((String) key);
        }
        getSharedPreferences("tv_player", MODE_PRIVATE)
                .edit()
                .putString("favorite_channel_keys_v1", array.toString())
                .apply();
    }

    public final int maxDimension(int current, String name) {
        // A zero id means no such platform dimension, and current is kept. The result never
        // shrinks: current 24 and a platform value of 63 give 63.
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id == 0) return current;
        try {
            return Math.max(current, getResources().getDimensionPixelSize(id));
        } catch (RuntimeException notFound) {
            return current;
        }
    }

    // A swipe preview is under way: a locked swipe with a start point (the state endSwipePreview
    // ends).
    public final boolean isPreviewing() {
        return gestureLocked && (swipeStartY != 0f || swipeStartX != 0f);
    }

    public final void endSwipePreview() {
        // No-op unless a swipe is locked; a start point of exactly (0,0) counts as unset.
        if (!gestureLocked || swipeStartY == 0f && swipeStartX == 0f) return;
        // The pending restore is dropped first so it cannot undo the state set below.
        channelCard.removeCallbacks(restoreRunnable);
        DirectVideoView target = previousVideoView;
        if (target != null) {
            target.animate().cancel();
            // The views are swapped only when offsetSession is negative.
            if (offsetSession < 0) {
                // The incoming view becomes the main one; the old main view is parked off-screen.
                DirectVideoView previous = videoView;
                videoView = target;
                swipeVideoView = previous;
                target.setFrameCovered(false);
            }
            swipeVideoView.animate().cancel();
            swipeVideoView.setFrameCovered(true);
            // Parked at least one pixel left of the screen, so it stays off-screen even before
            // rootView has a width.
            swipeVideoView.setTranslationX(-Math.max(1, rootView.getWidth()));
            swipeVideoView.setTranslationY(0f);
            previousVideoView = null;
        }
        edgeTouchActive = false;
        gestureLocked = false;
        swipeStartX = 0f;
        swipeStartY = 0f;
        offsetSession = -1;
        // The main video and web views go back to zero translation and full alpha, whatever
        // animation was running.
        DirectVideoView current = videoView;
        if (current != null) {
            current.animate().cancel();
            current.setTranslationX(0f);
            current.setTranslationY(0f);
            current.setAlpha(1f);
        }
        WebSourceView web = webSourceView;
        if (web != null) {
            web.animate().cancel();
            web.setTranslationX(0f);
            web.setTranslationY(0f);
            web.setAlpha(1f);
        }
    }

    public final void scrollToSelection() {
        int[] idx = findCurrentChannelIndexes();
        // Only when the info panel is visible, shows the current channel's group, and the channel
        // was found.
        if (listPanel.getVisibility() != View.VISIBLE
                || groupIndex != idx[0]
                || idx[1] < 0) return;
        String[] skinIds = UiSkinManager.uiIds;
        int itemHeight = measureListItemHeight(channelList);
        int step = itemHeight + channelList.getDividerHeight();
        // Centres the row, but never pushes it below its natural offset. Example: height 600, row
        // 56 plus divider 4 gives step 60 and target 270; row 2 gets min(270, 120) = 120.
        int target = Math.max(0, (channelList.getHeight() - step) / 2);
        target = Math.min(target, idx[1] * step);
        channelList.setSelectionFromTop(idx[1], target);
    }

    public final float scaledBaseSize() {
        // Example: density 2.0 and factor 14 give 28 px.
        return getResources().getDisplayMetrics().density * uiScaleFactor;
    }

    /**
     * Rebuilds both overlay containers for the current skin, keeping z-order, visibility,
     * selection and focus; a throwing skin falls back to the built-in layout.
     */
    public final void rebuildOverlayLayout() {
        saveChannelListPosition();
        saveEntryListPosition();

        listState.unbindList();
        groupSelection.unbindList();
        channelListTracker.unbindList();

        retryCount2++;
        lastRate = computeVideoScale();
        displayState.reset();

        clearPendingPreDraw();
        listPanel.removeCallbacks(autoHideRunnable);
        channelCard.removeCallbacks(hideOverlayTask);

        // Read before the views are swapped below.
        boolean wasInfoVisible = listPanel.getVisibility() == View.VISIBLE;
        int channelListScroll = channelList.getSelectedItemPosition();
        boolean leftListFocused = groupList.hasFocus();
        boolean categoryFocused = epgListActive || epgList.hasFocus();

        ViewSwapHelper helper = uiHost;
        if (helper == null) {
            helper = new ViewSwapHelper(listPanel, channelCard);
            uiHost = helper;
        }

        final View[] mergedChannel = {groupList, channelList, epgToggle, epgColumn};
        int topVisibility = helper.current.getVisibility();
        int bottomVisibility = helper.other.getVisibility();
        FrameLayout parent2 = ((FrameLayout) helper.current.getParent());
        int topIndex = parent2.indexOfChild(helper.current);
        int bottomIndex = parent2.indexOfChild(helper.other);

        // Views that an earlier skin adopted are put back in their own parents before the panels
        // are removed, so the new panel can claim them again.
        for (ViewStateSnapshot state : (ArrayList<ViewStateSnapshot>) helper.children) state.restore();
        helper.children.clear();
        parent2.removeView(helper.current);
        parent2.removeView(helper.other);

        SourceHolder activeSkin = UiSkinManager.currentUi;
        UiConfig overlay = UiSkinManager.currentBinding();
        helper.overlay = overlay;
        try {
            if (activeSkin != null) {
                // The four shared views and each EPG column child are snapshotted before the skin
                // panel adopts them; these snapshots restore them on the next rebuild or on
                // failure.
                for (int i = 0; i < mergedChannel.length; i++) {
                    helper.children.add(new ViewStateSnapshot(mergedChannel[i]));
                }

                if (mergedChannel[3] instanceof ViewGroup) {
                    ViewGroup epgGroup = (ViewGroup) mergedChannel[3];
                    for (int i = 0; i < epgGroup.getChildCount(); i++) {
                        helper.children.add(new ViewStateSnapshot(epgGroup.getChildAt(i)));
                    }
                }

                helper.current = overlay.createView(this, "panel", new Bundle(),
                        mergedChannel, null);
                helper.current.setId(R.id.channel_list_panel);
                helper.other = overlay.createView(this, "card", new Bundle(), null, null);
                helper.other.setId(R.id.channel_bar);
                // Gravity 51 is TOP|LEFT and 81 is BOTTOM|CENTER_HORIZONTAL.
                helper.current.setLayoutParams(new FrameLayout.LayoutParams(1, FrameLayout.LayoutParams.MATCH_PARENT, 51));
                helper.other.setLayoutParams(new FrameLayout.LayoutParams(1, 1, 81));
            } else {
                // With no active skin, a layout factory may still wrap the built-in containers;
                // with no factory they are used as they are.
                if (overlay == null) {
                    helper.current = helper.first;
                } else {
                    helper.current = overlay.createView(this, "panel", new Bundle(),
                            new View[]{helper.first}, null);
                }
                if (helper.overlay == null) {
                    helper.other = helper.second;
                } else {
                    helper.other = helper.overlay.createView(this, "card", new Bundle(),
                            new View[]{helper.second}, null);
                }

                helper.current.setLayoutParams((FrameLayout.LayoutParams) ViewSwapHelper.copyParams(helper.firstParams));
                helper.other.setLayoutParams((FrameLayout.LayoutParams) ViewSwapHelper.copyParams(helper.secondParams));
            }
        } catch (RuntimeException | LinkageError e) {
            // Skin failed: restore the captured views and fall back to the built-in layout.
            for (ViewStateSnapshot state : (ArrayList<ViewStateSnapshot>) helper.children) state.restore();
            helper.children.clear();
            UiSkinManager.fallbackToBuiltin(this, e);
            helper.overlay = null;
            helper.current = helper.first;
            helper.other = helper.second;
            helper.current.setLayoutParams((FrameLayout.LayoutParams) ViewSwapHelper.copyParams(helper.firstParams));
            helper.other.setLayoutParams((FrameLayout.LayoutParams) ViewSwapHelper.copyParams(helper.secondParams));
        }

        // Re-add at the saved z-order positions, lower index first, so the higher index still
        // lands where it was once the lower panel is back in place.
        if (topIndex > bottomIndex) {
            // The parent now has two fewer children, so each saved index is clamped to the child
            // count; addView throws for an index past the end.
            parent2.addView(helper.other, Math.min(bottomIndex, parent2.getChildCount()));
            parent2.addView(helper.current, Math.min(topIndex, parent2.getChildCount()));
        } else {
            parent2.addView(helper.current, Math.min(topIndex, parent2.getChildCount()));
            parent2.addView(helper.other, Math.min(bottomIndex, parent2.getChildCount()));
        }
        helper.current.setVisibility(topVisibility);
        helper.other.setVisibility(bottomVisibility);

        View[] current = {helper.current, helper.other};
        listPanel = current[0];
        channelCard = current[1];

        ViewSwapHelper h = uiHost;
        TextView originalClock = clockView;
        TextView originalTextView = bitrateView;
        // The first clock and bitrate views are kept only once and reused whenever there is no
        // skin or the skin fails.
        if (h.firstText == null) {
            h.firstText = originalClock;
            h.secondText = originalTextView;
        }
        TextView left = h.firstText;
        TextView right = h.secondText;
        if (UiSkinManager.currentUi != null) {
            try {
                Bundle clockBundle = new Bundle();
                clockBundle.putString("text", originalClock.getText().toString());
                left = (TextView) h.overlay.createView(this, "clock",
                        clockBundle, null, null);
                Bundle bitrateBundle = new Bundle();
                bitrateBundle.putString("text", originalTextView.getText().toString());
                right = (TextView) h.overlay.createView(this, "traffic",
                        bitrateBundle, null, null);
            } catch (RuntimeException | LinkageError e) {
                UiSkinManager.fallbackToBuiltin(this, e);
                left = h.firstText;
                right = h.secondText;
            }
        }
        ViewSwapHelper.replaceText(originalClock, left);
        ViewSwapHelper.replaceText(originalTextView, right);
        TextView[] swappedText = {left, right};
        clockView = swappedText[0];
        bitrateView = swappedText[1];

        refreshOverlays();
        setupListListeners();
        refreshLists();
        groupAdapter.notifyDataSetChanged();
        applyExtraGroupState();
        epgAdapter.notifyDataSetChanged();
        refreshSelection();
        layoutColumns();
        layoutChannelCard();
        syncInfoViewStyle();

        // Selection and focus come back only if the info panel was showing; focus goes to the left
        // list, else the EPG path, else the channel list, and auto-hide restarts.
        if (wasInfoVisible) {
            channelList.setSelection(Math.max(0, channelListScroll));
            if (leftListFocused) {
                groupList.requestFocus();
            } else if (categoryFocused && buffering) {
                focusEntryList();
            } else {
                channelList.requestFocus();
            }
            cancelAutoHide();
        }

        // The bar hides after 3 s unless pinned; the earlier removeCallbacks leaves only one
        // pending hide.
        if (channelCard.getVisibility() == View.VISIBLE && !overlayScheduled) {
            channelCard.postDelayed(hideOverlayTask, 3000);
        }
    }

    public final void saveLastChannel(ChannelGroup group, ChannelInfo2 ch) {
        // Nothing is saved while currentChannel or a cast host is set, or during temporary
        // playback.
        if (currentChannel != null || castHostUrl.length() > 0 || temporaryPlayback) {
            return;
        }
        // catalogSource is used when 0 or more, else the group type.
        int category = ch.catalogSource >= 0 ? ch.catalogSource : group.type;
        String favoriteKey = ch.favoriteKey;
        String groupTitle = group.name;
        // In group type 4 the key carries the group title before the 0x1F separator.
        if (group.type == 4 && favoriteKey != null) {
            int separator = favoriteKey.indexOf(31);
            if (separator > 0) {
                groupTitle = favoriteKey.substring(0, separator);
            }
        }
        try {
            JSONArray urls = new JSONArray();
            // Null and empty URLs are left out.
            for (String url : ch.urls) {
                if (url != null && url.length() > 0) {
                    urls.put(url);
                }
            }
            // Nullable strings are stored as "" so their keys stay present; org.json drops a key
            // put with null, so logoUrl can be absent.
            JSONObject snapshot = new JSONObject()
                    .put("groupTitle", groupTitle)
                    .put("catalogSource", category)
                    .put("number", ch.number)
                    .put("name", ch.name)
                    .put("streamId", ch.streamId == null ? "" : ch.streamId)
                    .put("urls", urls)
                    .put("yangshipinPid", ch.yangshipinPid == null ? "" : ch.yangshipinPid)
                    .put("yangshipinStreamId", ch.yangshipinStreamId == null ? "" : ch.yangshipinStreamId)
                    .put("yangshipinMaxDefinition", ch.yangshipinMaxDefinition == null ? "" : ch.yangshipinMaxDefinition)
                    .put("epgId", ch.epgId == null ? "" : ch.epgId)
                    .put("logoUrl", ch.logoUrl)
                    .put("subtitleUrls", ch.subtitleUrls())
                    .put("catchup", ch.catchup())
                    .put("radio", ch.radio)
                    .put("sourceIndex", sourceIndex);
            // The favorite key is stored only for type 4 groups and is "" otherwise.
            getSharedPreferences("tv_player", MODE_PRIVATE)
                    .edit()
                    .putString("last_channel_snapshot_v2", snapshot.toString())
                    .putString("last_channel_favorite_key",
                            group.type == 4 && favoriteKey != null ? favoriteKey : "")
                    .putInt("last_group_index_v2", channelGroupIndex)
                    .putInt("last_channel_index_v2", channelIndex)
                    .apply();
        } catch (JSONException e) {
            // On a JSON error nothing is written and the previous snapshot stays.
            Log.w("MainActivity", "Unable to save last channel snapshot", e);
        }
    }

    public final float computeVideoScale() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Display metrics are used until rootView has been laid out with a size.
        int w = rootView != null && rootView.getWidth() > 0
                ? rootView.getWidth() : dm.widthPixels;
        int h = rootView != null && rootView.getHeight() > 0
                ? rootView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        float auto = MediaUtils.computeScale(w, h, "auto", dm.density);
        float selected = MediaUtils.computeScale(w, h, uiScaleMode, dm.density);
        // Fit is relative to a 960x540 base with a 0.25 floor; the chosen mode applies as its
        // ratio to "auto". Example: 1920x1080 gives fit 2.0; a mode yielding 1.2 where auto yields
        // 1.0 gives 2.4.
        float fit = Math.max(0.25f, Math.min(w / 960f, h / 540f));
        return fit * selected / auto;
    }

    public final String resolveUrl(String failedUrl) {
        // Only a failure on the current source is rewritten; the web view's URL wins, then a
        // non-empty sniffMediaUrl, then sniffUserAgent.
        if (!isCurrentPage(failedUrl)) return failedUrl;
        if (webSourceView != null && webSourceView.hasCurrentUrl()) {
            return webSourceView.currentUrl();
        }
        if (sniffMediaUrl.length() > 0) return sniffMediaUrl;
        return sniffUserAgent;
    }

    public final void handleSessionMessage(JSONObject j) {
        PlaybackSession session = playbackSession;
        // Accepted from the active playback session while audio focus is held, or when it matches
        // the cast session and a cast host is set; && binds tighter than ||.
        boolean fromBuddy = sessionActive && session != null
                && !session.url.isEmpty() && session.url.equals(j.optString("sessionId"));
        if (rootView != null && (fromBuddy || j.optString("sessionId").equals(castSessionId)
                && castHostUrl.length() != 0)) {
            // The newest payload always replaces settingsJson, but a cursor update is posted only
            // when none is pending, so a burst of messages costs one post.
            synchronized (sessionLock) {
                settingsJson = j;
                if (renderScheduled) return;
                renderScheduled = true;
            }
            // postOnAnimation runs on the next frame; before API 16 a 16 ms delay stands in for
            // one 60 Hz frame.
            if (Build.VERSION.SDK_INT >= 16) {
                rootView.postOnAnimation(cursorUpdateTask);
            } else {
                rootView.postDelayed(cursorUpdateTask, 16L);
            }
        }
    }

    public final void cancelAutoHide() {
        // Restarts the 5 s auto-hide; removing first keeps one pending callback, and none is
        // posted while auto-hide is disabled.
        listPanel.removeCallbacks(autoHideRunnable);
        if (!channelMenuOpen) {
            listPanel.postDelayed(autoHideRunnable, 5000);
        }
    }

    public final void toggleFavorite(int channelIndexValue) {
        if (groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return;
        ChannelGroup activeGroup = ChannelGuide.groupList[groupIndex];
        // Empty groups, -1 and out-of-range indexes do nothing.
        if (activeGroup.channels.length == 0 || channelIndexValue == -1 || channelIndexValue >= activeGroup.channels.length) {
            return;
        }
        ChannelInfo2 target = activeGroup.channels[channelIndexValue];
        String key = buildChannelKey(activeGroup, target);
        String groupName = activeGroup.name;
        boolean added;
        if (favoriteChannelKeys.contains(key)) {
            favoriteChannelKeys.remove(key);
            added = false;
        } else {
            favoriteChannelKeys.add(key);
            added = true;
        }
        saveFavorites();
        restoreChannelSelection();
        // Refreshing favorites can rebuild groupList, so the group is found again by title; if it
        // is gone, channelGroupIndex is used.
        int restoredGroupIndex = findGroupByName(ChannelGuide.groupList, groupName);
        groupIndex = restoredGroupIndex >= 0 ? restoredGroupIndex : channelGroupIndex;
        groupAdapter.groups = ChannelGuide.groupList;
        groupAdapter.selected = groupIndex;
        groupAdapter.showGroups = true;
        groupAdapter.measuredTextSize = -1.0F;
        groupAdapter.notifyDataSetChanged();
        // Type 4 groups are reselected so their channel list is rebuilt; other groups are only
        // redrawn.
        if (ChannelGuide.groupList[groupIndex].type == 4) {
            selectGroup(groupIndex);
            setSubListVisible(true);
        } else {
            setSubListVisible(true);
            channelAdapter.notifyDataSetChanged();
        }
        showMessage(target.name, added ? "已添加到我的收藏" : "已取消收藏");
    }

    public final void applyTouchDelta(float dx, float dy) {
        if (rootView == null) return;
        // Deltas add up under catalogLock and are clamped on each add; only the first delta since
        // the last post schedules castUpdateTask.
        synchronized (catalogLock) {
            pendingScrollX = clampOffset(pendingScrollX + dx);
            pendingScrollY = clampOffset(pendingScrollY + dy);
            if (audioStarted) return;
            audioStarted = true;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            rootView.postOnAnimation(castUpdateTask);
        } else {
            rootView.postDelayed(castUpdateTask, 16L);
        }
    }

    public final boolean isCastActive() {
        return lastSoftwareDecode || isCastUrl(playingUrl);
    }

    public final void scheduleAutoSwitch(ChannelInfo2 channel, int param) {
        // Any earlier timeout is cancelled first so at most one switch timer is pending.
        cancelScheduledTask();
        int seconds = autoSwitchSourceSeconds;
        // No timer when auto-switch is off, the delay is not positive, param equals
        // webSession, the player state is not 3, or the channel has no second URL.
        if (!autoSwitchSource || seconds <= 0 || channelCard == null
                || webSession == param || getPlayerState() != 3
                || channel.urls.length <= 1) {
            return;
        }
        scheduledTask = new TimeoutRunnable(this, param, seconds, 0);
        // seconds * 1000L is computed as a long; an int product would overflow above 2,147,483
        // seconds.
        channelCard.postDelayed(scheduledTask, seconds * 1000L);
    }

    /**
     * onPause: once the window is off screen the player goes on without its video output (audio
     * keeps playing until syncForegroundPlayback suspends it); a window still visible, as in
     * split screen, keeps its picture.
     */
    public final void pausePlayer() {
        AbstractMediaPlayer player = mediaPlayer;
        if (player != null && !WindowVisibility.isVisible(this)) {
            player.setDisplay(null);
        }
    }

    /** onResume: gives the running player the video view's surface again. */
    public final void reattachPlayer() {
        AbstractMediaPlayer player = mediaPlayer;
        if (player != null && videoView != null && videoView.isSurfaceReady()) {
            SurfaceHolder holder = videoView.getVideoSurfaceHolder();
            if (holder != null) {
                player.setDisplay(holder);
            } else {
                player.setSurface(videoView.getVideoSurface());
            }
        }
    }

    public final void togglePlayback() {
        // A pending source switch is cancelled first so it cannot override this toggle.
        cancelPendingSwitch();
        ChannelInfo2 channel = getCurrentChannel();
        if (mediaPlayer != null && prepared) {
            // After a background pause the stream is rewound to 0 and its controls shown instead of
            // resumed.
            if (atLiveEdge) {
                seekTo(0L);
                showScreensaver();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (audioOnly && audioArtworkView != null) {
                    audioArtworkView.setPlaying(false);
                }
                showMessage(channel.name, "已暂停");
            } else {
                mediaPlayer.start();
                if (audioOnly && audioArtworkView != null) {
                    // Artwork shows as playing only when not in an error state.
                    audioArtworkView.setPlaying(!epgEnabled);
                }
                showMessage(channel.name, "直播播放中");
            }
        } else if (activeCatchup != null) {
            // Without a prepared player, activeCatchup replays through playCatchupOrLive;
            // otherwise source 0 is selected.
            retryCatchup(channelIndex);
        } else {
            selectSource(channelIndex, 0);
        }
    }

    public final void openCategoryList() {
        int group = groupIndex;
        if (group < 0 || group >= ChannelGuide.groupList.length) return;
        ChannelInfo2[] channels = ChannelGuide.groupList[groupIndex].channels;
        if (channels.length == 0) return;

        int[] indices = findCurrentChannelIndexes();
        int playingPosition = groupSelection.selectionOr(currentChannelIndex());
        // The playing channel is restored only when it belongs to this group and its index is
        // within the list. Otherwise the remembered selection, or the playing index, is used.
        boolean restorePlaying = groupIndex == indices[0] && indices[1] >= 0 && indices[1] < channels.length;
        int selectedPosition = restorePlaying ? indices[1] : playingPosition;
        // Clamped so that a stale selection from a longer list still points at a real row.
        selectedPosition = Math.max(0, Math.min(channels.length - 1, selectedPosition));

        subListVisible = false;
        epgListActive = false;
        ChannelListAdapter listAdapter = channelAdapter;
        // The adapter is notified only when the highlight actually changes, which avoids redundant
        // full list refreshes.
        if (listAdapter.favoriteFocus != -1) {
            listAdapter.favoriteFocus = -1;
            listAdapter.notifyDataSetChanged();
        }
        // requestFocusFromTouch leaves touch mode first, so the checked row shows as focused on
        // remote input.
        channelList.requestFocusFromTouch();
        channelList.requestFocus();
        channelList.setItemChecked(selectedPosition, true);
        channelAdapter.setSelectedPosition(selectedPosition);

        if (restorePlaying) {
            groupSelection.setSelectionAt(channelList, channels.length, selectedPosition, selectedPosition, measureListItemHeight(channelList));
        } else if (groupSelection.selectionOr(-1) >= 0) {
            if (groupSelection.attached && channels.length > 0) {
                groupSelection.applyScrollPosition(channels.length);
            }
        } else {
            groupSelection.setSelectionAt(channelList, channels.length, selectedPosition, channelList.getFirstVisiblePosition(), measureListItemHeight(channelList));
        }

        updateEpisodeList(selectedPosition);
        updateChannelHighlight();
        groupAdapter.refreshVisibleItems(groupList);
        channelAdapter.refreshVisibleItems(channelList);
    }

    public final boolean isCachedSource(String url) {
        // HLS URLs always count as cached. Otherwise the session's loaded map is checked under its
        // own lock.
        if (isHlsUrl(url)) return true;
        if (this.activeStatsPlayer != null) {
            HlsPlayer session = this.activeStatsPlayer;
            boolean loaded;
            synchronized (session.knownUrls) {
                loaded = session.knownUrls.containsKey(url);
            }
            if (loaded) return true;
        }
        return false;
    }

    /** A status line (TaskDispatcher 12) is dropped, as MessageTask drops a message, while finishing or without a card. */
    public final boolean isInfoSuppressed() {
        return isFinishing() || channelCard == null;
    }

    /** The channel card hides after 3 s unless pinned (overlayScheduled); one pending hide at most. */
    public final void scheduleInfoBarHide() {
        channelCard.removeCallbacks(hideOverlayTask);
        if (!overlayScheduled) {
            channelCard.postDelayed(hideOverlayTask, 3000L);
        }
    }

    public final void refreshInfoText() {
        // Only updates when no channel switch is pending, the session marker matches the current
        // session, and a stream key is set.
        if (!hasPendingChannel() && handledFailureSession == currentSession && castDeviceId.length() != 0) {
            ChannelInfo2 channel = getCurrentChannel();
            if (channel == null) return;
            String text = formatLineTitle(channel.name, getStatusText());
            // While playback is idle, a buffering message is left in place rather than
            // overwritten.
            if (isPlaybackNotReady() && infoText.getText().toString().startsWith("缓冲中")) return;
            if (text.equals(infoText.getText().toString())) return;

            setTextIfChanged(infoText, text);
            updateChannelCard(ChannelListView.displayName(channel.name));
            // The 3-second auto-hide restarts on every text change, but only while the overlay is
            // shown, playing and visible.
            channelCard.removeCallbacks(hideOverlayTask);
            if (!overlayScheduled && !isPlaybackNotReady() && channelCard.getVisibility() == View.VISIBLE) {
                channelCard.postDelayed(hideOverlayTask, 3000L);
            }
        }
    }

    /**
     * Seeks only when a positive duration is known, so live and unknown-length streams ignore seek
     * requests. Each call clears the prepare and release flags and bumps trackCheckGeneration before
     * anything reaches the player.
     */
    public final void seekTo(long requestedMs) {
        long duration = getDuration();
        if (duration <= 0L || mediaPlayer == null) return;

        // Read before clearing, because start() after seekTo is wanted only when a release was
        // pending at the moment of this seek.
        boolean keepPlaying = playPauseOnEnter;
        playPauseOnEnter = false;
        playbackStarted = false;

        // Clamped to one millisecond before the end, so a seek never lands exactly on the
        // duration. With duration 60000, a request of 75000 becomes 59999 and -500 becomes 0.
        long seekTarget = Math.max(0L, Math.min(duration - 1L, requestedMs));
        trackCheckGeneration++;

        // The progress state is reset for every request, including ones merged into an earlier
        // pending seek, so the shown target always follows the latest request.
        ProgressState progress = this.progressState2;
        long currentPosition = mediaPlayer.getCurrentPosition();
        long requestedAt = SystemClock.elapsedRealtime();
        progress.startPosition = currentPosition;
        progress.targetPosition = seekTarget;
        progress.requestedAt = requestedAt;
        progress.completedAt = -1L;
        progress.completed = false;
        progress.statusText = "";

        SeekState seek = this.seekState;
        long markedAt = SystemClock.elapsedRealtime();
        seek.target = seekTarget;
        seek.requestedAt = markedAt;
        // While an earlier seek is still pending, only the target is updated.
        if (seek.pending >= 0L) {
            seekTarget = -1L;
        } else {
            seek.pending = seekTarget;
        }

        // A negative target here means the request was merged into a seek that is still pending,
        // so the player is not called again.
        if (seekTarget >= 0L) {
            try {
                mediaPlayer.seekTo(seekTarget);
                if (keepPlaying) {
                    mediaPlayer.start();
                }
            } catch (RuntimeException error) {
                // Both fields go back to -1 so the next request reaches the player. If pending
                // stayed set, every later seek would only update the target.
                SeekState failedSeek = this.seekState;
                failedSeek.pending = -1L;
                failedSeek.target = -1L;
                this.progressState2.showFailure("进度跳转失败，请重试或切换线路");
                Log.w("MainActivity", "Seek request failed", error);
            }
        }
    }

    public final void layoutColumns() {
        // When a UI skin is active, the fixed skin margins replace the measured column layout
        // entirely. ui4 uses no margins; ui2 uses 24 and the others mostly 22, scaled.
        if (UiSkinManager.currentUi != null && uiHost != null) {
            float s = ViewSwapHelper.scaleFor(rootView);
            String uiId = UiSkinManager.currentUi.name;
            int gap = "ui4".equals(uiId) ? 0 : Math.round(("ui2".equals(uiId) ? 24 : 22) * s);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listPanel.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            int bottomGap = "ui2".equals(uiId) ? 24 : ("ui3".equals(uiId) ? 20 : ("ui4".equals(uiId) ? 0 : 22));
            lp.setMargins(gap, gap, 0, Math.round(bottomGap * s));
            listPanel.setLayoutParams(lp);
            listPanel.requestLayout();
            return;
        }

        int root = rootView.getWidth() > 0 ? rootView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        float density = getDensityScale();
        float padding = 24.0F * density;
        // Kept at 1px or more so that very narrow screens still produce a positive width.
        int maxControlsWidth = Math.max(1, root - Math.round(padding));

        // The clock slot collapses to zero width when the EPG is off. Its height is only ever
        // raised, never lowered.
        int spokenClockWidth = epgEnabled2 ? Math.max(1, (int) Math.ceil(density * 28.0F)) : 0;
        setFixedWidth(epgToggle, spokenClockWidth);
        ViewGroup.LayoutParams clockLp = epgToggle.getLayoutParams();
        if (clockLp.height < spokenClockWidth) {
            clockLp.height = spokenClockWidth;
            epgToggle.setLayoutParams(clockLp);
        }

        int idealLeftWidth;
        // Old platforms get a fixed estimate from font scale and density instead of measuring text
        // with a Paint.
        if (Build.VERSION.SDK_INT <= 15) {
            idealLeftWidth = (int) Math.ceil(101.0F * density + Math.max(getResources().getDisplayMetrics().scaledDensity,
                    getResources().getConfiguration().fontScale * density) * 14.0F * 5.0F);
        } else {
            Paint paint = textPaint(14.0F);
            float sampleWidth = paint.measureText("频道分组八字名称");
            float nameWidth = paint.measureText("频道分类名");
            int maxCount = 1;
            for (ChannelGroup group : ChannelGuide.groupList) {
                nameWidth = Math.max(nameWidth, paint.measureText(group.name));
                maxCount = Math.max(maxCount, group.channels.length);
            }
            Paint countPaint = textPaint(11.0F);
            int minBadgeWidth = Math.round(density * 28.0F);
            int countWidth = (int) Math.ceil(countPaint.measureText(String.valueOf(maxCount)));
            // The badge is at least 28dp wide, or 12dp plus the width of the largest channel count
            // when that is wider.
            int badgeWidth = Math.max(minBadgeWidth, Math.round(12.0F * density) + countWidth);
            int extraWidth = (int) Math.ceil(65.0F * density);
            int fitWidth = (int) Math.ceil(nameWidth) + badgeWidth + extraWidth;
            // The left column is at least 120dp. Names longer than the eight-character sample are
            // capped at the sample's width.
            idealLeftWidth = Math.max(Math.round(120.0F * density),
                    Math.min((int) Math.ceil(sampleWidth) + badgeWidth + extraWidth, fitWidth));
        }

        int sdk = Build.VERSION.SDK_INT;
        float statusWd = 0.0F;
        int idealChannelWidth;
        if (sdk <= 15) {
            idealChannelWidth = Math.round((uiScaleFactor * 14.0F * 7.0F + 111.0F) * density);
        } else {
            Paint paint = textPaint(14.0F);
            int minWidth = Math.round(density * 180.0F);
            float maxChars = KeyHasher.listWidthFactor;
            if (maxChars < 0.0F) {
                // The name length in characters is cached in a static field, with a negative value
                // meaning not yet computed. It is clamped to 0..7, so very long names do not widen
                // the column past seven characters.
                KeyHasher.listWidthFactor = Math.max(0.0F, Math.min(7.0F, computeMaxNameChars(ChannelGuide.groupList)));
                maxChars = KeyHasher.listWidthFactor;
            }
            int nameWidth = (int) Math.ceil(paint.getTextSize() * maxChars);
            // For example, with density 2, text size 28px and maxChars 7: 222 + 196 = 418px, which
            // is above the 360px minimum.
            idealChannelWidth = Math.max(minWidth, Math.round(density * 111.0F) + nameWidth);
        }

        View epgRoot = epgColumn;
        if (epgRoot != null && epgRoot.getVisibility() == View.VISIBLE) {
            int naturalW;
            if (sdk <= 15) {
                naturalW = Math.round(440.0F * density);
            } else {
                Paint paint = textPaint(13.0F);
                TextView epgTV = this.statusView;
                if (epgTV != null && epgTV.getText() != null) {
                    statusWd = paint.measureText(this.statusView.getText().toString());
                }
                Paint itemPaint = textPaint(14.0F);
                if (epgAdapter != null) {
                    for (int i = 0; i < epgAdapter.programs.size(); i++) {
                        TimeSpan entry = epgAdapter.getItem(i);
                        if (entry != null) {
                            String title = entry.id;
                            if (title != null) {
                                statusWd = Math.max(statusWd, itemPaint.measureText(title));
                            }
                        }
                    }
                }
                int textWidth = (int) Math.ceil(statusWd);
                int desiredWidth = Math.round(padding) + textWidth;
                // The EPG column is kept between 220dp and 440dp whatever the longest title
                // measures.
                naturalW = Math.max(Math.round(density * 220.0F), Math.min(Math.round(440.0F * density), desiredWidth));
            }
            int decoration = computePanelChromeWidth();
            int required = idealLeftWidth + idealChannelWidth + naturalW;
            // The total is capped at the screen-derived maximum. Available is kept at 3px or more
            // so that each of the three columns can get a positive width.
            int total = Math.min(maxControlsWidth, required + decoration);
            int available = Math.max(3, total - decoration);
            int minCat = Math.round(density * 180.0F);
            int minProg = Math.round(density * 220.0F);
            int[] widths;
            // Three cases. If the ideal widths fit, they are used as they are. If even the left
            // ideal width plus both minimums does not fit, space is split by ratio. Otherwise only
            // the surplus above the minimums is shared out.
            if (required <= available) {
                widths = new int[]{idealLeftWidth, idealChannelWidth, naturalW};
            } else {
                int minRequired = idealLeftWidth + minCat + minProg;
                if (minRequired >= available) {
                    widths = new int[3];
                    // Severe squeeze: the left column keeps its ideal width, up to available - 2,
                    // so the other two still get at least 1px each.
                    int left = Math.min(idealLeftWidth, Math.max(1, available - 2));
                    int remaining = available - left;
                    widths[0] = left;
                    // The rest is split by the ratio of the two minimums, 180:220 in dp. With
                    // remaining = 400, center = round(0.45 * 400) = 180 and the EPG column gets
                    // 220.
                    int center = Math.max(1, Math.round((float) minCat / (minCat + minProg) * remaining));
                    widths[1] = center;
                    widths[2] = Math.max(1, remaining - center);
                } else {
                    widths = new int[3];
                    // The left column gets no share of the surplus and stays at its ideal width.
                    // The surplus is split by how far each ideal width exceeds its minimum.
                    int extra = available - minRequired;
                    int leftExtra = Math.max(0, 0);
                    int centerExtra = Math.max(0, idealChannelWidth - minCat);
                    int totalExtra = Math.max(1, leftExtra + centerExtra + Math.max(0, naturalW - minProg));
                    int left = leftExtra * extra / totalExtra + idealLeftWidth;
                    // For example, extra = 100, centerExtra = 60 and EPG surplus = 40 give center
                    // = minCat + 60. The EPG column takes whatever is left, so the three widths
                    // always add up to available, and truncation goes to the EPG column.
                    int center = extra * centerExtra / totalExtra + minCat;
                    widths[0] = left;
                    widths[1] = center;
                    widths[2] = available - left - center;
                }
            }
            setFixedWidth(groupList, widths[0]);
            setFixedWidth(channelList, widths[1]);
            setFixedWidth(epgColumn, widths[2]);
            ViewGroup.LayoutParams lp = listPanel.getLayoutParams();
            // Layout params are set only when the width changes, because setLayoutParams requests
            // another layout pass.
            if (lp.width != total) {
                lp.width = total;
                listPanel.setLayoutParams(lp);
            }
        } else {
            int decoration = computePanelChromeWidth();
            int required = idealLeftWidth + idealChannelWidth;
            int total = Math.min(maxControlsWidth, required + decoration);
            int available = Math.max(2, total - decoration);
            int minCat = Math.round(density * 180.0F);
            int[] widths;
            if (required <= available) {
                widths = new int[]{idealLeftWidth, idealChannelWidth};
            } else {
                int minRequired = idealLeftWidth + minCat;
                // Two-column squeeze: the left column is held to available - 1 so the channel
                // column keeps at least 1px.
                if (minRequired >= available) {
                    widths = new int[2];
                    int left = Math.min(idealLeftWidth, Math.max(1, available - 1));
                    widths[0] = left;
                    widths[1] = Math.max(1, available - left);
                } else {
                    // The left column's share of the surplus is zero, so it stays at its ideal
                    // width and the channel column takes the rest.
                    widths = new int[2];
                    int leftExtra = Math.max(0, 0);
                    int left = (available - minRequired) * leftExtra
                            / Math.max(1, Math.max(0, idealChannelWidth - minCat) + leftExtra) + idealLeftWidth;
                    widths[0] = left;
                    widths[1] = available - left;
                }
            }
            setFixedWidth(groupList, widths[0]);
            setFixedWidth(channelList, widths[1]);
            ViewGroup.LayoutParams lp = listPanel.getLayoutParams();
            if (lp.width != total) {
                lp.width = total;
                listPanel.setLayoutParams(lp);
            }
        }
    }

    /**
     * The longest channel name in the groups, in full-width characters: a character below U+0100
     * (Latin letters and digits) counts as half of one, since it is about half as wide.
     */
    public static float computeMaxNameChars(ChannelGroup[] groups) {
        float max = 0.0F;
        if (groups == null) return max;
        for (ChannelGroup group : groups) {
            if (group == null || group.channels == null) continue;
            for (ChannelInfo2 channel : group.channels) {
                if (channel == null || channel.name == null) continue;
                float chars = 0.0F;
                for (int i = 0; i < channel.name.length(); i++) {
                    chars += channel.name.charAt(i) < 0x100 ? 0.5F : 1.0F;
                }
                max = Math.max(max, chars);
            }
        }
        return max;
    }

    public final void clearChannelInput() {
        if (channelCard != null) channelCard.removeCallbacks(numberInputTimeout);
        channelNumberInput = "";
        if (numericChannelOverlay != null) numericChannelOverlay.setVisibility(View.GONE);
    }

    public final void scheduleHideOverlay() {
        if (rootView == null || !epgEnabled2) return;
        // lastFrameTime2 is only set when it is zero. Repeated calls restart the 1.5s timer but
        // keep the first timestamp.
        if (lastFrameTime2 == 0L) lastFrameTime2 = SystemClock.uptimeMillis();
        rootView.removeCallbacks(overlayTimeoutTask);
        lastClockUpdate = 0L;
        rootView.postDelayed(overlayTimeoutTask, 1500L);
    }

    /**
     * A zero result makes seekTo ignore requests, and that is how live or unready streams are
     * treated as unseekable.
     */
    public final long getDuration() {
        if (!prepared || mediaPlayer == null) return 0L;
        if (webSourceView != null && webSourceView.isLiveSource()) return 0L;
        if (activeStatsPlayer != null && isCachedSource(playingUrl)
                && !activeStatsPlayer.seekable) return 0L;
        return Math.max(0L, mediaPlayer.getDuration());
    }

    public final void updateProgramTitle() {
        int position = channelListTracker.selectionOr(epgList.getSelectedItemPosition());
        // When neither the tracker nor the list has a selection, this falls back to the checked
        // row.
        if (position < 0) position = epgList.getCheckedItemPosition();
        TimeSpan entry = epgAdapter.getItem(position);
        if (entry == null || groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return;
        ChannelInfo2[] channels = ChannelGuide.groupList[groupIndex].channels;
        int playing = currentChannelIndex();
        if (playing >= 0 && playing < channels.length) {
            statusView.setText(channels[playing].name + " \u00b7 " + dateFormat.format(new Date(entry.startMs)));
        }
    }

    public final void resetPendingSelection() {
        currentSource = null;
        currentUrl = null;
        lastSoftwareDecode = false;
        // -1 marks that no surface generation is bound to the pending selection.
        selectedTrack = -1;
    }

    public final void refreshEpg() {
        if (cacheStore == null || !epgEnabled2) return;
        EpgManager store = this.cacheStore;
        String[] names = resolveEpgUrls();
        RemoteControlApi callback = new RemoteControlApi(this);
        ArrayList list = EpgManager.normalizeNames(names);
        String key = EpgManager.joinKey(list);
        // Breaking out skips starting a new thread, but the loading check below still runs.
        refresh: {
            int generation;
            synchronized (store) {
                // The day uses wall-clock time, while the retry window uses elapsed realtime, so
                // changing the system clock does not shorten or extend the 5-minute window.
                long day = TimeUtil.startOfDay(System.currentTimeMillis());
                long now = SystemClock.elapsedRealtime();
                // Skip when the same request for today is running, succeeded, or failed only recently.
                if (key.equals(store.requestKey) && store.requestDay == day && (store.loading || store.lastError.length() == 0
                        || !((HashMap) store.store.schedules).isEmpty() || now - store.requestedAt < 300000L)) {
                    break refresh;
                }
                // These fields are set under the store lock before the thread starts, so a
                // concurrent call already sees loading = true. The task receives the new
                // generation number.
                store.requestKey = key;
                store.requestDay = day;
                store.requestedAt = now;
                generation = ++store.generation;
                store.loading = true;
                store.lastError = "";
            }
            new Thread(new EpgTask(store, list, generation, callback, 0), "epg-refresh").start();
        }
        // While loading, the overlay timeout is cancelled and lastFrameTime2 is zeroed, so the
        // next scheduleHideOverlay restarts its timing.
        if (this.cacheStore.loading) {
            rootView.removeCallbacks(overlayTimeoutTask);
            lastFrameTime2 = 0L;
        }
    }

    public final void selectDefaults() {
        int groupIndex = findGroupByName(ChannelGuide.groupList, "央视频道");
        // If the named group is missing or empty, the first non-empty group is used. The first
        // channel matching either identifier wins, and channel 0 is the default.
        this.channelGroupIndex = (groupIndex < 0 || ChannelGuide.groupList[groupIndex].channels.length == 0)
                ? ChannelGuide.firstNonEmptyGroup() : groupIndex;
        ChannelInfo2[] channels = getCurrentGroup().channels;
        channelIndex = 0;
        for (int i = 0; i < channels.length; i++) {
            ChannelInfo2 channel = channels[i];
            if ("600001859".equals(channel.yangshipinPid) || "1".equals(channel.number)) {
                channelIndex = i;
                break;
            }
        }
        sourceIndex = 0;
    }

    public final void updateChannelHighlight() {
        if (channelAdapter == null || groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return;
        if (UiSkinManager.currentUi != null) {
            channelList.setSelector(new ColorDrawable(0));
        } else {
            channelList.setSelector(new ColorDrawable(0));
        }
        channelList.invalidate();
        ChannelGroup group = ChannelGuide.groupList[groupIndex];
        int playing = currentChannelIndex();
        ChannelInfo2[] channels = group.channels;
        if (channels.length == 0 || playing == -1 || playing >= channels.length) {
            subListVisible = false;
            ChannelListAdapter listAdapter = channelAdapter;
            if (listAdapter.favoriteFocus != -1) {
                listAdapter.favoriteFocus = -1;
                listAdapter.notifyDataSetChanged();
            }
            return;
        }
        favoriteButton.setText(isFavoriteChannel(playing) ? "★ 已收藏" : "☆ 收藏");
        favoriteButton.setSelected(false);
        ChannelListAdapter listAdapter = channelAdapter;
        // A row is highlighted only while subListVisible is set. Otherwise any highlight is cleared.
        int highlighted = subListVisible ? playing : -1;
        if (listAdapter.favoriteFocus != highlighted) {
            listAdapter.favoriteFocus = highlighted;
            listAdapter.notifyDataSetChanged();
        }
    }

    public final void hideMouseCursor() {
        // View updates must run on the main thread, so calls from other threads re-post themselves
        // there. The flag is therefore only checked and cleared on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new ActivityActionTask(this, 7));
            return;
        }
        if (!flyMouseForced) return;
        flyMouseForced = false;
        pendingSince = -1L;
        currentTitle2 = "";
        if (cursorView != null) {
            cursorView.moveTo(0f, 0f, 1f, false);
            cursorView.setCastVisualScale(1f);
            // The cursor stays visible when fly-mouse mode is on and is only reset to the origin
            // at scale 1.
            if (!flyMouseEnabled) cursorView.setVisibility(View.GONE);
        }
    }

    public final boolean isTvDevice() {
        if (isTelevision()) {
            return true;
        }
        // Lowercased with Locale.US so that the match does not depend on the device language's
        // case rules.
        return (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT).toLowerCase(Locale.US).contains("tv");
    }

    public final void refreshSelection() {
        refreshLists();
        int selected = channelList == null ? channelIndex : groupSelection.selectionOr(currentChannelIndex());
        // -1 means there is no usable selection. It falls back to the stored channel in its own
        // group, otherwise the first row.
        if (selected == -1) {
            selected = groupIndex == channelGroupIndex ? channelIndex : 0;
        }
        updateEpisodeList(selected);
        if (listPanel.getVisibility() == View.VISIBLE) {
            channelAdapter.notifyDataSetChanged();
        }
        updateChannelCard(channelName.getText().toString());
        refreshInfoText();
    }

    public final void selectSubtitle(IjkMediaPlayer player, int trackId) throws IOException {
        // Subtitle track ids are offset by 1000000, so id 1000002 selects list entry 2. Ids
        // outside the list throw instead of being clamped.
        int trackIndex = trackId - 1000000;
        TrackGroups settings = this.subtitleTracks;
        if (settings == null || trackIndex < 0 || trackIndex >= ((ArrayList) settings.subtitles).size()) {
            throw new IOException("所选字幕不存在");
        }
        // Choosing the already active id returns early, without stopping the resolver or reloading
        // subtitles.
        if (this.selectedSubtitleIndex == trackId) return;
        stopResolver();
        deselectTrack(player, 4);
        deselectTrack(player, 3);
        this.selectedSubtitleIndex = trackId;
        subtitleLoader = new SubtitleLoader(((SubtitleTrack) ((ArrayList) this.subtitleTracks.subtitles).get(trackIndex)).url,
                requestHeaders, new ActivityBinding(this, player));
    }

    public final void adjustBrightness(float deltaY) {
        int length = rootView.getHeight();
        // A drag over 70% of the view height spans 100 points, and dragging up raises the value.
        // With height 1000, deltaY -350 adds 50. The result is clamped to 1..100, and Math.max(1f,
        // ...) avoids dividing by zero before layout.
        int brightnessAdj = Math.max(1, Math.min(100, brightnessStart + Math.round(-deltaY / Math.max(1f, length * 0.7f) * 100f)));
        if (brightnessAdj == offsetSession) return;
        offsetSession = brightnessAdj;
        BrightnessHelper.apply(this, brightnessAdj);
        // One Toast is reused, so rapid changes replace its text instead of queueing new toasts.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText("亮度 " + brightnessAdj + "%");
        toast.show();
    }

    public final void clearPlaylist() {
        pendingSniff = null;
        sniffMediaUrl = "";
        // The hint queue and the caches are cleared together under the channelCache lock, so readers
        // holding that lock never see them half cleared.
        synchronized (channelCache) {
            hintQueue.clear();
            epgCache.clear();
            channelCache.clear();
            currentPageKey = "";
            sniffedMediaJson = null;
        }
    }

    public final boolean isScreenshotAvailable() {
        // Below API 24, the resolver's output surface must also be ready. On newer versions only
        // the player and view checks apply.
        if (Build.VERSION.SDK_INT < 24) {
            if (this.activeStatsPlayer == null) return false;
            HlsPlayer session = this.activeStatsPlayer;
            if ((session.outputReady ? session.outputSurface : null) == null) return false;
        }
        if (mediaPlayer != null && videoRendered && firstFrameRendered && !audioOnly) {
            DirectVideoView view = videoView;
            if (view != null && view.hasSurface() && videoWidth > 0 && videoHeight > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the favorites group from favoriteChannelKeys, then tries to keep the same channel
     * selected. The group name, type and key are captured first because groupList is replaced
     * below and the old indices may point elsewhere.
     */
    public final void restoreChannelSelection() {
        ChannelGroup[] old = ChannelGuide.groupList;
        String activeSourceName = null;
        String activeSourceUrl = null;
        int activeKeyLine = -1;
        // An out-of-range group index, including -1, leaves activeSourceUrl null, so the method
        // falls through to the default selection.
        if (channelGroupIndex >= 0 && channelGroupIndex < old.length) {
            ChannelGroup og = old[channelGroupIndex];
            activeSourceName = og.name;
            activeKeyLine = og.type;
            if (og.channels.length > 0) {
                int i = ChannelGuide.wrapChannelIndex(
                        og.channels, channelIndex);
                activeSourceUrl = buildChannelKey(
                        og, og.channels[i]);
            }
        }

        // Favorites follow the insertion order of the LinkedHashSet. A key that matches no channel
        // is dropped, and only the first matching channel is used for each key.
        java.util.ArrayList<ChannelInfo2> favs = new java.util.ArrayList<ChannelInfo2>();
        for (String key : (LinkedHashSet<String>) favoriteChannelKeys) {
            boolean found = false;
            for (ChannelGroup g : old) {
                // Type-4 groups are never searched, so a favorite is always copied from a group of
                // another type.
                if (g.type == 4) {
                    continue;
                }
                for (ChannelInfo2 ch : g.channels) {
                    if (key.equals(buildChannelKey(g, ch))) {

                        // A negative channel type means the channel takes its group's type; the
                        // copy carries that resolved type and the key.
                        int line = ch.catalogSource < 0
                                ? g.type
                                : ch.catalogSource;
                        favs.add(ch.copyWith(line, key));
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        ChannelInfo2[] favArr = favs.toArray(new ChannelInfo2[favs.size()]);
        // Both static fields are replaced inside one lock on ChannelList.class, so code that locks
        // on the same class never sees new favorites with an old group list.
        synchronized (ChannelGuide.class) {
            ChannelGuide.favoriteChannels = ChannelGuide.compactChannels(favArr);
            ChannelGuide.groupList = ChannelGuide.buildGroups();
        }

        ChannelGroup[] rebuilt = ChannelGuide.groupList;
        // The first attempt matches the same group name and the same key; a renamed or vanished
        // group falls through.
        if (activeSourceUrl != null) {
            int g = findGroupByName(rebuilt, activeSourceName);
            if (g >= 0) {
                int ch = findChannelByKey(rebuilt[g], activeSourceUrl);
                if (ch >= 0) {
                    channelGroupIndex = g;
                    channelIndex = ch;
                    return;
                }
            }
            if (activeKeyLine == 4) {
                // The active channel came from the favorites group: find it in any rebuilt group
                for (int gi = 0; gi < rebuilt.length; gi++) {
                    ChannelGroup group = rebuilt[gi];
                    for (int ci = 0; ci < group.channels.length; ci++) {
                        if (activeSourceUrl.equals(buildChannelKey(group, group.channels[ci]))) {
                            channelGroupIndex = gi;
                            channelIndex = ci;
                            return;
                        }
                    }
                }
            }
        }

        // Fallback when nothing matched or nothing was selected: the first non-empty group and its
        // default channel.
        channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
        channelIndex = ChannelGuide.defaultChannelIndex(
                getCurrentGroup());
    }

    /**
     * Runs after the group list was replaced (start, storage grant, catalog refresh): the
     * favorites group is rebuilt from the saved keys against the new groups, and the lists are
     * pointed at the new array.
     */
    public final void updateChannelPanel() {
        restoreChannelSelection();
        groupAdapter.groups = ChannelGuide.groupList;
        groupAdapter.measuredTextSize = -1.0F;
        groupAdapter.notifyDataSetChanged();
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Index encodes the source: 1500000 up to 1999999 is an entry in subtitleTracks.extraTracks,
     * any other value from 1000000 is an entry in subtitles, a negative subtitle index turns
     * subtitles off, and anything else is a player track index. For example, 1500002 is embedded
     * entry 2 and 1000003 is external entry 3. Every failure, including the IOException messages,
     * leaves as an unchecked throw.
     */
    public final void selectTrackByIndex(IjkMediaPlayer m,
                                         int index,
                                         boolean audio) {
        try {
            // Indices from 1500000 address embedded subtitle entries, from 1000000 external ones
            if (!audio && index >= 1500000 && index < 2000000) {
                int ei = index - 1500000;
                if (subtitleTracks != null && ei >= 0 && ei <
                        ((ArrayList) subtitleTracks.extraTracks).size()) {
                    // Reselecting the current embedded entry skips the player change, and its
                    // preference is saved either way.
                    if (selectedSubtitleIndex != index) {
                        TrackEntry entry = (TrackEntry) ((ArrayList) subtitleTracks.extraTracks).get(ei);
                        stopResolver();
                        selectedSubtitleIndex = index;
                        IjkTrackInfo[] ti = m.getTrackInfo();
                        if (ti != null) {
                            for (int i = 0; i < ti.length; i++) {
                                IjkTrackInfo t = ti[i];
                                if (t == null || t.getTrackType() != 4 &&
                                        t.getTrackType() != 3) {
                                    continue;
                                }
                                String lg = languageLabel(t.getLanguage());
                                // An entry with an empty language takes the first subtitle-type
                                // track (type 3 or 4).
                                if (entry.language.length() == 0 ||
                                        entry.language.equalsIgnoreCase(
                                                lg)) {
                                    m.selectTrack(i);
                                    break;
                                }
                            }
                        }
                        // Text from the previous subtitle is cleared so it doesn't stay on screen
                        // after the switch.
                        clearSubtitleText();
                    }
                    TrackEntry s = (TrackEntry) ((ArrayList) subtitleTracks.extraTracks).get(ei);
                    saveTrackPreference(KeyHasher.subtitleKey(
                            s.language, s.info), false);
                    return;
                }
                throw new IOException("所选内嵌字幕不存在");
            }
            // Index minus 1000000 must be a valid subtitles entry, because the preference is
            // read from that list after selectSubtitle.
            if (!audio && index >= 1000000) {
                selectSubtitle(m, index);
                SubtitleTrack sc = (SubtitleTrack) ((ArrayList) subtitleTracks.subtitles).get(
                        index - 1000000);
                saveTrackPreference(KeyHasher.subtitleKey(
                        sc.language, sc.format), false);
                return;
            }
            IjkTrackInfo[] tracks = m.getTrackInfo();
            // Only subtitles treat a negative index as "off"; a negative audio index goes on to
            // the range check and throws.
            if (!audio && index < 0) {
                setSubtitleEnabled(false);
                return;
            }
            if (tracks == null || index < 0 || index >= tracks.length ||
                    tracks[index] == null) {
                throw new IOException(audio ? "所选音轨不存在" : "所选字幕不存在");
            }
            int type = tracks[index].getTrackType();
            if (audio && type != 2 || !audio && type != 4 && type != 3) {
                throw new IOException(audio ? "所选轨道不是音轨" : "所选轨道不是字幕");
            }
            // Picking the track that is already selected skips selectTrack and the position
            // restore, but still saves the preference.
            if (m.getSelectedTrack(type) == index) {
                if (!audio) {
                    stopResolver();
                }
                String lang = audio ? KeyHasher.audioKey(tracks[index].getLanguage(),
                        tracks[index].getInfoInline()) :
                        KeyHasher.subtitleKey(
                                tracks[index].getLanguage(),
                                tracks[index].getInfoInline());
                saveTrackPreference(lang, audio);
                return;
            }

            // Position and play state are read before selectTrack so applyPlaybackState can
            // restore them afterwards; -1 stands for "no position" when the player reports no
            // positive duration.
            long position =
                    m.getDuration() > 0 ? m.getCurrentPosition() : -1L;
            boolean play = m.isPlaying();
            m.selectTrack(index);
            // The switch is confirmed by reading the selection back; if the player kept the old
            // track, this throws and the state below is left untouched.
            boolean ok = m.getSelectedTrack(type) == index;
            if (!ok) {
                throw new IOException(audio ? "设备暂不支持此音轨，已保留原音轨" : "设备暂不支持此字幕，已保留原字幕");
            }
            standbyPlayer = null;
            cachedStreamInfo2 = null;
            if (!audio) {
                stopResolver();
            }
            applySeekState(m, position, play);
            scheduleTrackCheck(m, play);
            String lang = audio ? KeyHasher.audioKey(tracks[index].getLanguage(),
                    tracks[index].getInfoInline()) :
                    KeyHasher.subtitleKey(tracks[index].getLanguage(),
                            tracks[index].getInfoInline());
            saveTrackPreference(lang, audio);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Posted to the UI thread, so this may be called from any thread.
     */
    public final void showStatusLine(String text) {
        runOnUiThread(new TaskDispatcher(this, text, 12));
    }

    /** Stops the external subtitle loader; its release clears the line it shows. */
    public final void stopResolver() {
        SubtitleLoader loader = subtitleLoader;
        subtitleLoader = null;
        if (loader != null) {
            loader.release();
        }
    }

    // Hides the position/duration label (as stopPlayback does).
    public final void hideDetails() {
        if (detailText != null) {
            detailText.setVisibility(View.GONE);
        }
    }

    public final void clearSubtitleText() {
        if (subtitleText != null) {
            subtitleText.setText("");
            subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * True for the covered index. It is also true during a locked gesture that has a nonzero start
     * point, when no source is active (negative index) or the active one is i.
     */
    public final boolean isSourceActive(int i) {
        if (surfaceSession == i) {
            return true;
        }

        if (gestureLocked && (swipeStartY != 0 || swipeStartX != 0) &&
                (offsetSession < 0 || offsetSession == i)) {
            return true;
        }
        return false;
    }

    /**
     * Without a LAN address the label shows a notice and the QR code is cleared.
     */
    public final void updateLocalIpLabel() {
        if (managementServer == null) {
            return;
        }
        String url = managementServer.getLocalAddress();
        if (url == null) {
            infoView2.setText("未检测到局域网 IPv4 地址");
            qrCodeView.setText(null);
            return;
        }
        infoView2.setText(url);
        qrCodeView.setText(url);
    }

    /**
     * Text is only set when it differs. The first change under a skin posts one
     * ActivityActionTask; dolbyVisionPassthrough is never reset here, so later changes post
     * nothing.
     */
    public final void setTextIfChanged(TextView view,
                                       String text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
            if (uiHost != null &&
                    UiSkinManager.currentUi != null &&
                    !dolbyVisionPassthrough) {
                dolbyVisionPassthrough = true;
                rootView.post(new ActivityActionTask(this, 8));
            }
        }
    }

    /**
     * Non-positive SAR parts become 1, so an unknown 0/0 ratio is treated as 1/1 square pixels.
     * Negative sizes are clamped to 0 before they reach the view.
     */
    public final void applyVideoSize(IMediaPlayer m) {
        videoWidth = m.getVideoWidth();
        videoHeight = m.getVideoHeight();
        this.sarNum = m.getVideoSarNum();
        this.sarDen = m.getVideoSarDen();
        if (this.sarNum <= 0) {
            this.sarNum = 1;
        }
        if (this.sarDen <= 0) {
            this.sarDen = 1;
        }

        videoView.setViewportBufferMode(
                backgroundMode && m instanceof IjkMediaPlayer &&
                        ((IjkMediaPlayer) m).getVideoDecoder() == 1);
        DirectVideoView view = videoView;
        int width = Math.max(0, videoWidth);
        int height = Math.max(0, videoHeight);
        int sarNum = this.sarNum > 0 ? this.sarNum : 1;
        int sarDen = this.sarDen > 0 ? this.sarDen : 1;
        // The view transform and layout are only redone when size, SAR or scale mode changed; a
        // scale mode change alone also counts.
        if (view.videoWidth != width || view.videoHeight != height || view.sarNum != sarNum
                || view.sarDen != sarDen || view.appliedScaleMode != view.scaleMode) {
            view.videoWidth = width;
            view.videoHeight = height;
            view.sarNum = sarNum;
            view.sarDen = sarDen;
            view.appliedScaleMode = view.scaleMode;
            view.updateTransform();
            view.requestLayout();
        }
        updatePlaybackInfo();
        Log.i("MainActivity",
                "Video source=" + videoWidth + "x" + videoHeight +
                        " sar=" + this.sarNum + "/" + this.sarDen);
    }

    /**
     * Clears the back-press counters. If the prompt is showing, it is hidden, its pending hide is
     * cancelled and its default texts are restored.
     */
    public final void resetState() {
        backPressCount = 0;
        lastBackTime = 0;
        lastWebBackTime = 0;
        if (closeWebPrompt && backNavigationPrompt != null) {
            backNavigationPrompt.removeCallbacks(hideMenuRunnable);
            backNavigationPrompt.setVisibility(View.GONE);
            closeWebPrompt = false;
            if (backPromptText != null) {
                backPromptText.setText(app.tv.R.string.back_navigation_prompt);
            }
            if (backPromptOk != null) {
                backPromptOk.setText(app.tv.R.string.confirm);
            }
        }
    }

    /**
     * Lays out the "position/duration" label to the left of the clock. Any RuntimeException from
     * the player yields duration 0, which makes the label empty and GONE. While paused by
     * background, the full duration is shown as the position.
     */
    public final void updateSeekLabel() {
        if (detailText == null || clockView == null) {
            return;
        }
        long remainingMs;
        long durationMs;
        try {
            boolean hasVideoTimeline =
                    showPlaybackPosition && !gestureActive && !inBackground;
            durationMs =
                    hasVideoTimeline ? getDuration() : 0;
            remainingMs = durationMs <= 0 || mediaPlayer == null
                    ? 0
                    : atLiveEdge
                            ? durationMs
                            : seekState.displayPosition(
                                    mediaPlayer.getCurrentPosition(),
                                    SystemClock.elapsedRealtime());
        } catch (RuntimeException ignored) {
            durationMs = 0;
            remainingMs = 0;
        }
        // Before the first layout the root width is 0, so the display width stands in.
        int viewportWidth = rootView.getWidth() > 0
                ? rootView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;

        FrameLayout.LayoutParams clocksLp =
                (FrameLayout.LayoutParams) clockView.getLayoutParams();
        boolean skinned = UiSkinManager.currentUi != null;

        int horizontalMargin = skinned
                ? Math.round(computeVideoScale() * 12)
                : com.tencent.bugly.crashreport.AppHelpers.scaledSize(viewportWidth, 0.01F, 6);
        TextView detailTextView = detailText;
        TextView clockViewText = clockView;
        // Position is clamped into [0, durationMs], so a 5000 ms position on a 4000 ms stream
        // prints as 4000/4000.
        String timelineText = durationMs <= 0
                ? ""
                : MediaUtils.formatDuration(
                Math.max(0, Math.min(remainingMs, durationMs))) + "/"
                + MediaUtils.formatDuration(durationMs);

        boolean limitCombinedWidth = showDate;
        boolean clockOnRight = "right".equals(clockLocation);
        int detailTopMargin = clocksLp.topMargin;
        // Gap is 45% of the clock text size, at least 6 px; 24 px text gives round(10.8) = 11.
        int detailGap = Math.max(6,
                Math.round(
                        clockViewText.getTextSize() * 0.45f));
        boolean detailEmpty = timelineText.isEmpty();

        if (!TextUtils.equals(detailTextView.getText(), timelineText)) {
            detailTextView.setText(timelineText);
        }
        if (detailTextView.getVisibility() != (detailEmpty ? View.GONE : View.VISIBLE)) {
            detailTextView.setVisibility(
                    detailEmpty ? View.GONE : View.VISIBLE);
        }

        // Budget is the width between both margins, at least 1: 1920 px with a 24 px margin gives
        // 1872.
        int titleBudget = Math.max(1,
                viewportWidth - horizontalMargin * 2);
        int timelineBudget = detailEmpty
                ? titleBudget
                : limitCombinedWidth
                        ? Math.max(1,
                                titleBudget - detailGap - 1)
                        : titleBudget;
        int timelineDesiredTextWidth = (int) Math.ceil(
                detailTextView.getPaint().measureText(timelineText));
        int timelineWidth = Math.min(timelineBudget,
                timelineDesiredTextWidth + detailTextView.getPaddingLeft() +
                        detailTextView.getPaddingRight());
        UrlResolver.setMaxWidth(detailTextView,
                timelineWidth);
        detailTextView.setEllipsize(TextUtils.TruncateAt.END);
        int clockOffset = horizontalMargin;
        // Only when showDate is set do the two labels share one line. The timeline keeps its
        // width, and the clock gets the rest: 1872 - 300 - 11 = 1561. The clock is ellipsized at
        // the start so its tail stays visible.
        if (!detailEmpty && limitCombinedWidth) {
            int clockBudget = Math.max(1, titleBudget -
                    timelineWidth - detailGap);
            String title = clockViewText.getText().toString();
            int desiredTextWidth = (int) Math.ceil(
                    clockViewText.getPaint().measureText(title));
            int clockWidth = Math.min(clockBudget,
                    desiredTextWidth + clockViewText.getPaddingLeft() +
                            clockViewText.getPaddingRight());
            UrlResolver.setMaxWidth(clockViewText,
                    clockWidth);
            clockViewText.setEllipsize(TextUtils.TruncateAt.START);
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) clockView.getLayoutParams();
            if (lp.width != FrameLayout.LayoutParams.WRAP_CONTENT) {
                lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                clockView.setLayoutParams(lp);
            }

            // With the clock on the right, the timeline's right margin moves past the clock and
            // the gap.
            if (clockOnRight) {
                clockOffset = horizontalMargin + clockWidth + detailGap;
            }
        } else {
            UrlResolver.setMaxWidth(clockView, Integer.MAX_VALUE);
        }

        FrameLayout.LayoutParams detailLp =
                (FrameLayout.LayoutParams) detailTextView.getLayoutParams();
        FrameLayout.LayoutParams clockLp =
                (FrameLayout.LayoutParams) clockView.getLayoutParams();
        // Layout params are written only when they differ, so repeated calls don't trigger a
        // relayout each time.
        if (detailLp.gravity != (Gravity.TOP | Gravity.RIGHT) ||
                detailLp.rightMargin != clockOffset ||
                detailLp.topMargin !=
                detailTopMargin ||
                detailLp.height != clockLp.height) {
            detailLp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            detailLp.height = clockLp.height;
            detailLp.gravity = Gravity.TOP | Gravity.RIGHT;
            detailLp.leftMargin = 0;
            detailLp.rightMargin = clockOffset;
            detailLp.topMargin = detailTopMargin;
            detailTextView.setLayoutParams(detailLp);
        }
    }

    /**
     * Hiding the column also unpins it, and it is shown only while epgEnabled2 is set.
     */
    public final void setEpgVisible(boolean visible) {
        if (!visible) {
            saveEntryListPosition();
        }
        boolean shown = visible && epgEnabled2;
        if (!shown) {
            epgListActive = false;
        }
        int visibility = shown ? View.VISIBLE : View.GONE;
        boolean changed = epgColumn.getVisibility() != visibility;
        epgColumn.setVisibility(visibility);
        if (bufferView != null) {
            bufferView.setVisibility(visibility);
        }
        // If focus was inside the column being hidden, it moves to channelList so it doesn't stay
        // on a hidden view.
        if (!shown && (epgList.hasFocus() || epgToggle.hasFocus() || statusView.hasFocus())) {
            setSubListVisible(false);
            channelList.requestFocus();
        }
        // Columns are relaid only when visibility really changed and the overlay is on screen.
        if (changed && listPanel != null && listPanel.getVisibility() == View.VISIBLE) {
            layoutColumns();
        }
    }

    /**
     * The panel is always hidden and its list trackers, timers and menu flags are reset first;
     * when visible is true, refreshOverlay builds it again. Focus returns to rootView in both
     * cases.
     */
    public final void setChannelPanelVisible(boolean visible) {
        saveChannelListPosition();
        saveEntryListPosition();
        retryCount2++;
        listState.unbindList();
        groupSelection.unbindList();
        channelListTracker.unbindList();
        listPanel.removeCallbacks(autoHideRunnable);
        channelMenuOpen = false;
        listMenuOpen = false;
        hovering = false;
        subListVisible = false;
        listPanel.setVisibility(View.GONE);
        if (visible) {
            refreshOverlays();
        }
        rootView.requestFocus();
    }

    /**
     * Returns the first program starting at or after the parsed time, or the last program if none
     * does. Non-numeric input uses the fallback clamped into range, and an empty list gives 0.
     * With starts 100, 200, 300: "150" gives 1, "400" gives 2, and "x" with fallback 5 gives 2.
     */
    public final int indexForStartTime(int fallback, String startTime) {
        int index;
        try {
            long start = Long.parseLong(startTime);
            for (index = 0; index < epgAdapter.programs.size(); index++) {
                if (epgAdapter.getItem(index).startMs >= start) {
                    return index;
                }
            }
            return Math.max(0, epgAdapter.programs.size() - 1);
        } catch (NumberFormatException e) {
            index = fallback;
        }
        return Math.max(0, Math.min(epgAdapter.programs.size() - 1, index));
    }

    /**
     * True only when the channel page is visible and no gesture, overlay container, panel, back
     * prompt or player controls cover it.
     */
    public final boolean isWebPageActive2() {
        return channelPage != null && channelPage.isVisible() && !displayState.isShowing() && overlayContainer == null &&
                (qrPanel == null || qrPanel.getVisibility() != View.VISIBLE) &&
                (listPanel == null || listPanel.getVisibility() != View.VISIBLE) &&
                (backNavigationPrompt == null || backNavigationPrompt.getVisibility() != View.VISIBLE) &&
                (playbackOverlay == null || !playbackOverlay.isControlsVisible());
    }

    public final boolean isChannelPanelVisible() {
        return listPanel != null && listPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs only under a skinned UI with a card host. Line numbers are one-based, like "线路 1/3",
     * the ui4 skin uses the date format, and "星期" is shortened to "周".
     */
    public final void sendChannelCardInfo() {
        if (uiHost == null ||
                UiSkinManager.currentUi == null || channelName == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("title", channelName.getText().toString());
        b.putString("number", ((TextView) (uiHost == null ? findViewById(app.tv.R.id.channel_card_number) :
                uiHost.second.findViewById(app.tv.R.id.channel_card_number)))
                .getText().toString());
        b.putString("status", infoText.getText().toString());
        b.putString("epg", channelEpg.getVisibility() == View.VISIBLE ?
                channelEpg.getText().toString() : "");
        b.putString("info", infoView.getText().toString());
        ChannelInfo2 ch = getCurrentChannel();
        b.putString("line",
                ch != null ?
                        "线路 " + (sourceIndex + 1) + "/" +
                                ch.urls.length : "");
        b.putString("dateTime",
                ("ui4".equals(UiSkinManager.currentUi.name) ? fullDateFormat :
                        timeWeekFormat)
                        .format(new Date()).replace("星期", "周"));
        ViewSwapHelper card = uiHost;
        if (UiSkinManager.currentUi != null) {
            UiConfig renderer = card.overlay;
            if (renderer != null) {
                // A renderer failure, including a LinkageError, is reported instead of being
                // thrown out of the activity.
                try {
                    renderer.rebindView(card.other, b);
                } catch (RuntimeException | LinkageError e) {
                    UiSkinManager.fallbackToBuiltin(card.other.getContext(), e);
                }
            }
        }
    }

    /**
     * The chooser callback is cleared before delivery so one result is never delivered twice. The
     * callback gets null on cancel (RESULT_OK is -1), because WebView needs an answer before it
     * can open another chooser.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ChannelPluginHost page = channelPage;
        if (page != null) {
            TrackInfoWrapper chooser = page.taskLimiter;
            // Result of the file chooser opened by the channel web page
            if (requestCode == 39671) {
                ValueCallback callback = (ValueCallback) chooser.target;
                Uri[] uris = null;
                chooser.target = null;
                if (callback != null) {
                    if (resultCode == -1 && intent != null) {
                        // Multi-select results arrive in ClipData, which exists from API 16; that
                        // takes priority over the single getData URI.
                        if (Build.VERSION.SDK_INT >= 16 && intent.getClipData() != null) {
                            int itemCount = intent.getClipData().getItemCount();
                            uris = new Uri[itemCount];
                            for (int i = 0; i < itemCount; i++) {
                                uris[i] = intent.getClipData().getItemAt(i).getUri();
                            }
                        } else if (intent.getData() != null) {
                            uris = new Uri[]{intent.getData()};
                        }
                    }
                    callback.onReceiveValue(uris);
                }
                return;
            }
        }
        // Any other request code, or no channel page, goes to the default handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public final void updatePlaybackInfo() {
        ChannelPluginHost reporter = channelPage;
        if (reporter != null) {
            // Until the player is prepared, the reporter gets position 0 and a not-playing state.
            reporter.updatePlugin(prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0L,
                    prepared && mediaPlayer != null && mediaPlayer.isPlaying() && !buffering);
        }
        if (atLiveEdge && playbackStarted) {
            showScreensaver();
        }
        AudioArtworkView artwork = audioArtworkView;
        if (artwork != null && audioOnly) {
            artwork.setPlaying(prepared && mediaPlayer != null && mediaPlayer.isPlaying() && !buffering);
        }
        // Stats, stall checks, hints and the overlays all run only when at least one info view
        // exists.
        if (infoView != null || statsText != null) {
            refreshClock();
            float fps;
            if (mediaPlayer != null && mediaPlayer instanceof IjkMediaPlayer) {
                fps = sanitizeNonNegative(((IjkMediaPlayer) mediaPlayer).getVideoOutputFramesPerSecond());
            } else {
                fps = 0.0F;
            }
            if (prepared && mediaPlayer != null) {
                long now = SystemClock.elapsedRealtime();
                // The negation also treats a NaN fps as "no frames". The stall checks run only
                // while the player claims to be playing, is not paused and is not audio-only. In
                // every other case the frame clock is refreshed below, so a pause is never counted
                // as a stall.
                if (!(fps > 0.1F) && mediaPlayer.isPlaying() && !buffering && !audioOnly) {
                    if (Build.VERSION.SDK_INT > 25 && videoRendered && isStreamingUrl(playingUrl)) {
                        long frameTime = lastVideoFrameTime;
                        // Streaming video on SDK above 25 gets the shorter limit. Five seconds
                        // without frames triggers a recovery that passes false as its last
                        // argument.
                        if (frameTime > 0L && now - frameTime >= 5000L) {
                            recoverPlayback(currentSession, mediaPlayer,
                                    "cast video frames stopped for " + (now - lastVideoFrameTime) + "ms", false);
                            return;
                        }
                    }
                    if (videoRendered && mediaPlayer instanceof IjkMediaPlayer) {
                        long frameTime = lastVideoFrameTime;
                        // Live video is recovered only after 10 s without frames, and only while
                        // its byte session is still open and at least 1 s is buffered. This means
                        // data is arriving but frames are not.
                        if (frameTime > 0L && now - frameTime >= 10000L && isHlsUrl(playingUrl)
                                && this.activeStatsPlayer != null && !this.activeStatsPlayer.closed
                                && ((IjkMediaPlayer) mediaPlayer).getVideoCachedDuration() / 1000.0F >= 1.0F) {
                            recoverPlayback(currentSession, mediaPlayer,
                                    "live video frames stopped for " + (now - lastVideoFrameTime) + "ms", true);
                            return;
                        }
                    }
                } else {
                    lastVideoFrameTime = now;
                }
                long currentPosition = mediaPlayer.getCurrentPosition();
                positionCheck: {
                    if (currentPosition >= 0L) {
                        long previousPosition = lastPosition;
                        if (currentPosition != previousPosition) {
                            // A negative lastPosition marks "no earlier sample". The first change
                            // away from it records the position but does not count as progress.
                            boolean advanced = previousPosition >= 0L;
                            if (advanced) {
                                hasPlayedOnce = true;
                            }
                            lastPosition = currentPosition;
                            lastPositionTime = now;
                            // Recovery and fallback counters clear only when the position is
                            // moving again and 30 s have passed since the last recovery.
                            if (advanced && recoveryCount > 0) {
                                long recoveryTime = lastRecoveryTime;
                                if (recoveryTime > 0L && now - recoveryTime >= 30000L) {
                                    recoveryCount = 0;
                                    backupSwitches = 0;
                                    lastRecoveryTime = 0L;
                                    Log.i("MainActivity", "Playback recovery counter reset after healthy playback");
                                }
                            }
                            break positionCheck;
                        }
                    }
                    // This is reached when the position is negative or unchanged. Non-streaming
                    // playback that has already advanced is recovered once its clock has been
                    // stuck for 10 s while the player reports playing.
                    if (!isStreamingUrl(playingUrl) && hasPlayedOnce && !buffering && lastPositionTime > 0L
                            && mediaPlayer.isPlaying() && now - lastPositionTime >= 10000L) {
                        recoverPlayback(currentSession, mediaPlayer,
                                "playback clock stopped for " + (now - lastPositionTime) + "ms", false);
                    }
                }
                if (mediaPlayer instanceof tv.danmaku.ijk.media.player.AndroidMediaPlayer && !audioOnly && prepared && !videoRendered
                        && hasPlayedOnce && !buffering && mediaPlayer.isPlaying() && playingChannel != null) {
                    onVideoReady((tv.danmaku.ijk.media.player.AndroidMediaPlayer) mediaPlayer, playingChannel, currentSession, false);
                }
            }
            refreshInfoText();
            PlaybackStats stats = buildStreamInfo(fps);
            int sdk = Build.VERSION.SDK_INT;
            String host = null;
            decodeHints: {
                if (sdk > 19 && prepared && videoRendered && mediaPlayer != null && mediaPlayer.isPlaying() && !buffering
                        && !audioOnly && !isPreviewing()) {
                    long now = SystemClock.elapsedRealtime();
                    // hintWatchStart marks the start of steady video playback. Hints and
                    // preloading begin only after 3 s of it, and any break resets it to 0 below.
                    if (hintWatchStart == 0L) {
                        hintWatchStart = now;
                    }
                    if (now - hintWatchStart >= 3000L) {
                        if (this.decodeHintWorker == null) {
                            this.decodeHintWorker = new DecodeHintCache(this);
                        }
                        // Remember the decoded stream format for this source
                        if (playingChannel != null && stats.videoHeight > 0) {
                            ScanStats color = stats.state;
                            if (color.bitDepth > 0 && !"unknown".equals(color.scanType) && stats.frameRate > 0.0F) {
                                DecodeHintCache cache = this.decodeHintWorker;
                                String sourceKey = resolveDisplayTitle(playingChannel, playingUrl);
                                int width = stats.videoWidth;
                                int height = stats.videoHeight;
                                String codec = stats.codec;
                                ScanStats colorInfo = stats.state;
                                float frameRate = stats.frameRate;
                                if (sourceKey != null) {
                                    if (!cache.stopped) {
                                        ChannelProbe hint = new ChannelProbe(width, height, codec, colorInfo.bitDepth,
                                                colorInfo.scanType, frameRate, 1, System.currentTimeMillis());
                                        if (hint.isValid()) {
                                            String hintKey = AppUtils.hashKey("decode_hint", sourceKey);
                                            ChannelProbe saved = cache.getCached(hintKey);
                                            // A hint is posted only when none is stored, the
                                            // stored one has another kind, or the stored one
                                            // differs. A stable stream therefore does not post a
                                            // save on every refresh.
                                            if (saved == null || saved.origin != 1 || !hint.matches(saved)) {
                                                cache.handler.post(new SaveHintTask(cache, hintKey, hint, 2));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Preloading runs only in "auto" decode mode. Any other mode cancels
                        // pending work and clears preloadSession, so switching back to "auto"
                        // preloads again.
                        if (!"auto".equals(decodeMode)) {
                            if (preloadSession >= 0) {
                                this.decodeHintWorker.invalidate();
                            }
                            preloadSession = -1;
                        } else if (preloadSession != currentSession) {
                            preloadSession = currentSession;
                            // Collect up to five neighbouring sources in each direction for preloading
                            ArrayList<String> urls = new ArrayList<>();
                            HashSet<String> seen = new HashSet<>();
                            ChannelInfo2 channel = playingChannel;
                            if (channel != null) {
                                seen.add(resolveDisplayTitle(channel, playingUrl));
                            }
                            int[] groups = new int[2];
                            // There are two cursors: index 0 walks backwards (-1) and index 1
                            // forwards (+1). Each continues from where it last stopped, so step k
                            // reaches the k-th neighbour on each side. A null result leaves that
                            // cursor where it is.
                            groups[1] = groups[0] = channelGroupIndex;
                            int[] channels = new int[2];
                            channels[1] = channels[0] = channelIndex;
                            for (int step = 0; step < 5; step++) {
                                for (int direction = 0; direction < 2; direction++) {
                                    int[] next = findAdjacentSource(groups[direction], channels[direction],
                                            direction == 0 ? -1 : 1);
                                    if (next != null) {
                                        groups[direction] = next[0];
                                        channels[direction] = next[1];
                                        // Only the first URL of each neighbouring channel is
                                        // considered.
                                        String url = ChannelGuide.groupList[next[0]].channels[next[1]].sourceUrl(0);
                                        // seen.add short-circuits repeats. Only http or https URLs
                                        // that are supported or cacheable are queued.
                                        if (url != null && seen.add(url) && ((url.startsWith("http://")
                                                || url.startsWith("https://"))
                                                && (SourceUtils.isSupported(url) || isCachedSource(url)))) {
                                            urls.add(url);
                                        }
                                    }
                                }
                            }
                            DecodeHintCache cache = this.decodeHintWorker;
                            Object lock = cache.lock;
                            int generation;
                            // Cancelling and reading the generation under the cache lock gives the
                            // posted task the generation current after the cancel. A closed cache
                            // leaves the labelled block without posting anything.
                            synchronized (lock) {
                                if (cache.stopped) {
                                    break decodeHints;
                                }
                                cache.invalidate();
                                generation = cache.generation.get();
                            }
                            // The LinkedHashSet drops duplicates and keeps the neighbour order.
                            // After that, a single remove call is enough to drop null and the
                            // empty string.
                            ArrayList<String> preloadUrls = new ArrayList<>(new LinkedHashSet<>(urls));
                            preloadUrls.remove(null);
                            preloadUrls.remove("");
                            cache.handler.post(new DispatchTask(cache, preloadUrls, generation, 0));
                        }
                    }
                } else {
                    hintWatchStart = 0L;
                    DecodeHintCache cache = this.decodeHintWorker;
                    if (cache != null && preloadSession >= 0) {
                        cache.invalidate();
                        preloadSession = -1;
                    }
                }
            }
            if (!maybeSwitchDecoder(stats)) {
                if (infoView != null && channelCard.getVisibility() == View.VISIBLE) {
                    TextView view = infoView;
                    String summary;
                    if (audioOnly) {
                        summary = "";
                    } else {
                        StringBuilder builder = new StringBuilder();
                        int width = stats.videoWidth;
                        if (width > 0 && stats.videoHeight > 0) {
                            builder.append(width);
                            builder.append("\u00d7");
                            builder.append(stats.videoHeight);
                        }
                        String codec = stats.codec;
                        if (codec != null && !"--".equals(codec)) {
                            if (builder.length() > 0) {
                                builder.append(" \u00b7 ");
                            }
                            // Dots are removed from H.264 and H.265 so the label stays short.
                            // Other codec names pass through unchanged.
                            builder.append(stats.codec.replace("H.264", "H264").replace("H.265", "H265"));
                        }
                        if (stats.frameRate > 0.01F || stats.speedFactor > 0.01F || stats.fpsEstimated) {
                            if (builder.length() > 0) {
                                builder.append(" \u00b7 ");
                            }
                            builder.append(formatFps(stats));
                        }
                        String range = stats.state.dynamicRange;
                        String hdrLabel = "HDR";
                        if ("HDR".equals(range)) {
                            if (builder.length() > 0) {
                                builder.append(" \u00b7 ");
                            }
                            builder.append(stats.state.dolbyVision ? "DV" : hdrLabel);
                        }
                        summary = builder.toString();
                    }
                    setTextIfChanged(view, summary);
                }
                // While the overlay is visible, the title is refreshed at most once a minute after
                // it was last shown.
                if (channelCard.getVisibility() == View.VISIBLE && SystemClock.elapsedRealtime() - channelInfoShownAt >= 60000L) {
                    updateChannelCard(channelName.getText().toString());
                }
                if (statsText != null && shouldShowDebugOverlay()) {
                    if (showDebugInfo) {
                        // CPU load is sampled only with debug info on. A negative load is printed
                        // as "--".
                        stats.cpuLoad = sampleCpuUsage();
                    }
                    String resolution = stats.videoWidth > 0 && stats.videoHeight > 0
                            ? stats.videoWidth + "x" + stats.videoHeight : "--";
                    String frameRate = formatFps(stats);
                    StringBuilder builder = new StringBuilder().append(resolution).append("\u2009").append(frameRate)
                            .append("\u2009");
                    String codec = stats.codec;
                    String codecLabel = "--";
                    if (codec != null && !"--".equals(codec)) {
                        codecLabel = stats.codec.replace("H.264", "H264").replace("H.265", "H265");
                        int decoderType = stats.errorCode;
                        if (decoderType == 2) {
                            codecLabel = codecLabel + "(\u786c\u89e3)";
                        } else if (decoderType == 1) {
                            codecLabel = codecLabel + "(\u8f6f\u89e3)";
                        }
                    }
                    StringBuilder withCpu = builder.append(codecLabel).append("\u2009").append(formatBitrate(stats.cacheBytes))
                            .append("\u2009").append(stats.resolution).append("\u2009")
                            .append(formatBitrate(stats.downloadBytes)).append("\u2009")
                            .append("loadavg".equals(cpuMetricSource) ? "CPU\u8d1f\u8f7d" : "CPU");
                    float cpuLoad = stats.cpuLoad;
                    StringBuilder withIp = withCpu.append(cpuLoad >= 0.0F
                            ? String.format(Locale.US, "%.0f%%", Float.valueOf(cpuLoad)) : "--").append("\u2009IP");
                    HlsPlayer proxy = networkStats;
                    String endpointIp = "";
                    String ip;
                    // The IP is taken from the first of these that is non-empty: the proxy's
                    // remote IP, the endpoint IP, the host of the endpoint URL. Otherwise "--" is
                    // shown.
                    resolveIp: {
                        if (proxy != null) {
                            ip = proxy.remoteIp;
                            if (ip == null) {
                                ip = "";
                            }
                            if (ip.length() > 0) {
                                break resolveIp;
                            }
                        }
                        HlsPlayer endpoint = channelController;
                        if (endpoint != null) {
                            String address = endpoint.remoteIp;
                            if (address != null) {
                                endpointIp = address;
                            }
                            if (endpointIp.length() > 0) {
                                ip = endpointIp;
                            } else {
                                String endpointUrl = channelController.currentUrl;
                                if (endpointUrl != null) {
                                    host = Uri.parse(endpointUrl).getHost();
                                }
                                if (host != null && host.length() != 0) {
                                    ip = host;
                                } else {
                                    ip = "--";
                                }
                            }
                        } else {
                            ip = "--";
                        }
                    }
                    String debugText = withIp.append(ip).toString();
                    // The display summary is appended here only for HDR or Dolby Vision, and only
                    // when the colour-details block, which adds it itself, is not shown.
                    if (showDebugInfo && !audioOnly && !isAutoRefreshAllowed()) {
                        ScanStats color = stats.state;
                        if (color.dolbyVision || "HDR".equals(color.dynamicRange)) {
                            debugText = debugText + "\u2009" + getDisplayCapabilities().summary();
                        }
                    }
                    if (isStreamingUrl(playingUrl)) {
                        StringBuilder latency = new StringBuilder().append(debugText).append("\u2009\u5ef6\u8fdf(ms):RTT")
                                .append(formatCount(stats.startTimeMs)).append("\u2009\u7f16\u7801").append(formatCount(stats.lastUpdateMs))
                                .append("\u2009\u6392\u961f").append(formatCount(stats.bufferedMs)).append("\u2009\u53d1\u9001")
                                .append(formatCount(stats.elapsedMs)).append("\u2009\u63a5\u6536").append(formatCount(stats.endTimeMs))
                                .append("\u2009\u603b\u5ef6\u8fdf\u2248");
                        long rtt = stats.startTimeMs;
                        long total;
                        long encode;
                        long send;
                        long queue;
                        long receive;
                        // Half the round trip plus every one-way stage
                        if (rtt >= 0L && (encode = stats.lastUpdateMs) >= 0L && (queue = stats.bufferedMs) >= 0L
                                && (send = stats.elapsedMs) >= 0L && (receive = stats.endTimeMs) >= 0L) {
                            // Half the round trip is rounded up. For example, RTT 41, encode 5,
                            // queue 2, send 3 and receive 10 give 21 + 10 + 10 = 41 ms. If any
                            // stage is negative the total is -1.
                            total = (rtt + 1L) / 2L + (encode + queue + send) + receive;
                        } else {
                            total = -1L;
                        }
                        debugText = latency.append(formatCount(total)).toString();
                        if (stats.note.length() > 0) {
                            debugText = debugText + "\u2009" + stats.note;
                        }
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statsText.getLayoutParams();
                    // Before layout the root width can be 0. The width is kept at least 1 px, with
                    // 4 px of slack inside the margins.
                    int maxWidth = Math.max(1, this.rootView.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin - 4);
                    float textSize = statsText.getTextSize();
                    float baseSize = baseTextSize;
                    // The view is reset to the base size on every refresh, so each shrink factor
                    // is computed from the base size and never compounds.
                    if (textSize != baseSize) {
                        statsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize);
                    }
                    String timingText;
                    if (this.showLoadTiming) {
                        timingText = "\u8017\u65f6\uff1a" + startupTimer.summary(currentSession);
                    } else {
                        timingText = "";
                    }
                    // Shrink the text so the widest line fits the available width
                    if (UiSkinManager.currentUi == null) {
                        float widest = Math.max(showDebugInfo ? statsText.getPaint().measureText(debugText) : 0.0F,
                                statsText.getPaint().measureText(timingText));
                        float available = maxWidth;
                        if (widest > available) {
                            // Unit 0 is pixels. The scale fits the widest line. For example, a
                            // base of 20 px, 800 px of text and 600 px available give 15 px.
                            statsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * available / widest);
                        }
                    }
                    // The URL is chosen in this order: the cast URL while casting, then a loaded
                    // web page, then the playlist entry, then the current channel's selected
                    // source. "--" is used when none applies.
                    String sourceUrl;
                    if (activeCatchup != null && playingUrl != null) {
                        sourceUrl = playingUrl;
                    } else {
                        WebSourceView web = webSourceView;
                        if (web != null && web.isPageOpen()) {
                            sourceUrl = webSourceView.currentUrl();
                        } else if (sniffedPlaybackActive && activeSniff != null) {
                            if (playingUrl != null) {
                                sourceUrl = playingUrl;
                            } else {
                                sourceUrl = activeSniff.url;
                            }
                        } else {
                            int groupIndex = channelGroupIndex;
                            if (groupIndex >= 0 && groupIndex < ChannelGuide.groupList.length) {
                                ChannelInfo2[] channels = getCurrentGroup().channels;
                                if (channels != null && channels.length != 0) {
                                    String source = getCurrentChannel().sourceUrl(sourceIndex);
                                    if (source != null) {
                                        sourceUrl = source.trim();
                                        // The prefix is matched without regard to case and is 10
                                        // characters long. Whitespace left after removing it is
                                        // trimmed.
                                        if (sourceUrl.regionMatches(true, 0, "webview://", 0, 10)) {
                                            sourceUrl = sourceUrl.substring(10).trim();
                                        }
                                        if (sourceUrl.length() == 0) {
                                            sourceUrl = "--";
                                        }
                                    } else {
                                        sourceUrl = "--";
                                    }
                                } else {
                                    sourceUrl = "--";
                                }
                            } else {
                                sourceUrl = "--";
                            }
                        }
                    }
                    // Line breaks in the URL would add rows to the overlay. They are flattened
                    // before middle-ellipsizing to the same width used for the shrink.
                    String singleLineUrl = sourceUrl == null ? "" : sourceUrl.replace('\n', ' ').replace('\r', ' ');
                    StringBuilder text = new StringBuilder();
                    if (showDebugInfo) {
                        text.append(TextUtils.ellipsize(singleLineUrl, statsText.getPaint(), maxWidth, TextUtils.TruncateAt.MIDDLE));
                        text.append("\n");
                        text.append(debugText);
                    }
                    if (isAutoRefreshAllowed()) {
                        ScanStats color = stats.state;
                        boolean hdr = color.dolbyVision || "HDR".equals(color.dynamicRange);
                        StringBuilder details = new StringBuilder();
                        ScanStats info = stats.state;
                        boolean dolbyVision = info.dolbyVision;
                        StringBuilder format = new StringBuilder(dolbyVision ? "Dolby Vision" : info.formatName);
                        int bitDepth = info.bitDepth;
                        if (bitDepth > 0) {
                            format.append(" \u00b7 ");
                            format.append(bitDepth);
                            format.append("bit");
                        }
                        // For Dolby Vision the transfer and primaries are left out. Otherwise
                        // transferHint stands in when transfer equals the literal the other fields
                        // are compared with.
                        if (!dolbyVision) {
                            String transfer = info.colorTransfer;
                            if ("\u672a\u77e5".equals(transfer)) {
                                transfer = info.transferHint;
                            }
                            if (!"\u672a\u77e5".equals(transfer)) {
                                format.append(" \u00b7 ");
                                format.append(transfer);
                            }
                            String primaries = info.colorPrimaries;
                            if (!"\u672a\u77e5".equals(primaries)) {
                                format.append("/");
                                format.append(primaries);
                            }
                        }
                        // The " · " separators built above are collapsed to single spaces in this
                        // line.
                        StringBuilder withOutput = details.append(format.toString().replace(" \u00b7 ", " "))
                                .append(hdr
                                ? " " + getDecoderLabel().replace("Dolby Vision \u786c\u89e3\u76f4\u51fa", "DV\u76f4\u51fa") + " "
                                + getDisplayCapabilities().summary() : "");
                        String deinterlace;
                        if ("interlaced".equals(stats.state.scanType)) {
                            StringBuilder deinterlaceBuilder = new StringBuilder(" ");
                            String mode = stats.sourceType;
                            deinterlace = deinterlaceBuilder.append("bwdif_field".equals(mode) ? "BWDIF\u9010\u573a"
                                    : "system_unverified".equals(mode)
                                    ? "\u7cfb\u7edf\u5904\u7406\uff08\u5f85\u9a8c\u8bc1\uff09"
                                    : "not_needed".equals(mode) ? "\u65e0\u9700" : "\u672a\u77e5").toString();
                        } else {
                            deinterlace = "";
                        }
                        String colorText = withOutput.append(deinterlace)
                                .append(!"\u672a\u77e5".equals(stats.statusText) ? " ".concat(stats.statusText) : "")
                                .toString();
                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append(colorText);
                    }
                    if (this.showLoadTiming) {
                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append(timingText);
                    }
                    String infoText = text.toString();
                    // setText is called only when the text changes, so an identical refresh does
                    // not trigger a relayout.
                    if (!TextUtils.equals(statsText.getText(), infoText)) {
                        statsText.setText(infoText);
                    }
                }
                if (bitrateView != null && showNetworkSpeed) {
                    HlsPlayer session = this.activeStatsPlayer;
                    long speed;
                    // Without a session the ring is cleared. Only URLs that use an external speed
                    // show a number; all others show "--".
                    if (session == null) {
                        resetSampling();
                        if (isStreamingUrl(playingUrl)) {
                            speed = externalSpeed;
                        } else {
                            speed = -1L;
                        }
                    } else {
                        // A different byte session restarts the ring, so rates are never computed
                        // across two sessions' counters.
                        if (lastSampledPlayer != session) {
                            resetSampling();
                            lastSampledPlayer = session;
                        }
                        long now = SystemClock.elapsedRealtime();
                        long bytes = session.counter.get();
                        int index = speedSampleIndex;
                        long[] byteRing = this.byteSamples;
                        byteRing[index] = bytes;
                        long[] timeRing = timeSamples;
                        timeRing[index] = now;
                        int nextIndex = speedSampleIndex = (index + 1) % byteRing.length;
                        int count = speedSampleCount;
                        if (count < byteRing.length) {
                            speedSampleCount = count + 1;
                        }
                        int samples = speedSampleCount;
                        if (samples < 2) {
                            speed = smoothedSpeed;
                        } else {
                            // Compare with the oldest sample and smooth against the previous value
                            int oldest = (nextIndex - samples + byteRing.length) % byteRing.length;
                            long elapsed = now - timeRing[oldest];
                            long delta = bytes - byteRing[oldest];
                            // A zero interval or a byte counter that went backwards cannot give a
                            // rate. The ring restarts from this session and the view shows "--"
                            // for this tick.
                            if (elapsed > 0L && delta >= 0L) {
                                long instant = delta * 1000L / elapsed;
                                long previous = smoothedSpeed;
                                // New readings weigh 3/5 and the previous smoothed value 2/5. An
                                // instant of 1,000,000 B/s after 500,000 gives (3,000,000 +
                                // 1,000,000) / 5 = 800,000. A negative previous value means there
                                // is none, so the instant value is taken as is.
                                speed = previous >= 0L ? (instant * 3L + previous * 2L) / 5L : instant;
                                smoothedSpeed = speed;
                            } else {
                                resetSampling();
                                lastSampledPlayer = session;
                                speed = -1L;
                            }
                        }
                    }
                    String speedText;
                    if (speed < 0L) {
                        speedText = "--";
                    } else if (speed >= 1048576L) {
                        // At or above 1 MiB/s the value is shown in MiB with one decimal. For
                        // example, 1,572,864 B/s shows as "1.5 MB/s".
                        speedText = String.format(Locale.US, "%.1f MB/s", Float.valueOf(speed / 1.048576E06F));
                    } else {
                        // Rounding can reach 1024 just below 1 MiB/s. For example, 1,048,575 B/s
                        // rounds to 1024, so the value is capped at 1023 and never shows "1024
                        // KB/s".
                        speedText = Math.min(1023L, Math.round(speed / 1024.0F)) + " KB/s";
                    }
                    if (!TextUtils.equals(bitrateView.getText(), speedText)) {
                        bitrateView.setText(speedText);
                    }
                }
            }
        }
    }

    public final void setVideoTranslation(float x, float y) {
        View view = videoView;
        if (view != null) {
            // Any running animation is cancelled first so it cannot overwrite the offsets set
            // directly.
            view.animate().cancel();
            videoView.setTranslationX(x);
            videoView.setTranslationY(y);
        }
        View webView = webSourceView;
        if (webView != null) {
            webView.animate().cancel();
            // A loaded web page always stays in place
            if (webSourceView.isPageOpen()) {
                webSourceView.setTranslationX(0.0F);
                webSourceView.setTranslationY(0.0F);
                return;
            }
            webSourceView.setTranslationX(x);
            webSourceView.setTranslationY(y);
        }
    }

    /**
     * Moves the video and web views by a fraction of the root size, as the swipe preview gives it.
     * For example, 0.5 on a 1920 px wide root moves them 960 px.
     */
    public final void setViewsTranslation(float fractionX, float fractionY) {
        setVideoTranslation(fractionX * rootView.getWidth(), fractionY * rootView.getHeight());
    }

    public final void updateCpuMetricSource(String source, String detail) {
        // The source is logged only when it changes. source must not be null.
        if (!source.equals(cpuMetricSource)) {
            cpuMetricSource = source;
            Log.i("MainActivity", "System CPU metric source=".concat(source));
        }
    }

    public final void restoreSlidePosition() {
        if (!autoHidePending && !gestureLocked) {
            autoHidePending = true;
            boolean artworkVisible = isArtworkPresenting();
            OvershootInterpolator interpolator = OVERSHOOT;
            if (artworkVisible) {
                RadioUi radioUi = audioArtworkView.ui;
                if (radioUi != null) {
                    radioUi.restoreSlide(230L, interpolator);
                }
            }
            animateTranslation(videoView, 0.0F, 0.0F, 230L, interpolator);
            animateTranslation(webSourceView, 0.0F, 0.0F, 230L, interpolator);
            View view = channelCard;
            ActivityTaskRunner task = restoreRunnable;
            view.removeCallbacks(task);
            // Any earlier pending end task is removed, so only one runs, 10 ms after the 230 ms
            // slide. Repeated calls are ignored while slideRestoring or slideSuppressed is set.
            channelCard.postDelayed(task, 240L);
        }
    }

    /**
     * A pending slide-back (autoHidePending, restoreSlidePosition) may be cut short by a new swipe
     * unless the radio UI it slides is still in a transition (which the end task also waits for).
     */
    public final boolean canCancelAutoHide() {
        RadioUi ui = audioArtworkView.ui;
        return !isArtworkPresenting() || ui == null || !ui.isTransitionRunning();
    }

    public final void resetSession() {
        releaseMouseButton(true);
        sniffedPlaybackActive = false;
        stopNetworkProbe();
        activeSniff = null;
        sniffPageUrl = "";
        sniffMediaUrl = "";
        sniffReferer = "";
        sniffUserAgent = "";
        clearPlaylist();
        if (webSourceView != null) webSourceView.reset();
        if (cursorView != null) cursorView.hide();
        resetState();
        // The video view is made visible last, after every source and overlay reset.
        if (videoView != null) videoView.setVisibility(View.VISIBLE);
    }

    public final PlayerState findChannel(String key) {
        // channelCache is guarded by its own monitor. Every access must lock it.
        synchronized (this.channelCache) {
            return this.channelCache.get(key);
        }
    }

    public final int getRefreshInterval() {
        // Null or any unknown mode gives 5000 ms. Only "low" and "auto" poll every 250 ms, and
        // "balanced" every 3000 ms.
        return "low".equals(liveDelayMode) || "auto".equals(liveDelayMode) ? 250 :
                "balanced".equals(liveDelayMode) ? 3000 : 5000;
    }

    /**
     * The bound flag is cleared even when unbind throws, so a second call never tries to unbind
     * again.
     */
    public final void disarmCrashRecovery(boolean clearFlag) {
        if (clearFlag) {
            try {
                startService(new Intent(this, CrashRecoveryService.class)
                        .setAction("xiao.bu.tv.action.DISARM_CRASH_RECOVERY"));
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to disarm crash recovery watchdog", e);
            }
        }
        if (crashRecoveryBound && crashRecoveryConnection != null) {
            try {
                unbindService(crashRecoveryConnection);
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to unbind crash recovery watchdog", e);
            }
        }
        crashRecoveryBound = false;
    }

    public final void setControlsVisible(boolean visible) {
        // Only a real change is logged. true is logged as remote input and false as touch.
        if (groupListMode != visible) {
            groupListMode = visible;
            Log.i("MainActivity", "Input mode changed to " + (visible ? "remote" : "touch"));
        }
    }

    public final boolean isDolbyVisionHardware() {
        // The SDK check comes first. The null check must precede the field reads because
        // activeSession is volatile and may be cleared elsewhere.
        return Build.VERSION.SDK_INT >= 21
                && activeStatsPlayer != null
                && ActivityUtils.isDolbyVision(activeStatsPlayer.dolbyVisionCodecs)
                && !activeStatsPlayer.tvMode;
    }

    public final PlaybackStats buildStreamInfo(float fps) {
        PlaybackStats result = new PlaybackStats();
        result.videoWidth = videoWidth;
        result.videoHeight = videoHeight;
        result.frameRate = sanitizeNonNegative(fps);
        if (mediaPlayer instanceof tv.danmaku.ijk.media.player.AndroidMediaPlayer) {
            result.errorCode = 2;
            result.hasAudio = true;
            result.statusText = isDolbyVisionHardware()
                    ? "Dolby Vision \u7cfb\u7edf\u786c\u89e3"
                    : "\u7cfb\u7edf\u89e3\u7801\u5668\uff08\u540d\u79f0\u672a\u77e5\uff09";
        }
        if (activeStatsPlayer != null && !isStreamingUrl(playingUrl)) {
            activeStatsPlayer.videoExpected = false;
        }
        // The system-player branch is skipped in audio-only mode, so no scan type or cache figures
        // are set then.
        boolean systemPlayer = mediaPlayer instanceof tv.danmaku.ijk.media.player.AndroidMediaPlayer;
        if (systemPlayer && !audioOnly && activeStatsPlayer != null) {
            if (isStreamingUrl(playingUrl)) {
                activeStatsPlayer.refresh();
            }
            result.state = activeStatsPlayer.streamInfo.headers;
            String deinterlaceStatus = "unknown";
            if ("interlaced".equals(result.state.scanType)) {
                deinterlaceStatus = "system_unverified";
            } else if ("progressive".equals(result.state.scanType)) {
                deinterlaceStatus = "not_needed";
            }
            result.sourceType = deinterlaceStatus;
            // On API 15 and below, a missing player size falls back to the session's size.
            if (Build.VERSION.SDK_INT <= 15 && (result.videoWidth <= 0 || result.videoHeight <= 0)) {
                result.videoWidth = activeStatsPlayer.videoWidth;
                result.videoHeight = activeStatsPlayer.videoHeight;
            }
            result.speedFactor = sanitizeNonNegative(activeStatsPlayer.frameRate);
            result.hasAudio = true;
            result.resolution = activeStatsPlayer.probedAudio;
            long videoCacheBytes = activeStatsPlayer.bufferedBytes(true);
            long audioCacheBytes = activeStatsPlayer.bufferedBytes(false);
            // Only positive counts overwrite, so zero or a negative "unknown" keeps the earlier
            // value.
            if (videoCacheBytes > 0L) {
                result.cacheBytes = videoCacheBytes;
            }
            if (audioCacheBytes > 0L) {
                result.downloadBytes = audioCacheBytes;
            }
        }
        if (mediaPlayer instanceof IjkMediaPlayer) {
            IjkMediaPlayer ijkMediaPlayer = (IjkMediaPlayer) mediaPlayer;
            if (!audioOnly) {
                try {
                    result.errorCode = ijkMediaPlayer.getVideoDecoder();
                    result.statusText = IjkDecoderInfo.getDecoderName(ijkMediaPlayer);
                    result.state = PlayerInfo.fromPlayer(ijkMediaPlayer);
                    // Player colour info is merged with the session's probe only when it is
                    // incomplete, so known player values are kept.
                    if (activeStatsPlayer != null && (!result.state.isKnown() || "unknown".equals(result.state.scanType))) {
                        if (isStreamingUrl(playingUrl)) {
                            activeStatsPlayer.refresh();
                        }
                        result.state = result.state.mergeWith(activeStatsPlayer.streamInfo.headers);
                    }
                    String scanType = result.state.scanType;
                    String deinterlaceMode = "unknown";
                    if ("progressive".equals(scanType)) {
                        deinterlaceMode = "not_needed";
                    } else if ("interlaced".equals(scanType)) {
                        // For interlaced video, decoder 2 is reported the same way as the system
                        // player path above. Any other decoder counts as bwdif_field only when the
                        // player option reads exactly 1.
                        deinterlaceMode = ijkMediaPlayer.getVideoDecoder() == 2
                                ? "system_unverified"
                                : PlayerUtils.getLongOption(ijkMediaPlayer, 22012, 0L) == 1L
                                ? "bwdif_field"
                                : "unknown";
                    }
                    result.sourceType = deinterlaceMode;
                } catch (RuntimeException cause) {
                    Log.w("MainActivity", "Unable to read active video decoder", cause);
                }
            }
            IjkMediaPlayer player = mediaPlayer instanceof IjkMediaPlayer
                    ? (IjkMediaPlayer) mediaPlayer
                    : null;
            if (player != null) {
                // cachedStreamInfo2 is valid only for backupPlayer. Switching player clears it so
                // metadata is read again. It is stored only once video or audio info is found, so
                // the metadata read repeats on each call until then.
                if (standbyPlayer != player) {
                    standbyPlayer = player;
                    cachedStreamInfo2 = null;
                }
                PlaybackStats cachedInfo = cachedStreamInfo2;
                if (cachedInfo != null) {
                    mergeVideoStats(result, cachedInfo);
                } else {
                    try {
                        tv.danmaku.ijk.media.player.IjkMediaMeta metaData =
                                tv.danmaku.ijk.media.player.IjkMediaMeta.parse(player.getMediaMeta());
                        if (metaData != null) {
                            PlaybackStats streamInfo = new PlaybackStats();
                            tv.danmaku.ijk.media.player.IjkMediaMeta.IjkStreamMeta videoInfo = metaData.mVideoStream;
                            // Width and height are copied only when both are positive, so a
                            // half-known size never replaces the values from errorCount and
                            // bufferPercent.
                            if (videoInfo != null && videoInfo.mWidth > 0 && videoInfo.mHeight > 0) {
                                streamInfo.videoWidth = videoInfo.mWidth;
                                streamInfo.videoHeight = videoInfo.mHeight;
                            }
                            if (videoInfo != null) {
                                streamInfo.codec = describeCodec(videoInfo.mCodecName);
                                streamInfo.cacheBytes = videoInfo.mBitrate;
                            }
                            tv.danmaku.ijk.media.player.IjkMediaMeta.IjkStreamMeta audioInfo = metaData.mAudioStream;
                            if (audioInfo != null) {
                                streamInfo.resolution = describeCodec(audioInfo.mCodecName);
                                streamInfo.downloadBytes = audioInfo.mBitrate;
                            }
                            if (videoInfo != null || audioInfo != null) {
                                cachedStreamInfo2 = streamInfo;
                                mergeVideoStats(result, streamInfo);
                            }
                        }
                    } catch (RuntimeException cause) {
                        Log.w("MainActivity", "Unable to read IJK stream metadata", cause);
                    }
                }
            }
            result.speedFactor = sanitizeNonNegative(PlayerUtils.readFrameRate(ijkMediaPlayer, 0f));
            IjkMediaPlayer player2 = mediaPlayer instanceof IjkMediaPlayer
                    ? (IjkMediaPlayer) mediaPlayer
                    : null;
            if (player2 != null) {
                try {
                    // The estimator and byte sample belong to one player instance. A new player
                    // resets them so samples from the old stream never mix into the new rate.
                    if (preloadPlayer != player2) {
                        playbackStats.reset();
                        preloadPlayer = player2;
                        externalSpeed = -1L;
                    }
                    String urlLower = playingUrl == null ? "" : playingUrl.toLowerCase(Locale.US);
                    boolean sourceStreaming = isStreamingUrl(playingUrl)
                            || urlLower.startsWith("udp://")
                            || urlLower.startsWith("rtp://");
                    long sampleWindowMs = sourceStreaming ? 40L : 250L;
                    long videoBitRate = BandwidthEstimator.sampleBitrate(
                            PlayerUtils.getLongOption(player2, 22013, -1L),
                            player2.getVideoCachedDuration(),
                            sampleWindowMs,
                            32000L,
                            200000000L);
                    long audioBitRate = BandwidthEstimator.sampleBitrate(
                            PlayerUtils.getLongOption(player2, 22014, -1L),
                            player2.getAudioCachedDuration(),
                            sampleWindowMs,
                            4000L,
                            10000000L);
                    long downloadBps = playbackStats.addSample(
                            player2.getTrafficStatisticByteCount(),
                            SystemClock.elapsedRealtime());
                    if (downloadBps >= 0L) {
                        // downloadBps is in bits per second, so this stores bytes per second. For
                        // example, 8,000,000 gives 1,000,000. A negative result means no rate yet
                        // and keeps the previous sample.
                        externalSpeed = downloadBps / 8L;
                    }
                    // Live sources without a video rate take the download rate minus the audio share.
                    if (sourceStreaming && videoBitRate <= 0L && downloadBps > 0L) {
                        long audioShare = audioBitRate > 0L
                                ? audioBitRate
                                : result.downloadBytes;
                        if (audioShare <= 0L || downloadBps <= audioShare) {
                            videoBitRate = downloadBps;
                        } else {
                            videoBitRate = downloadBps - audioShare;
                        }
                    }
                    if (videoBitRate > 0L) {
                        // Smooths the video bitrate by moving a quarter of the way toward each new
                        // sample. For example, an estimate of 4,000,000 and a sample of 2,000,000
                        // give 3,500,000. The first positive sample is taken as is, because
                        // stopPlayback resets the estimate to -1.
                        videoBitrateEstimate = videoBitrateEstimate > 0L
                                ? videoBitrateEstimate + ((videoBitRate - videoBitrateEstimate) / 4L)
                                : videoBitRate;
                    }
                    if (audioBitRate > 0L) {
                        // Same quarter-step smoothing as the video estimate, so one noisy audio
                        // sample moves the value by only a quarter of the difference.
                        audioBitrateEstimate = audioBitrateEstimate > 0L
                                ? audioBitrateEstimate + ((audioBitRate - audioBitrateEstimate) / 4L)
                                : audioBitRate;
                    }
                    long bitRateFromPlayer = player2.getBitRate();
                    // Fills a missing video estimate from the player's total bitrate, but only
                    // while it exceeds the audio estimate. For example, a total of 3,000,000 with
                    // 200,000 audio gives 2,800,000. The audio fallback below does the same in
                    // reverse, so only one of the two can be derived per call.
                    if (videoBitrateEstimate <= 0L && bitRateFromPlayer > 0L
                            && audioBitrateEstimate > 0L
                            && bitRateFromPlayer > audioBitrateEstimate) {
                        videoBitrateEstimate = bitRateFromPlayer - audioBitrateEstimate;
                    }
                    if (audioBitrateEstimate <= 0L && bitRateFromPlayer > 0L
                            && videoBitrateEstimate > 0L
                            && bitRateFromPlayer > videoBitrateEstimate) {
                        audioBitrateEstimate = bitRateFromPlayer - videoBitrateEstimate;
                    }
                    if (videoBitrateEstimate > 0L) {
                        result.cacheBytes = videoBitrateEstimate;
                    }
                    if (audioBitrateEstimate > 0L) {
                        result.downloadBytes = audioBitrateEstimate;
                    }
                    // For non-live sources, positive byte counts from the active session replace
                    // the bitrate estimates set just above.
                    if (!sourceStreaming && activeStatsPlayer != null) {
                        long activeVideoCacheBytes = activeStatsPlayer.bufferedBytes(true);
                        long activeAudioCacheBytes = activeStatsPlayer.bufferedBytes(false);
                        if (activeVideoCacheBytes > 0L) {
                            result.cacheBytes = activeVideoCacheBytes;
                        }
                        if (activeAudioCacheBytes > 0L) {
                            result.downloadBytes = activeAudioCacheBytes;
                        }
                    }
                } catch (RuntimeException einfo) {
                    Log.w("MainActivity", "Unable to estimate IJK stream bitrates", einfo);
                }
            }
            if (isCastUrl(playingUrl)) {
                // Cast bitrates are used only while a host is set and the last update is under
                // 3000 ms old. Otherwise the player-derived values stay. A value of 0 still counts
                // as a valid cast rate.
                if (castHostUrl.length() > 0
                        && SystemClock.elapsedRealtime() - sessionAnchorTime < 3000L) {
                    if (castVideoBitrate >= 0L) {
                        result.cacheBytes = castVideoBitrate;
                    }
                    if (castAudioBitrate >= 0L) {
                        result.downloadBytes = castAudioBitrate;
                    }
                }
                long elapsedTime = SystemClock.elapsedRealtime();
                result.startTimeMs =
                        freshSample(elapsedTime, lastBandwidth, networkDelayMs);
                result.lastUpdateMs =
                        freshSample(elapsedTime, encodeDelayTime, encodeDelayMs);
                result.note = noticeText;
                result.bufferedMs =
                        freshSample(elapsedTime, lastInteractionTime, videoQueueDelayMs);
                result.elapsedMs =
                        freshSample(elapsedTime, lastProgressTime, videoSendDelayMs);
                result.endTimeMs = PlayerUtils.getLongOption(ijkMediaPlayer, 22002, -1L);
            }
        }
        return result;
    }

    public final void reloadCatalog() {
        this.startCatalogLoad(true);
    }

    /**
     * The lock is released only if held. The field is cleared even when release throws, so the
     * call is never repeated on the same lock.
     */
    public final void releaseMulticastLock() {
        if (this.multicastLock == null) {
            return;
        }
        try {
            if (this.multicastLock.isHeld()) {
                this.multicastLock.release();
            }
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Unable to release Wi-Fi multicast reception", e);
        }
        this.multicastLock = null;
    }

    /**
     * The preference is saved before the player is touched, so it persists even with no player.
     * Disabling deselects track types 4 and 3.
     */
    public final void setSubtitleEnabled(final boolean enabled) {
        SharedPreferences.Editor editor = this.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit();
        editor.putBoolean("media_subtitle_enabled", enabled).apply();
        if (!enabled) {
            stopResolver();
            if (mediaPlayer instanceof IjkMediaPlayer && this.videoRendered) {
                final IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
                deselectTrack(ijkPlayer, 4);
                deselectTrack(ijkPlayer, 3);
            }
        } else if (mediaPlayer instanceof IjkMediaPlayer && this.videoRendered) {
            final IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
            final int track = ijkPlayer.getSelectedTrack(3);
            // A live stream has no duration, so its position is recorded as -1.
            final long position = mediaPlayer.getDuration() > 0L ? mediaPlayer.getCurrentPosition() : -1L;
            final boolean playing = mediaPlayer.isPlaying();
            restoreSubtitleTrack(ijkPlayer, this.playingChannel);
            final int track2 = ijkPlayer.getSelectedTrack(3);
            // Position and play state are restored only when a different, valid track is now
            // selected.
            if (track2 >= 0 && track2 != track) {
                applySeekState(ijkPlayer, position, playing);
                scheduleTrackCheck(ijkPlayer, playing);
            }
        }
    }

    public final LinearLayout createButtonRow(Button primaryButton, Button secondaryButton) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL.
        linearLayout.setGravity(21);
        linearLayout.setPadding(0, dp(18), 0, 0);
        linearLayout.addView(primaryButton);
        if (secondaryButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(14);
            linearLayout.addView(secondaryButton, params);
        }
        return linearLayout;
    }

    /**
     * Auto refresh runs only with colour debug info shown and audio-only mode off.
     */
    public final boolean isAutoRefreshAllowed() {
        return showColorDebugInfo && !this.audioOnly;
    }

    public final void showOverlay(LinearLayout container) {
        if (this.overlayContainer == null || !(this.rootView instanceof ViewGroup)) {
            return;
        }
        // Overlay width is the screen width minus 48 dp, capped at 680 dp but never below 300 dp.
        // With dpToPx(1) giving 2, a 1920 px screen gets 1360 px and a 720 px screen gets 624 px.
        final int metricsWidth = this.getResources().getDisplayMetrics().widthPixels;
        final int overlayWidth = dp(300);
        final int maxOverlayWidth = dp(680);
        final int possibleWidth = metricsWidth - dp(48);
        final int expectedWidth = Math.min(maxOverlayWidth, possibleWidth);
        final int computedOverlayWidth = Math.max(overlayWidth, expectedWidth);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(computedOverlayWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        this.overlayContainer.addView(container, params);
        final ViewGroup root = (ViewGroup) this.rootView;
        // addView throws if overlayContainer already has a parent, so the overlay must be removed
        // before this is called again.
        root.addView(this.overlayContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.overlayContainer.bringToFront();
        // The cursor is raised after the overlay so it stays drawn above it.
        this.raiseFlyMouseCursor();
    }

    public final void startCatalogLoad(final boolean forceReload) {
        // Each load gets a new id, and the current catalogGeneration is read before the thread
        // starts.
        final int startupId = this.requestCounter.incrementAndGet();
        final int expectedGeneration = this.catalogGeneration;
        final Thread startupThread = new Thread(new ChannelCatalogLoader(this, forceReload, startupId, expectedGeneration), "channel-catalog-startup");
        startupThread.start();
    }

    public final void stopPlayback(boolean persistChannel) {
        ChannelInfo2 currentChannel;
        if (persistChannel) {
            try {
                currentChannel = this.getCurrentChannel();
            } catch (IllegalStateException ignored) {
                currentChannel = null;
            }
        } else {
            currentChannel = null;
        }
        // The poster is restored only when the caller asked to keep the channel and it still
        // matches sourceIndex. getCurrentChannel throwing IllegalStateException counts as no
        // channel.
        boolean shouldRestorePoster = persistChannel && currentChannel != null && this.isAudioOnlySource(currentChannel, this.sourceIndex);
        this.atLiveEdge = false;
        this.playbackStarted = false;
        if (this.detailText != null) {
            this.detailText.setVisibility(View.GONE);
        }
        this.seekState.target = -1L;
        this.seekState.pending = -1L;
        this.progressState2.targetPosition = -1L;
        this.progressState2.requestedAt = -1L;
        this.progressState2.completedAt = -1L;
        this.progressState2.completed = false;
        this.progressState2.statusText = "";
        if (this.decodeHintWorker != null) {
            this.decodeHintWorker.invalidate();
        }
        this.hintWatchStart = 0L;
        this.preloadSession = -1;
        if (this.pendingDecoderSwitch != null) {
            this.rootView.removeCallbacks(this.pendingDecoderSwitch);
            this.pendingDecoderSwitch = null;
        }
        if (this.attachTask != null) {
            this.channelCard.removeCallbacks(this.attachTask);
            this.attachTask = null;
        }
        if (this.detachTask != null) {
            this.channelCard.removeCallbacks(this.detachTask);
            this.detachTask = null;
        }
        this.releaseMulticastLock();
        this.clearTracking();
        this.overlayTimeoutTask.lock = null;
        this.cpuStatsPoller.stopPolling();
        this.audioOnly = false;
        if (this.audioArtworkView != null) {
            this.audioArtworkView.clearUi(persistChannel);
        }
        if (shouldRestorePoster && this.audioArtworkView != null) {
            RadioUi ui = this.audioArtworkView.ui;
            if (ui != null ? !ui.hasPendingPresentation() : !this.audioArtworkView.pending) {
                this.showAudioCover(currentChannel);
            }

            this.audioArtworkView.setPlaying(false);
        }

        // The field is cleared before the interrupt, so code that checks playbackThread sees no
        // thread while the old one is winding down.
        Thread savedPlaybackThread = this.remoteResolveThread;
        this.remoteResolveThread = null;
        if (savedPlaybackThread != null) {
            savedPlaybackThread.interrupt();
        }

        this.castDeviceId = "";
        // The lease target is cleared in finally, so a lock whose release throws is still dropped
        // and never released twice.
        MediaFormatWrapper lease = this.castNetworkLease;
        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) lease.target;
        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) {
                    ((WifiManager.WifiLock) lease.target).release();
                }
            } catch (final RuntimeException e) {
                Log.w("CastNetworkLease", "Wi-Fi lock release", e);
            } finally {
                lease.target = null;
            }
        }

        ++this.trackCheckGeneration;
        this.stopResolver();
        this.subtitleTracks = null;
        this.ijkPlayer = null;
        this.videoRendered = false;
        this.firstFrameRendered = false;
        this.pendingSourceIndex = -1;
        this.softwareDecode = false;
        this.buffering = false;
        this.timeShiftPaused = false;
        this.defaultStatusText = "";
        this.handledFailureSession = -1;
        ++this.playbackGeneration;
        this.hasPlayedOnce = false;
        this.lastPosition = -1L;
        this.lastPositionTime = 0L;
        this.lastVideoFrameTime = 0L;
        // -1 marks "no estimate", so the next positive sample is adopted directly rather than
        // smoothed.
        this.videoBitrateEstimate = -1L;
        this.audioBitrateEstimate = -1L;
        this.playbackStats.reset();
        this.preloadPlayer = null;
        this.standbyPlayer = null;
        this.cachedStreamInfo2 = null;
        this.externalSpeed = -1L;
        this.resetSampling();
        this.clearHints();
        if (this.bitrateView != null && this.showNetworkSpeed) {
            this.bitrateView.setText("--");
        }
        if (this.infoView != null) {
            this.rootView.removeCallbacks(this.refreshTask);
            this.setTextIfChanged(this.infoView, "--");
        }
        // mediaPlayer is cleared before the release is queued, so nothing on this thread reaches a
        // player that is being released. Each release gets a fresh latch, stored in initLatch.
        if (this.mediaPlayer != null) {
            final AbstractMediaPlayer player = this.mediaPlayer;
            this.mediaPlayer = null;
            final long now = SystemClock.elapsedRealtime();
            final boolean systemPlayer = player instanceof tv.danmaku.ijk.media.player.AndroidMediaPlayer;
            if (systemPlayer) {
                final HlsPlayer session = this.activeStatsPlayer;
                if (session != null) {
                    session.close();
                }
            }
            final int session = this.currentSession;
            final CountDownLatch latch = this.initLatch = new CountDownLatch(1);
            final long releaseStart = SystemClock.elapsedRealtime();
            this.startupTimer.recordEvent(session, "release-begin", releaseStart);
            final PlayerTask r = new PlayerTask(this, player, latch, session, releaseStart);
            // System players are released on their own executor with a timeout check.
            if (systemPlayer) {
                // retryCount acts as the release generation. The 8000 ms check posted below
                // carries the same number, so a later release makes an earlier check stale.
                this.releasePending = true;
                ++this.retryCount;
                final int releaseGeneration = this.retryCount;
                detachExecutor.execute(new TaskRunnable2(this, r, releaseGeneration, 1));
                this.channelCard.postDelayed(new HideDelayTask(this, releaseGeneration, 0), 8000L);
            } else {
                // Non-system players go to releaseExecutor. Being single-threaded, it releases
                // them one at a time in request order.
                releaseExecutor.execute(r);
            }
            Log.i("MainActivity", "Player detach request=" + session + " tookMs=" + (SystemClock.elapsedRealtime() - now));
        }
        this.playingChannel = null;
        this.playingUrl = null;
    }

    /**
     * Releases the player (through stopPlayback) when one is set. keepSession true keeps the
     * channel shown and the HLS proxy, which its callers reset or suspend for the next open;
     * false also closes the proxy and lets it go, and gives up audio focus, as playback is given up.
     */
    public final void releasePlayer(boolean keepSession) {
        if (mediaPlayer != null) {
            stopPlayback(keepSession);
        }
        if (!keepSession) {
            HlsPlayer session = activeStatsPlayer;
            if (session != null) {
                session.close();
                activeStatsPlayer = null;
            }
            stopPlayback2();
        }
    }

    public final void releasePlayer() {
        releasePlayer(false);
    }

    public final void setActive2(boolean active) {
        final ChannelPluginHost page = this.channelPage;
        // A plugin page that fails to change state leaves its web view as it is.
        pluginPage:
        if (page != null) {
            if (page.channelPlugin instanceof ChannelPlugin.NativePage) {
                try {
                    ((ChannelPlugin.NativePage) page.channelPlugin).setActive(active);
                } catch (final RuntimeException | LinkageError e) {
                    page.onPluginError("active", e);
                    break pluginPage;
                }
            }
            if (page.webView != null) {
                if (active) {
                    page.webView.onResume();
                } else {
                    page.updatePlugin(0L, false);
                    page.webView.onPause();
                }
            }
        }
        if (this.audioArtworkView != null) {
            this.audioArtworkView.setActive(active);
        }
        if (this.mediaSessionHelper != null) {
            ((MediaSession) this.mediaSessionHelper.session).setActive(active);
        }
        if (this.webSourceView != null) {
            if (active) {
                if (this.webSourceView.launcher.active) {
                    // With a session present, activation is deferred by 300 ms. Deactivation with
                    // a session leaves the view unchanged.
                    this.webSourceView.postDelayed(new DeferredAction(this.webSourceView, 1), 300L);
                } else {
                    this.webSourceView.suspended = false;
                    this.webSourceView.updatePageActivity();
                }
            } else if (!this.webSourceView.launcher.active) {
                this.webSourceView.suspended = true;
                this.webSourceView.updatePageActivity();
            }
        }
    }

    public final Button createButton(String label) {
        final Button button = new Button(this);
        button.setText(label);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text follows the user's font scale.
        button.setTextSize(2, 18.0f);
        button.setMinWidth(this.dp(150));
        button.setMinHeight(this.dp(58));
        button.setPadding(this.dp(20), this.dp(8), this.dp(20), this.dp(8));
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        return button;
    }

    public final void putWebChannelState(JSONObject object) throws JSONException {
        WebSourceView view = webSourceView;
        int webSourceShown;
        // The web source view takes precedence over the web channel. With neither showing, nothing
        // is written.
        if (view != null && view.isPageOpen()) {
            webSourceShown = 1;
        } else {
            webSourceShown = 0;
        }
        int webChannelShown = webSourceShown == 0 && permissionRequested && activeSniff != null ? 1 : 0;
        if (webSourceShown == 0 && webChannelShown == 0) {
            return;
        }
        int[] position = findCurrentChannelIndexes();
        // Web entries always report zero sources.
        object.put("name", webSourceShown != 0 ? webSourceView.channelName : sniffPageUrl)
                .put("group", webSourceShown != 0 ? webSourceView.groupName : sniffUserAgent)
                .put("channelUrl", webSourceShown != 0 ? webSourceView.source : sniffPageTitle)
                .put("channelType", "web").put("groupIndex", position[0])
                .put("channelIndex", position[1]).put("sourceCount", 0).put("sourceIndex", 0);
    }

    public final Paint textPaint(float sizeSp) {
        Paint paint = this.textPaint;
        // Unit 2 is sp, scaled by fontScale. The same Paint object is returned each time, so its
        // size holds only until the next call.
        paint.setTextSize(TypedValue.applyDimension(2, sizeSp * uiScaleFactor, getResources().getDisplayMetrics()));
        return paint;
    }

    public final void focusEntryList() {
        if (epgEnabled && epgAdapter.programs.size() != 0) {
            epgListActive = true;
            setSubListVisible(false);
            epgList.requestFocusFromTouch();
            epgList.requestFocus();
            if (epgAdapter.programs.size() > 0) {
                int checkedItemPosition = epgList.getCheckedItemPosition();
                ListViewSelectionScroller keeper = channelListTracker;
                // The position falls back from the keeper's selection to the checked item, then to
                // the adapter's current index, and is never below 0.
                int selected = keeper.selectionOr(checkedItemPosition);
                int position = selected < 0 ? Math.max(0, epgAdapter.currentIndex()) : selected;
                int firstVisiblePosition = epgList.getFirstVisiblePosition();
                // An active keeper's remembered first row is used instead of the list's.
                int first = keeper.attached ? keeper.firstVisiblePosition : firstVisiblePosition;
                ListView view = epgList;
                int size = epgAdapter.programs.size();
                int rowHeight = measureListItemHeight(epgList);
                channelListTracker.setSelectionAt(view, size, position, first, rowHeight);
                updateProgramTitle();
                return;
            }
            statusView.setFocusableInTouchMode(true);
            statusView.requestFocus();
        }
    }

    public final void logSwitchStage(int requestId, String stage) {
        // Only the timed request logs, and only while switchStartTime is set. Elapsed time counts
        // from that start.
        if (requestId == timedRequestId && switchStartTime > 0L) {
            startupTimer.mark(requestId, stage, SystemClock.elapsedRealtime());
            Log.i("MainActivity",
                    "Channel switch stage=" + stage + " request=" + requestId + " elapsedMs="
                    + (SystemClock.elapsedRealtime() - switchStartTime));
        }
    }

    public final void saveChannelListPosition() {
        if (channelList != null) {
            ChannelInfo2[] channels = this.channels;
            if (channels != null && channels.length != 0) {
                View view = listPanel;
                // The position is saved only while the menu is on screen, so a hidden list does
                // not overwrite it.
                if (view != null && view.isShown()) {
                    int selectedItemPosition = channelList.getSelectedItemPosition();
                    ListViewSelectionScroller keeper = this.groupSelection;
                    // The keeper's own selection wins, then the list's selected item, then the
                    // checked item.
                    int selected = keeper.selectionOr(selectedItemPosition);
                    if (selected < 0) {
                        selected = channelList.getCheckedItemPosition();
                    }
                    if (selected >= 0) {
                        ChannelInfo2[] current = this.channels;
                        // An index past the current array is dropped.
                        if (selected < current.length) {
                            TrackMeta position = new TrackMeta();
                            position.format = selected;
                            // The index and the channel key are both stored, so the position can
                            // still be found by key if the list changes.
                            position.title = sourceSignature(current[selected]);
                            int length = this.channels.length;
                            int firstVisiblePosition = channelList.getFirstVisiblePosition();
                            // first is clamped to 0..length-1. For example, length 10 and a first
                            // visible row of 12 give 9.
                            int first = position.bitrate = Math.max(0, Math.min(length - 1, keeper.attached ? keeper.firstVisiblePosition : firstVisiblePosition));
                            position.codec = sourceSignature(this.channels[first]);
                            View childAt = channelList.getChildAt(0);
                            // The offset is the top of the first visible child minus the top
                            // padding. It is negative when that row is scrolled partly out.
                            position.duration = childAt == null ? 0 : childAt.getTop() - channelList.getPaddingTop();
                            // hasSelection records only whether the keeper itself held a
                            // selection.
                            position.isLive = keeper.selectionOr(-1) >= 0;
                            putBoundedCache(channelPositions, channelPositionKey, position);
                        }
                    }
                }
            }
        }
    }

    public final void showBackPrompt(boolean closeWebPrompt) {
        PlaybackOverlayView panel = this.playbackOverlay;
        if (panel != null) {
            panel.dismiss();
        }
        // The flag picks both the text and the button label; true means the prompt is about
        // closing the web view.
        this.closeWebPrompt = closeWebPrompt;
        backPromptText.setText(closeWebPrompt ? app.tv.R.string.press_back_again_to_close_web : app.tv.R.string.back_navigation_prompt);
        backPromptOk.setText(closeWebPrompt ? app.tv.R.string.cancel : app.tv.R.string.confirm);
        View prompt = backNavigationPrompt;
        ActivityTaskRunner hider = this.hideMenuRunnable;
        // Removing the pending hider first restarts the 5 s timeout on every show.
        prompt.removeCallbacks(hider);
        backNavigationPrompt.setVisibility(View.VISIBLE);
        backNavigationPrompt.bringToFront();
        clearOverlayState();
        backPromptOk.requestFocus();
        backNavigationPrompt.postDelayed(hider, 5000L);
    }

    public final int dp(int value) {
        // For example, 10 at density 1.5 gives 15.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final float getDensityScale() {
        return getResources().getDisplayMetrics().density;
    }

    /** A system dimension (e.g. "status_bar_height") in pixels, or the fallback when the platform has none. */
    public final int getSystemDimen(int fallback, String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id <= 0) {
            return fallback;
        }
        try {
            return getResources().getDimensionPixelSize(id);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public final void jumpToChannelNumber() {
        if (channelNumberInput.length() != 0) {
            String input = channelNumberInput;
            // The input is cleared before the search, so a number that is not found does not stay
            // in the buffer.
            clearChannelInput();
            ChannelInfo2[] allChannels = ChannelGuide.cctvChannels;
            int[] position = null;
            search: {
                int number;
                int group;
                int count;
                try {
                    // Non-numeric, overflowing, zero or negative input goes to the not-found
                    // message.
                    number = Integer.parseInt(input);
                    if (number <= 0) {
                        break search;
                    }
                    group = 0;
                    count = 0;
                } catch (NumberFormatException e) {
                    break search;
                }
                // Channel numbers run across all groups, skipping groups of type 4.
                groups: for (; group < ChannelGuide.groupList.length; group++) {
                    ChannelGroup channelGroup = ChannelGuide.groupList[group];
                    if (channelGroup.type != 4) {
                        for (int index = 0; index < channelGroup.channels.length; index++) {
                            // Numbering is 1-based across the counted groups. For example, group
                            // sizes 3, then a type-4 group of 5, then 4: number 5 is group 2,
                            // index 1.
                            if (++count == number) {
                                position = new int[]{group, index};
                                break groups;
                            }
                        }
                    }
                }
            }
            // Numbers past the last channel also end here.
            if (position == null) {
                showMessage(getCurrentChannel().name, "\u6ca1\u6709\u9891\u9053\u53f7 " + input);
                return;
            }
            // groupIndex is set first because selectChannel receives only the index within the
            // group.
            channelGroupIndex = position[0];
            selectSource(position[1], 0);
        }
    }

    public final void onVideoReady(tv.danmaku.ijk.media.player.AndroidMediaPlayer source, ChannelInfo2 channel, int requestId, boolean firstFrame) {
        // Callbacks from a replaced player or an older request are ignored.
        if (mediaPlayer == source && requestId == currentSession) {
            // first-frame is logged once per request, even if the player reports it again.
            if (firstFrame && this.firstFrameRequestId != requestId) {
                this.firstFrameRequestId = requestId;
                logSwitchStage(requestId, "first-frame");
            }
            // Ready handling runs once until videoReady is cleared.
            if (!videoRendered) {
                // Readiness reported without a first-frame event is logged as inferred.
                if (!firstFrame) {
                    logSwitchStage(requestId, "video-ready-inferred");
                }
                videoRendered = true;
                lastVideoFrameTime = SystemClock.elapsedRealtime();
                selectedTrack = requestId;
                onLoadReady(requestId);
                clearErrorOnUi();
                markSessionActive(requestId);
                rememberLastChannel(channel, requestId);
                refreshInfoText();
                scheduleHideOverlay();
            }
        }
    }

    public final void saveEntryListPosition() {
        if (epgList != null) {
            EpgProgramAdapter adapter = this.epgAdapter;
            // Nothing is saved for an empty adapter, an empty key, or a list not on screen.
            if (adapter != null && adapter.programs.size() != 0 && entryPositionKey.length() != 0 && epgList.isShown()) {
                int selectedItemPosition = epgList.getSelectedItemPosition();
                ListViewSelectionScroller keeper = channelListTracker;
                int selected = keeper.selectionOr(selectedItemPosition);
                if (selected < 0) {
                    selected = epgList.getCheckedItemPosition();
                }
                TimeSpan item = this.epgAdapter.getItem(selected);
                // Nothing is saved when getItem gives null for the resolved position.
                if (item != null) {
                    TrackMeta position = new TrackMeta();
                    position.format = selected;
                    // Entries are keyed by their id as a string.
                    position.title = item.id;
                    int size = this.epgAdapter.programs.size();
                    int firstVisiblePosition = epgList.getFirstVisiblePosition();
                    int first = position.bitrate = Math.max(0, Math.min(size - 1, keeper.attached ? keeper.firstVisiblePosition : firstVisiblePosition));
                    position.codec = this.epgAdapter.getItem(first).id;
                    View childAt = epgList.getChildAt(0);
                    position.duration = childAt == null ? 0 : childAt.getTop() - epgList.getPaddingTop();
                    position.isLive = keeper.selectionOr(-1) >= 0;
                    putBoundedCache(entryPositions, entryPositionKey, position);
                }
            }
        }
    }

    public final void showToast(String text) {
        Toast toast = this.hintToast;
        if (toast != null) {
            toast.cancel();
        }
        (this.hintToast = Toast.makeText(this, text, Toast.LENGTH_LONG)).show();
    }

    public final TextView createText(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        // A null text shows as empty.
        view.setText(text == null ? "" : text);
        view.setTextColor(color);
        // Unit 2 is sp; fontScale is not applied here.
        view.setTextSize(2, sizeSp);
        view.setLineSpacing(0.0F, 1.12F);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, 1);
        }
        return view;
    }

    public final void refreshOverlays() {
        // The refresher is removed before being posted again, so repeated calls keep a single
        // refresh loop.
        rootView.removeCallbacks(progressRunnable);
        layoutClockView(rootView.getWidth(), rootView.getHeight());
        clockView.setVisibility(showDate ? View.VISIBLE : View.GONE);
        subtitleView.setVisibility(View.GONE);
        updateRendering();
        applyStatsVisibility();
        // The refresher is posted only while speed or stats are shown.
        if (!showDate && !showPlaybackPosition) {
            return;
        }
        rootView.post(progressRunnable);
    }

    // Writes the current time into the clock in the chosen date_time_format, as the clock tick
    // (ActivityTaskRunner 26) does, so a relaid or refreshed clock does not wait for the next tick.
    public final void refreshClock() {
        TextView clock = clockView;
        if (clock == null || !showDate) {
            return;
        }
        String pattern;
        if ("time_only".equals(dateTimeFormat)) {
            pattern = "HH:mm:ss";
        } else if ("time_week".equals(dateTimeFormat)) {
            pattern = "HH:mm:ss EEEE";
        } else if ("time_date_week".equals(dateTimeFormat)) {
            pattern = "HH:mm:ss yyyy年MM月dd日 EEEE";
        } else if ("week_date_time".equals(dateTimeFormat)) {
            pattern = "EEEE yyyy年MM月dd日 HH:mm:ss";
        } else {
            pattern = "yyyy年MM月dd日 HH:mm:ss EEEE";
        }
        setTextIfChanged(clock, new SimpleDateFormat(pattern, Locale.CHINA).format(new Date()));
    }

    public final void onLoadReady(int requestId) {
        // Timing is logged only for the current request, and only when it is the one being timed.
        if (requestId == currentSession && requestId == timedRequestId && switchStartTime > 0L) {
            PlaybackTimer timer = startupTimer;
            int alreadyReady;
            // The timer is checked under its own lock. A readyTime of 0 or more for this request
            // means load-ready was already logged, so it is logged once.
            synchronized (timer) {
                alreadyReady = requestId == timer.requestId && timer.readyTime >= 0L ? 1 : 0;
            }
            if (alreadyReady == 0) {
                logSwitchStage(requestId, "load-ready");
                Log.i("MainActivity", "Channel startup timing request=" + requestId + " " + startupTimer.summary(requestId));
                if (shouldShowDebugOverlay()) {
                    updatePlaybackInfo();
                    return;
                }
            }
        }
    }

    // Switches decoders for 1080i streams near 25 fps; on live HLS the switch waits for the next segment.
    public final boolean maybeSwitchDecoder(PlaybackStats info) {
        // Checks run only above API 19, once video is ready, with an IjkMediaPlayer and no switch
        // already pending.
        if (Build.VERSION.SDK_INT > 19 && prepared && videoRendered && mediaPlayer instanceof IjkMediaPlayer && pendingDecoderSwitch == null) {
            boolean confirming;
            // Confirming means this request already switched at a known frame rate and the result
            // is being verified. Otherwise a request that already switched is not checked again.
            if (decoderHintIndex == currentSession && knownDecoderScore > 0.0F && softwareDecode) {
                confirming = true;
            } else {
                confirming = false;
            }
            int hardwareDecoder;
            if (info.errorCode == 2) {
                hardwareDecoder = 1;
            } else {
                hardwareDecoder = 0;
            }
            if (confirming || decoderHintIndex != currentSession) {
                int interlaced1080;
                float frameRate;
                // Only auto mode qualifies, and only on the hardware decoder unless confirming.
                // Audio-only, stalled, paused and timeshifted playback are excluded, as are rates
                // outside 24 to 26 fps.
                if ("auto".equals(decodeMode) && (confirming || hardwareDecoder != 0) && !audioOnly && !buffering && mediaPlayer.isPlaying() && activeCatchup == null && info.videoHeight == 1080
                        && "interlaced".equals(info.state.scanType) && (frameRate = info.frameRate) >= 24.0F && frameRate <= 26.0F) {
                    interlaced1080 = 1;
                } else {
                    interlaced1080 = 0;
                }
                float rememberedRate;
                if (interlaced1080 != 0 && hardwareDecoder != 0) {
                    // The remembered rate is read only on the hardware decoder with a 1080i stream
                    // near 25 fps. Any stored value above zero skips stutter detection.
                    this.lastHintKey = buildInterlacedClassKey(info);
                    rememberedRate = getSharedPreferences("tv_player", Context.MODE_PRIVATE).getFloat(this.lastHintKey, 0.0F);
                } else {
                    rememberedRate = 0.0F;
                }
                long cachedDuration;
                long currentPosition;
                if (interlaced1080 != 0) {
                    IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
                    currentPosition = ijkPlayer.getCurrentPosition();
                    cachedDuration = ijkPlayer.getVideoCachedDuration();
                } else {
                    cachedDuration = 0L;
                    currentPosition = 0L;
                }
                // While confirming, the expected rate comes from the measured display rate: below
                // 95% of the rate used for the switch it is 25, otherwise 50. With switchFrameRate
                // 50 the cutoff is 47.5, so a display rate of 25 expects 25.
                float targetRate = confirming ? info.speedFactor < knownDecoderScore * 0.95F ? 25.0F : 50.0F : info.speedFactor;
                // A confirmed switch is stored under the per-stream key, so later plays of the
                // same stream can switch without waiting for stutter. The detector is fed only
                // once at least 300 ms of video is cached.
                if (confirming && this.confirmDetector.check(mediaPlayer, SystemClock.elapsedRealtime(), currentPosition,
                        interlaced1080 != 0 && cachedDuration >= 300L, info.speedFactor >= 40.0F ? 25.0F : 50.0F)) {
                    getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putFloat(this.lastHintKey, knownDecoderScore).apply();
                    Log.i("MainActivity", "Remembering confirmed 1080i software decoder preference");
                }
                boolean useRemembered;
                if (rememberedRate > 0.0F) {
                    useRemembered = true;
                } else {
                    useRemembered = false;
                }
                // Stutter is judged only with at least 300 ms cached and a display rate of 1 fps
                // or more, so a starved buffer or a zero rate does not count.
                if (useRemembered || this.stutterDetector.check(mediaPlayer, SystemClock.elapsedRealtime(), currentPosition,
                        interlaced1080 != 0 && cachedDuration >= 300L && info.speedFactor >= 1.0F, targetRate)) {
                    ChannelInfo2 channel = playingChannel;
                    String url = playingUrl;
                    if (channel != null && url != null) {
                        AbstractMediaPlayer currentPlayer = mediaPlayer;
                        int requestId = currentSession;
                        HlsPlayer session = this.activeStatsPlayer;
                        long duration = mediaPlayer.getDuration();
                        String noPlaylist = null;
                        long[] switchPoint;
                        // On a live HLS stream (duration not positive), the switch waits for the
                        // next segment boundary. Segment durations are added up from firstSequence
                        // until they pass the current position. For example, three 6000 ms
                        // segments and a position of 13000 reach 18000 at the third, so the switch
                        // lands on firstSequence+3 with 5000 ms left.
                        if (duration <= 0L && this.activeStatsPlayer != null && isHlsUrl(url)) {
                            SegmentTimeline timeline = this.activeStatsPlayer.timeline;
                            search: {
                                // The timeline is read under its own lock. A closed timeline, a
                                // negative first sequence or a missing duration leaves switchPoint
                                // null, and the switch then runs at once.
                                synchronized (timeline) {
                                    if (!timeline.closed) {
                                        long sequence = timeline.firstSequence;
                                        if (sequence >= 0L && currentPosition >= 0L) {
                                            long elapsed = 0L;
                                            while (true) {
                                                Long segmentDuration = timeline.durations.get(sequence);
                                                if (segmentDuration == null) {
                                                    break;
                                                }
                                                elapsed += segmentDuration;
                                                if (elapsed > currentPosition) {
                                                    AbstractMap durations = timeline.durations;
                                                    long nextSequence = sequence + 1L;
                                                    // A boundary counts only when the next sequence is
                                                    // already listed; otherwise the switch runs
                                                    // immediately.
                                                    switchPoint = durations.containsKey(Long.valueOf(nextSequence))
                                                            ? new long[]{nextSequence, elapsed - currentPosition} : null;
                                                    break search;
                                                }
                                                sequence += 1L;
                                            }
                                        }
                                    }
                                }
                                switchPoint = null;
                            }
                        } else {
                            switchPoint = null;
                        }
                        String playlistUrl = switchPoint != null ? this.activeStatsPlayer.timeline.playlistUrl() : noPlaylist;
                        long noPosition = -1L;
                        long switchSequence;
                        if (switchPoint == null) {
                            switchSequence = -1L;
                        } else {
                            switchSequence = switchPoint[0];
                        }
                        long switchPosition = switchPoint != null ? currentPosition + switchPoint[1] : noPosition;
                        // The switch gets 10 s past the boundary. For example, 5000 ms to the
                        // boundary gives a deadline 15 s from now; with no boundary the 10 s start
                        // now.
                        long deadline = SystemClock.elapsedRealtime() + (switchPoint == null ? 0L : switchPoint[1]) + 10000L;
                        float rate = useRemembered ? rememberedRate : info.speedFactor;
                        SoftwareFallbackTask decoderSwitch = new SoftwareFallbackTask(this, currentPlayer, requestId, session, switchPosition, deadline, confirming, rate, info, useRemembered, switchSequence, playlistUrl, channel, url);
                        // A scheduled switch is held in pendingDecoderSwitch, which blocks every
                        // later check at the top of this method until it is cleared.
                        if (switchPoint != null) {
                            pendingDecoderSwitch = decoderSwitch;
                            Log.i("MainActivity",
                                    "Scheduling decoder change at next HLS sequence=" + switchSequence + " remainingMs=" + switchPoint[1]);
                            this.rootView.postDelayed(decoderSwitch, switchPoint[1]);
                            return true;
                        }
                        decoderSwitch.run();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void saveTrackPreference(String value, boolean audio) {
        SharedPreferences.Editor editor = getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                .putString(audio ? KeyHasher.hash("audio", playingUrl) : "media_subtitle_global", value);
        if (!audio) {
            editor.putBoolean("media_subtitle_enabled", true);
        }
        editor.apply();
    }

    public final void showMessage(String title, String message) {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(new MessageTask(this, title, message, 0));
    }

    public final void updateRendering() {
        HlsPlayer session = this.activeStatsPlayer;
        int visible = 0;
        // Rendering is off when the overlay cannot render. It stays on only while the player is the
        // system player (AndroidMediaPlayer).
        if (session != null && !shouldShowDebugOverlay()) {
            this.activeStatsPlayer.renderEnabled = false;
        } else if (this.activeStatsPlayer != null) {
            if (mediaPlayer instanceof tv.danmaku.ijk.media.player.AndroidMediaPlayer) {
                this.activeStatsPlayer.enableRendering();
            } else {
                this.activeStatsPlayer.renderEnabled = false;
            }
        }
        View view = statsText;
        if (view != null) {
            view.setVisibility(!shouldShowDebugOverlay() ? View.GONE : visible);
            // The size is kept at least 1, so a container not yet laid out never gives zero.
            updateSubtitleLayout(Math.max(1, rootView.getWidth()), Math.max(1, rootView.getHeight()));
            if (shouldShowDebugOverlay()) {
                layoutClockView(rootView.getWidth(), rootView.getHeight());
                updatePlaybackInfo();
            }
        }
    }

    public final void onPlaybackStopped() {
        atLiveEdge = true;
        playbackStarted = true;
        buffering = false;
        // playbackGeneration changes on every stop.
        playbackGeneration++;
        SeekState tracker = this.seekState;
        // A value of -1 means no sample, so both meters start over on the next playback.
        tracker.target = -1L;
        tracker.pending = -1L;
        ProgressState meter = this.progressState2;
        meter.targetPosition = -1L;
        meter.requestedAt = -1L;
        meter.completedAt = -1L;
        meter.completed = false;
        meter.statusText = "";
        clearErrorOnUi();
        AudioArtworkView artwork = audioArtworkView;
        if (artwork != null) {
            artwork.setPlaying(false);
        }
        refreshInfoText();
        updatePlaybackInfo();
        updateControls();
    }

    // The playback controls, once created, show the speed and the catch-up button as they are now.
    public final void updateControls() {
        PlaybackOverlayView overlay = playbackOverlay;
        if (overlay != null) {
            overlay.updateControls();
        }
    }

    public final String artworkKey() {
        // Returns the empty string unless audio-only playback has a cover. The key includes
        // playbackKey, so it changes with the request, channel and source.
        if (audioOnly) {
            AudioArtworkView artwork = audioArtworkView;
            if (artwork != null) {
                RadioUi radioUi = artwork.ui;
                if ((radioUi != null ? radioUi.cover() : artwork.cover) != null) {
                    return playbackKey() + ":" + audioArtworkView.generation;
                }
            }
        }
        return "";
    }

    public final JSONObject recordingInfo(ChannelInfo2 channel) throws JSONException {
        String url;
        // The URL is used only when this channel is the one playing.
        if (playingChannel == channel && playingUrl != null && playingUrl.length() > 0) {
            url = playingUrl;
        } else {
            url = null;
        }
        boolean fallback = false;
        int hasUrl;
        if (url != null) {
            hasUrl = 1;
        } else {
            hasUrl = 0;
        }
        int direct;
        check: {
            if (hasUrl != 0) {
                if (url != null) {
                    String lower = url.trim().toLowerCase(Locale.US);
                    // Local, multicast, UDP and RTP URLs are always reported as direct.
                    if (WebSourceView.isLocalUrl(lower) || isMulticastAddress(lower) || lower.startsWith("udp://") || lower.startsWith("rtp://")) {
                        direct = 1;
                        break check;
                    }
                }
                // Other URLs are direct only when they equal directUrl for the playing channel.
                if (playingChannel != channel || !url.equals(cachedStreamUrl)) {
                    direct = 0;
                } else {
                    direct = 1;
                }
            } else {
                direct = 0;
            }
        }
        // available needs a playing URL for this channel plus either direct mode or a stream
        // session. sourceUrl is empty in proxy mode.
        return new JSONObject().put("available", hasUrl != 0 && (direct != 0 || activeStatsPlayer != null) ? true : fallback).put("sourceIndex", sourceIndex)
                .put("sourceMode", direct != 0 ? "direct" : "proxy").put("sourceUrl", direct == 0 ? "" : url)
                .put("playlistPath", "/api/recording/playlist");
    }

    public final void showInfoPanel() {
        refreshInfoText();
        if (isWebSourceShown()) {
            channelCard.setVisibility(View.GONE);
            return;
        }
        AudioArtworkView artwork = audioArtworkView;
        if (artwork != null) {
            RadioUi radioUi = artwork.ui;
            // The panel stays hidden during a radio transition, or while paused with a pending
            // seek; infoPanelSuppressed records this.
            if (radioUi != null && radioUi.isTransitionRunning() || isPlaybackPaused() && cursorIndex >= 0) {
                fastStartMode = true;
                channelCard.removeCallbacks(hideOverlayTask);
                channelCard.setVisibility(View.GONE);
                return;
            }
        }
        fastStartMode = false;
        // The panel is not shown over the menu or an open settings panel.
        if (listPanel.getVisibility() != View.VISIBLE) {
            PlaybackOverlayView panel = this.playbackOverlay;
            if (panel == null || !panel.isShowing()) {
                layoutChannelCard();
                // Alpha and translation are reset so the panel appears fully in place when made
                // visible.
                if (channelCard.getVisibility() != View.VISIBLE) {
                    channelCard.setAlpha(1.0F);
                    channelCard.setTranslationY(0.0F);
                    channelCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void applyExtraGroupState() {
        boolean enabled = epgEnabled2;
        boolean fallback = false;
        // Disabling the extra group also closes its panel, so enabling it again starts with the
        // panel closed.
        if (!enabled) {
            epgEnabled = false;
        }
        View header = this.epgToggle;
        if (header != null) {
            header.setVisibility(epgEnabled2 ? View.VISIBLE : View.GONE);
        }
        if (epgColumn != null) {
            setEpgVisible(epgEnabled2 && epgEnabled ? true : fallback);
        }
        ChannelListAdapter adapter = groupAdapter;
        if (adapter != null) {
            // The adapter drops the programme guide while it is disabled.
            adapter.programResolver = epgEnabled2 ? cacheStore : null;
            groupAdapter.notifyDataSetChanged();
        }
        View view = listPanel;
        // The columns are relaid only when the menu is visible.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            layoutColumns();
        }
    }

    public final void setupListListeners() {
        // Without a theme selector, the lists get a transparent one.
        if (UiTheme.listSelector == null) {
            groupList.setSelector(new ColorDrawable(0));
            channelList.setSelector(new ColorDrawable(0));
            epgList.setSelector(new ColorDrawable(0));
        }
        startupLatch touchHandler = new startupLatch(this);
        ActivityHoverListener hoverHandler = new ActivityHoverListener(this, 0);
        listPanel.setOnTouchListener(touchHandler);
        groupList.setOnTouchListener(touchHandler);
        channelList.setOnTouchListener(touchHandler);
        epgList.setOnTouchListener(touchHandler);
        epgToggle.setOnTouchListener(touchHandler);
        favoriteButton.setOnTouchListener(touchHandler);
        listPanel.setOnHoverListener(hoverHandler);
        epgList.setOnHoverListener(hoverHandler);
        // The group and channel lists get their own hover handlers; the other views share one.
        groupList.setOnHoverListener(new ActivityHoverListener(this, 1));
        channelList.setOnHoverListener(new ActivityHoverListener(this, 2));
    }

    public final void forwardKey(int keyCode) {
        String receiver = this.castHostUrl;
        // An empty receiverUrl turns forwarding off. The send runs on its own thread, off the UI
        // thread.
        if (receiver.length() != 0 && isNavigationKey(keyCode)) {
            new Thread(new KeyForwardTask(this, keyCode, receiver), "receiver-key-forward").start();
        }
    }

    public final String playbackKey() {
        // The key changes when the request, group, channel or source serial changes.
        return currentSession + ":" + channelGroupIndex + ":" + channelIndex + ":" + webReturnCount;
    }

    public final void removeOverlayContainer() {
        View container = this.overlayContainer;
        if (container == null) {
            return;
        }
        ViewParent parent = container.getParent();
        // Detaches only from a ViewGroup parent. The field is cleared either way, so repeated
        // calls do nothing.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.overlayContainer);
        }
        this.overlayContainer = null;
    }

    public final void selectGroup(int index) {
        saveChannelListPosition();
        saveEntryListPosition();
        // Scroll helpers are unbound before the adapters switch data and are rebound only in the
        // centered branch below.
        this.groupSelection.unbindList();
        channelListTracker.unbindList();
        int selectionTop = 0;
        subListVisible = false;
        // The raw index goes through wrapGroupIndex before it is used to index the groups array.
        this.groupIndex = ChannelGuide.wrapGroupIndex(index);
        ChannelGroup group = ChannelGuide.groupList[this.groupIndex];
        // Index 0 of the result is compared with the group, 1 is the channel and 2 the source.
        int[] playing = findCurrentChannelIndexes();
        boolean playingHere = this.groupIndex == playing[0];
        TrackMeta meta = (TrackMeta) this.channelPositions.get(groupKeyOf(group));
        int channelTop;
        // With no saved position, select the playing channel when it is in this group, otherwise
        // the first row. The max guards a -1 position.
        if (meta == null) {
            channelTop = playingHere ? Math.max(0, playing[1]) : 0;
        } else {
            channelTop = findSourceIndex(meta.format, meta.title, group.channels);
        }

        ChannelListAdapter groups = this.groupAdapter;
        groups.groups = ChannelGuide.groupList;
        groups.selected = this.groupIndex;
        groups.showGroups = true;
        groups.measuredTextSize = -1.0F;
        groups.notifyDataSetChanged();

        // -1 marks no row as playing when playback is in another group.
        int playingSubgroup = playingHere ? playing[1] : -1;
        ChannelListAdapter entries = this.channelAdapter;
        entries.groupOffset = this.groupIndex;
        entries.channels = group.channels;
        entries.selected = channelTop;
        entries.playingPos = playingSubgroup;
        entries.sourceIndex = Math.max(0, playing[2]);
        entries.showGroups = false;
        entries.measuredTextSize = -1.0F;
        entries.notifyDataSetChanged();

        this.groupList.setItemChecked(this.groupIndex, true);
        this.channelPositionKey = groupKeyOf(group);
        ChannelInfo2[] shown = this.channels = group.channels;
        int topIndex = meta == null ? 0 : findSourceIndex(meta.bitrate, meta.codec, shown);
        if (meta != null && meta.isLive) {
            this.groupSelection.setSelectionAt(this.channelList, group.channels.length, channelTop, topIndex, measureListItemHeight(this.channelList));
        } else {
            if (meta != null) {
                // Restores the saved offset of the selected row. Example: topOffset 4, row 60,
                // divider 2, rows 7 and 5 give 4 + 62 * 2 = 128 px.
                selectionTop = meta.duration + (measureListItemHeight(this.channelList) + this.channelList.getDividerHeight()) * (channelTop - topIndex);
            }
            this.channelList.setSelectionFromTop(channelTop, selectionTop);
        }
        this.channelList.setItemChecked(channelTop, true);
        // The program list follows the newly selected channel before columns are laid out.
        updateEpisodeList(channelTop);
        updateChannelHighlight();
        layoutColumns();
        cancelAutoHide();
    }

    public final String formatLineTitle(String sourceName, String volume) {
        String baseTitle = volume == null ? "" : volume.trim();
        // The current source keeps its title unchanged apart from trimming.
        if (isCurrentPage(sourceName)) return baseTitle;
        ChannelInfo2 selectedChannel = getCurrentChannel();
        int syncedSourceIndex = this.sourceIndex;
        if (sourceName != null && (selectedChannel == null || !sourceName.equals(selectedChannel.name)) && this.webSession >= 0 && this.selectedTrack >= 0) {
            ChannelInfo2[] leagueEntries = ChannelGuide.groupList[ChannelGuide.wrapGroupIndex(this.webSession)].channels;
            ChannelInfo2 leaguePivot = leagueEntries[ChannelGuide.wrapChannelIndex(leagueEntries, this.selectedTrack)];
            if (sourceName.equals(leaguePivot.name)) {
                syncedSourceIndex = 0;
                selectedChannel = leaguePivot;
            }
        }
        // Only the selected or playing channel gets a line suffix. Any other name returns the
        // trimmed title, and a null title becomes "".
        if (selectedChannel == null || sourceName == null || !sourceName.equals(selectedChannel.name)) return baseTitle;
        if ((baseTitle != null)) {
            // A title that already names a line as "线路 n/m" is returned unchanged.
            int start = baseTitle.indexOf("线路");
            while (start >= 0) {
                // Skips the two characters of "线路". Whitespace may sit around the number and the
                // slash, but digits must appear on both sides of the slash.
                start += 2;
                int j = start;
                while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j))) j++;
                int k = j;
                while (j < baseTitle.length() && Character.isDigit(baseTitle.charAt(j))) j++;
                if (j > k) {
                    while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j))) j++;
                    if (j < baseTitle.length() && baseTitle.charAt(j) == '/') {
                        do {
                            j++;
                        } while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j)));
                        k = j;
                        while (j < baseTitle.length() && Character.isDigit(baseTitle.charAt(j))) j++;
                        if (j > k) return baseTitle;
                    }
                }
                // The search resumes after the previous match, so a later "线路 n/m" is still found.
                start = baseTitle.indexOf("线路", start);
            }
        }
        int lineTotal = Math.max(1, selectedChannel.urls.length);
        int lineIndex = syncedSourceIndex % lineTotal;
        // The double modulo keeps a negative source index in range. With 3 lines, index 5 gives 5
        // % 3 = 2, shown as "线路 3/3", and index -1 gives (-1 + 3) % 3 + 1 = 3. A channel with no
        // lines counts as 1 line.
        int lineIndex1 = (lineIndex + lineTotal) % lineTotal + 1;
        if (baseTitle.length() == 0) return "线路 " + lineIndex1 + "/" + lineTotal;
        return baseTitle + " · 线路 " + lineIndex1 + "/" + lineTotal;
    }

    public final void toggleCursorVisibility() {
        if (cursorView == null) return;
        boolean fly = this.flyMouseEnabled;
        // Disabling fly mouse resets the cursor and sends one cursor event before the view is
        // hidden.
        if (!fly) {
            releaseMouseButton(true);
            sendMouseAction(10, SystemClock.uptimeMillis());
        }
        cursorView.setVisibility(fly ? View.VISIBLE : View.GONE);
        if (fly) {
            WebSourceView page = webSourceView;
            // Recentering happens only while the page reports an active pointer.
            if (page != null && page.isPageOpen()) cursorView.recenter();
            raiseFlyMouseCursor();
        }
    }

    public final void updateSubtitleLayout(int width, int height) {
        if (this.statsText == null) return;
        float stage = Math.min(width, height);
        // Example at 1080 px: min(48, 23.76) - 8 = 15.76 px before the size factor. Below about
        // 630 px the 10 px floor takes over; at 540 px the formula gives 7.88.
        float textSize = Math.max(10f, Math.min(48f, 0.022f * stage) - stage * 4f / 540f) * this.uiScaleFactor;
        baseTextSize = textSize;
        float shadowRadius = Math.max(1.5f, 0.09f * textSize);
        float shadowOffset = Math.max(1f, 0.045f * textSize);
        this.statsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.statsText.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, 0xE6000000);
        this.statsText.setIncludeFontPadding(false);
        this.statsText.setLineSpacing(0f, 1f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.statsText.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.rightMargin = params.leftMargin = com.tencent.bugly.crashreport.AppHelpers.scaledSize(width, 0.01F, 8);
        if (this.showNetworkSpeed) {
            // Keep the subtitle clear of the network speed label in the corner.
            View speed = this.bitrateView;
            if (speed != null) {
                FrameLayout.LayoutParams speedParams = (FrameLayout.LayoutParams) speed.getLayoutParams();
                // Measuring a fixed widest label keeps the margin steady while the speed value
                // changes.
                int textWidth = (int) Math.ceil(this.bitrateView.getPaint().measureText("999.9 MB/s"));
                int speedWidth = this.bitrateView.getPaddingRight() + (this.bitrateView.getPaddingLeft() + textWidth);
                int occupied = speedParams.rightMargin + speedWidth;
                // Reserves the speed label's width and right margin plus a gap of the text size,
                // at least 8 px.
                params.rightMargin = Math.max(params.rightMargin, Math.max(8, Math.round(textSize)) + occupied);
            }
        }
        params.topMargin = 0;
        params.bottomMargin = com.tencent.bugly.crashreport.AppHelpers.scaledSize(height, 0.01F, 6);
        this.statsText.setGravity(Gravity.LEFT);
        this.statsText.setMaxLines(8);
        this.statsText.setEllipsize(TextUtils.TruncateAt.END);
        this.statsText.setLayoutParams(params);
        layoutChannelCardMargin();
        View speed = this.bitrateView;
        if (speed != null) {
            FrameLayout.LayoutParams bitrateParams = (FrameLayout.LayoutParams) speed.getLayoutParams();
            // The speed label shares the subtitle's bottom margin so both sit on one baseline
            // band.
            bitrateParams.bottomMargin = params.bottomMargin;
            this.bitrateView.setLayoutParams(bitrateParams);
            layoutBitrateView();
        }
    }

    public final void requestAudioFocus() {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioManager manager = audioManager;
        // Without an audio service the call state is not updated.
        if (manager == null) return;
        try {
            // Focus counts as lost unless the request is granted, including when the audio service
            // throws.
            muted = manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException error) {
            muted = true;
            Log.w("MainActivity", "Audio service unavailable while requesting focus", error);
        }
        updateCallState();
    }

    public final void updateEpisodeList(int selectedIndex) {
        int selectionTop = 0;
        // With the program guide off, the toggle is hidden and the panel stays collapsed.
        if (!epgEnabled2) {
            epgEnabled = false;
            epgToggle.setVisibility(View.GONE);
            setEpgVisible(false);
            return;
        }
        if (cacheStore == null || epgAdapter == null) return;
        // Guards against a group index that no longer fits the current groups.
        if (groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return;
        boolean hasEpg = hasProgrammes(selectedIndex);
        epgToggle.setVisibility(View.VISIBLE);
        epgToggle.setEnabled(true);
        // Without programs for this channel the panel is forced collapsed.
        if (!hasEpg) epgEnabled = false;
        boolean skinMode = UiSkinManager.currentUi != null && "ui6".equals(UiSkinManager.currentUi.name);
        epgToggle.setText(skinMode ? (epgEnabled ? "节目单  ‹" : "节目单  ›") : (UiSkinManager.currentUi != null ? "节\n目\n预\n告" : (epgEnabled ? "节\n目\n单\n‹" : "节\n目\n单\n›")));
        epgToggle.setContentDescription(epgEnabled ? "收起节目单" : "展开节目单");
        setEpgVisible(epgEnabled);
        // A refresh is requested only while the controls are shown and no load is running.
        if (listPanel.getVisibility() == View.VISIBLE && !cacheStore.loading) refreshEpg();
        // Rows are filled only while the panel is expanded and the controls are shown.
        if (!epgEnabled || listPanel.getVisibility() != View.VISIBLE) return;
        ChannelInfo2[] groupChannels = ChannelGuide.groupList[groupIndex].channels;
        if (groupChannels == null || groupChannels.length == 0) {
            epgAdapter.setData(null, null);
            statusView.setText("暂无频道");
            favoriteButton.setEnabled(false);
            return;
        }
        // An out-of-range index falls back to the current channel's index.
        if (selectedIndex < 0 || selectedIndex >= groupChannels.length) selectedIndex = currentChannelIndex();
        ChannelInfo2 channel = groupChannels[selectedIndex];
        if (channel.catchupDays() > 0.0 && !skinMode) epgToggle.setText("节\n目\n单");
        favoriteButton.setEnabled(true);
        favoriteButton.setText(isFavoriteChannel(selectedIndex) ? "★ 已收藏" : "☆ 收藏");
        List episodes = EpgManager.programmesFor(cacheStore.store, channel);
        saveEntryListPosition();
        channelListTracker.unbindList();
        String key = entryPositionKey = sourceSignature(channel);
        TrackMeta meta = (TrackMeta) entryPositions.get(key);
        epgAdapter.setData(episodes, channel);
        if (episodes.isEmpty() && !cacheStore.loading) refreshEpg();
        if (episodes.isEmpty()) {
            // The error string is read without a null check. An empty string means no failure, so
            // the status shows loading, failed or no programs.
            String error = cacheStore.lastError;
            statusView.setText(cacheStore.loading
                    ? channel.name + " · 正在加载节目单"
                    : error.length() > 0
                    ? channel.name + " · 加载失败"
                    : channel.name + " · 暂无节目单");
            epgList.clearChoices();
            epgList.setSelection(-1);
            // In list focus mode, focus moves to the status line because the empty list has no row
            // to take it.
            if (epgListActive) {
                statusView.setFocusableInTouchMode(true);
                statusView.requestFocus();
            }
        } else {
            setEpgVisible(true);
            statusView.setText(channel.name);
            // Without a saved position, the adapter's current program is selected and may be -1.
            // With one, the saved index and name are matched against the programs.
            int episodeIndex = meta == null ? epgAdapter.currentIndex() : indexForStartTime(meta.format, meta.title);
            int variantIndex = meta == null ? Math.max(0, episodeIndex) : indexForStartTime(meta.bitrate, meta.codec);
            // A negative index leaves the list without a selection.
            if (episodeIndex >= 0) {
                if (meta != null && meta.isLive) {
                    channelListTracker.setSelectionAt(epgList, epgAdapter.programs.size(), episodeIndex, variantIndex, measureListItemHeight(epgList));
                } else {
                    epgList.setItemChecked(episodeIndex, true);
                    if (meta != null) {
                        // Same restore formula as in selectGroup: row height plus divider, times
                        // the rows between the selected and top entries, plus the saved offset.
                        selectionTop = (measureListItemHeight(epgList) + epgList.getDividerHeight()) * (episodeIndex - variantIndex) + meta.duration;
                    }
                    epgList.setSelectionFromTop(episodeIndex, selectionTop);
                }
            }
            updateProgramTitle();
            if (epgListActive && !epgList.hasFocus()) epgList.requestFocus();
        }
        if (listPanel != null && listPanel.getVisibility() == View.VISIBLE) layoutColumns();
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. It never returns; the return
     * type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T { throw (T) error; }

    /**
     * Case-insensitive. All three substrings must appear, in any position.
     */
    public static boolean isCctvHlsUrl(String url) {
        if (url == null) {
            return false;
        }
        url = url.toLowerCase(Locale.US);
        return url.contains("cctvwbcd")
                && url.contains("/cdrmld") && url.contains(".m3u8");
    }

    /**
     * The current channel plays a CCTV low-delay source (cctvSource: a "/cdrmld" stream, or a CCTV
     * live page that resolves to one), opened with short buffers and analysis.
     */
    public final boolean isLowLatencyMode() {
        return cctvSource;
    }

    // A player is open on the live stream: not a catch-up programme.
    public final boolean isPlayingLive() {
        return mediaPlayer != null && activeCatchup == null;
    }

    // This device's id (Settings.Secure.ANDROID_ID), "" when the system has none.
    public final String getClientId() {
        String id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Empty keys are ignored. Replacing an existing key never evicts. In an insertion-ordered map
     * the first key is the oldest inserted.
     */
    public static void putBoundedCache(LinkedHashMap map, String key,
            TrackMeta meta) {
        if (key.length() == 0) {
            return;
        }
        // Evict the oldest entry once the cache holds 64 keys.
        if (!map.containsKey(key) && map.size() >= 64) {
            map.remove(map.keySet().iterator().next());
        }
        map.put(key, meta);
    }

    /** A radio channel, or a source whose URL is audio only. */
    public final boolean isAudioOnlySource(ChannelInfo2 channel, int index) {
        return channel != null && (channel.radio || isAudioOnlyUrl(channel.sourceUrl(index)));
    }

    public static boolean isAudioOnlyUrl(String url) {
        if (url != null && (url.startsWith("http://")
                || url.startsWith("https://"))) {
            url = Uri.parse(url).getPath();
            if (url == null) {
                return false;
            } else {
                url = url.toLowerCase(Locale.US);
                return url.endsWith(".mp3")
                        || url.endsWith("-mp3")
                        || url.endsWith(".aac")
                        || url.endsWith("-aac")
                        || url.endsWith(".m4a")
                        || url.endsWith(".flac")
                        || url.endsWith(".wav")
                        || url.endsWith(".opus");
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike isAudioOnlyUrl, this trims and lowercases first, so scheme case does not matter. Only
     * the path is tested.
     */
    public static boolean isDirectMediaUrl(String url) {
        if (url == null) {
            return false;
        }
        url = url.trim().toLowerCase(Locale.US);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            url = Uri.parse(url).getPath();
            if (url == null) {
                return false;
            } else {
                return url.endsWith(".flv") || url.endsWith(".mp4")
                        || url.endsWith(".mkv") || url.endsWith(".webm")
                        || url.endsWith(".mov") || url.endsWith(".avi")
                        || url.endsWith(".ts") || url.endsWith(".aac")
                        || url.endsWith(".mp3");
            }
        } else {
            return false;
        }
    }

    /**
     * Matches ".m3u8" anywhere, query string included.
     */
    public static boolean isHlsUrl(String url) {
        if (url == null) {
            return false;
        }
        url = url.trim().toLowerCase(Locale.US);
        return url.startsWith("http://") || url.startsWith("https://") ? url.contains(".m3u8") || url.contains("format=m3u8") || url.contains("type=m3u8") : false;
    }

    /**
     * Null is passed to the helpers below; isUdpOrRtpUrl treats it as empty.
     */
    public static boolean isStreamingUrl(String url) {
        if (url != null) {
            String lower = url.trim().toLowerCase(Locale.US);
            if (lower.startsWith("rtmp://") || lower.startsWith("rtmpt://")
                    || lower.startsWith("rtmps://")) {
                return true;
            }
        }

        return isHttpUrl(url) || isUdpOrRtpUrl(url);
    }

    public static boolean isUdpOrRtpUrl(String url) {
        String normalized = url;
        if (url == null) {
            normalized = "";
        }

        normalized = normalized.trim().toLowerCase(Locale.US);
        return normalized.startsWith("rtp://") || normalized.startsWith("udp://");
    }

    /**
     * True when the URL's host is an IPv4 multicast address (224.0.0.0 to 239.255.255.255), e.g.
     * "http://239.3.1.1:8000/"; names and unparsable URLs give false.
     */
    public static boolean isMulticastAddress(String url) {
        Uri uri = parseUri(url);
        String host = uri == null ? null : uri.getHost();
        if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        int first = Integer.parseInt(host.substring(0, host.indexOf('.')));
        return first >= 224 && first <= 239;
    }

    // Digits, numpad digits, back, enter, menu, play/pause and the D-pad.
    public static boolean isNavigationKey(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        int digit;
        if (mapped >= 7 && mapped <= 16) {
            digit = mapped - 7;
        } else if (mapped >= 144 && mapped <= 153) {
            digit = mapped - 144;
        } else {
            digit = -1;
        }

        return digit >= 0 || mapped == 4 || mapped == 66 || mapped == 82 || mapped == 85 || mapped == 19 || mapped == 20 || mapped == 21 || mapped == 22 || mapped == 23;
    }

    /**
     * Any unrecognized mode, null included, maps to "fit".
     */
    public static String decodeLabel(String mode) {
        return !"stretch".equals(mode) && !"fill".equals(mode) && !"16:9".equals(mode) && !"4:3".equals(mode) ? "fit" : mode;
    }

    /**
     * Any unrecognized resolution, null included, maps to "720p".
     */
    public static String encodeLabel(String resolution) {
        return !"720p".equals(resolution) && !"1080p".equals(resolution) ? ("2k".equals(
                resolution) ? "2k" : ("4k".equals(resolution) ? "4k" : "720p")) : resolution;
    }

    /**
     * Numbers must be 2–3 digits without a leading zero and lie in 10–300. "5" and "301" both fail.
     * Unknown names and null fall back to "standard".
     */
    public static String normalizeTextSize(String size) {
        if (size != null && size.matches("[1-9][0-9]{1,2}")) {
            int value = Integer.parseInt(size);
            if (value >= 10 && value <= 300) {
                return size;
            }
        }

        return !"small".equals(size) && !"slightly_small".equals(size) && !"standard".equals(
                size) && !"large".equals(size) && !"extra_large".equals(size)
                && !"extra_extra_large".equals(size) ? "standard" : size;
    }

    /**
     * Cursor messages skip every session check below. Any other message must carry a host URL and a
     * session id, or it is rejected before the lock is taken.
     */
    public static void handleReceiverMessage(MainActivity activity, JSONObject message, boolean directSwitch) throws IOException, JSONException {
        if ("cursor".equals(message.optString("type"))) {
            activity.handleSessionMessage(message);
            return;
        }
        String hostUrl = HttpHelper.normalizeHostUrl(message.optString("hostUrl", ""));
        String sessionId = message.optString("sessionId", "").trim();
        if (hostUrl.length() == 0 || sessionId.length() == 0) {
            throw new IOException("接管会话缺少地址或标识");
        }
        boolean alreadyPlaying;
        synchronized (activity.lock) {
            String currentSessionId = activity.castSessionId;
            boolean sameHost = hostUrl.equalsIgnoreCase(activity.castHostUrl);
            alreadyPlaying = false;
            boolean matchesStatus;
            if (!sameHost) {
                JSONObject status = activity.buildPlaybackState();
                // An empty channelName never counts as a match. The different defaults (-1 vs -2) keep a
                // missing "source" on both sides from matching.
                matchesStatus = message.optString("channelName", "").length() > 0
                        && message.optString("channelName", "").equals(status.optString("channelName", ""))
                        && message.optString("groupName", "").equals(status.optString("groupName", ""))
                        && message.optInt("source", -1) == status.optInt("source", -2);
            } else {
                matchesStatus = false;
            }
            int generation = message.optInt("catalogGeneration", -1);
            int loadedGeneration = activity.lastCatalogGeneration;
            // Same channel, group, source and loaded catalog on the new host means playback is already
            // right. No new ChannelInfo is set and no main-thread action runs.
            if (!sameHost && generation >= 0 && generation == loadedGeneration && matchesStatus) {
                alreadyPlaying = true;
            }
            if (!sameHost) {
                String previousHostUrl = HttpHelper.normalizeHostUrl(message.optString("previousHostUrl", ""));
                String currentHostUrl = activity.castHostUrl;
                String previousSessionId = message.optString("previousSessionId", "");
                long sinceLastMessage = SystemClock.elapsedRealtime() - activity.sessionAnchorTime;
                // A new host is only accepted as a direct switch from the current session within 3 s.
                if (!directSwitch || currentHostUrl.length() <= 0 || currentSessionId.length() <= 0
                        || !currentHostUrl.equalsIgnoreCase(previousHostUrl) || !currentSessionId.equals(previousSessionId)
                        || sessionId.length() <= 0 || currentSessionId.equals(sessionId) || sinceLastMessage < 0L
                        || sinceLastMessage >= 3000L) {
                    throw new IOException("直连切换会话已失效");
                }

                activity.castHostUrl = hostUrl;
                activity.sessionRouter.switchRoute(previousHostUrl, hostUrl);
                activity.wifiDirect.resetToIdle();
                // Setting -1 forces the catalog load at the end whenever the new host's generation is not
                // the one last loaded, even if it equals catalogGeneration.
                if (message.optInt("catalogGeneration", -1) != activity.lastCatalogGeneration) {
                    activity.catalogGeneration = -1;
                }

                activity.encodeDelayMs = -1L;
                activity.networkDelayMs = -1L;
                activity.videoSendDelayMs = -1L;
                activity.videoQueueDelayMs = -1L;
                // Overwriting the incoming delays with -1 means the has() branches below store -1 and
                // restamp their times, so no figure from the old route survives the switch.
                message.put("networkDelayMs", -1L).put("encodeDelayMs", -1L).put("videoQueueDelayMs", -1L)
                        .put("videoSendDelayMs", -1L);
                Log.i("MainActivity", "Receiver route changed to " + hostUrl);
            }

            // On the same host the session id must stay the same. Only the cross-host path above may
            // change it.
            if (hostUrl.length() == 0 || sessionId.length() == 0 || sameHost && !sessionId.equals(currentSessionId)) {
                throw new IOException("接管会话与当前控制端不匹配");
            }
            activity.castSessionId = sessionId;
        }

        // Refreshed on every accepted message, so the 3 s switch window counts from the latest one,
        // not from session start.
        activity.sessionAnchorTime = SystemClock.elapsedRealtime();
        if (message.has("networkDelayMs")) {
            activity.networkDelayMs = message.optLong("networkDelayMs", -1L);
            activity.lastBandwidth = SystemClock.elapsedRealtime();
        }

        activity.castVideoBitrate = message.optLong("castVideoBitrate", -1L);
        activity.castAudioBitrate = message.optLong("castAudioBitrate", -1L);
        if (message.has("encodeDelayMs")) {
            activity.encodeDelayMs = message.optLong("encodeDelayMs", -1L);
            activity.encodeDelayTime = SystemClock.elapsedRealtime();
        }

        activity.noticeText = message.optString("encodeDetail", "");
        if (message.has("videoQueueDelayMs")) {
            activity.videoQueueDelayMs = message.optLong("videoQueueDelayMs", -1L);
            activity.lastInteractionTime = SystemClock.elapsedRealtime();
        }

        if (message.has("videoSendDelayMs")) {
            activity.videoSendDelayMs = message.optLong("videoSendDelayMs", -1L);
            activity.lastProgressTime = SystemClock.elapsedRealtime();
        }

        int generation = message.optInt("catalogGeneration", -1);
        if (directSwitch && !alreadyPlaying && message.optInt("group", -1) >= 0
                && message.optInt("channel", -1) >= 0) {
            activity.pendingControllerChannel = new ControllerChannel(sessionId, message);
        }

        // A changed generation reloads the catalog. Otherwise, if this catalog is already loaded, the
        // main-thread action runs and this thread blocks until it finishes.
        if (generation >= 0 && generation != activity.catalogGeneration) {
            activity.catalogGeneration = generation;
            activity.startCatalogLoad(true);
        } else if (directSwitch && !alreadyPlaying && generation >= 0 && generation == activity.lastCatalogGeneration) {
            activity.runOnMainThreadAndWait(new ActivityTaskRunner(activity, 14));
        }

        activity.scheduleHideOverlay();
    }

    public static void onSourceChanged(MainActivity activity) {
        // Acts only when the surface belongs to the current session. In every other case just the
        // pending selection is reset.
        if (activity.selectedTrack == activity.currentSession) {
            ChannelInfo2 channel = activity.currentSource;
            if (channel != null) {
                String url = activity.currentUrl;
                if (url != null) {
                    // autoPlay is read before resetPendingSelection(), so the value used is the one at
                    // entry.
                    boolean playNow = activity.lastSoftwareDecode;
                    activity.resetPendingSelection();

                    try {
                        // The system player is resumed only for the session that was opening and only when
                        // resumeOnSurface is set. Otherwise playback restarts through the fallback path.
                        if (activity.resumeSession != activity.currentSession
                                || !activity.pendingSystemPlayer) {
                            activity.playWithFallback(channel, url, playNow);
                            return;
                        }

                        activity.playWithSystemPlayer(channel, url, playNow, activity.pendingHasVideo);
                    } catch (IOException e) {
                        Log.e("MainActivity", "Unable to resume player after Surface creation", e);
                        // The message is shown only when the sniffed-failure handler declines the error.
                        if (!activity.handleSniffedPlaybackFailure("资源连接失败")) {
                            activity.releasePlayer();
                            activity.clearErrorOnUi();
                            activity.showMessage(channel.name, "视频界面恢复失败: " + e.getMessage());
                        }
                    }
                    return;
                }
            }
        }
        activity.resetPendingSelection();
    }

    public static void queueImageDownload(MainActivity activity, String imageUrl) {
        if (!isHttpUrl(imageUrl)) {
            Toast.makeText(activity, "图片地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        String referer = activity.webSourceView == null ? "" : activity.webSourceView.currentUrl();
        WebSourceView view = activity.webSourceView;
        String userAgent;
        if (view == null) {
            userAgent = "";
        } else {
            WebSettings settings = view.webView == null ? null : view.webView.getSettings();
            if (settings != null) {
                userAgent = settings.getUserAgentString();
            } else {
                userAgent = view.userAgent;
            }
        }
        String cookie = CookieManager.getInstance().getCookie(imageUrl);
        synchronized (activity.statusLock) {
            // The id is taken under downloadLock, so concurrent calls never share an id or cache slot.
            long id = activity.statusId + 1L;
            activity.statusId = id;
            String fileName = URLUtil.guessFileName(imageUrl, null, null);
            int dot = fileName == null ? -1 : fileName.lastIndexOf(46);
            String extension = "";
            // The extension, dot included, is kept only if it is at most 10 chars, and non-alphanumerics
            // are stripped. Example: "a.JPEG" gives "ntv-image-3.JPEG". An empty or bare "." extension
            // becomes ".jpg".
            if (dot >= 0 && fileName.length() - dot <= 10) {
                extension = fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            }

            String downloadName = "ntv-image-" + id + (extension.length() <= 1 ? ".jpg" : extension);
            activity.imageDownloads.put(id,
                    new ImageDownload(
                            imageUrl,
                            referer == null ? "" : referer,
                            userAgent == null ? "" : userAgent,
                            cookie == null ? "" : cookie,
                            downloadName));
            // Keep only the 8 most recent downloads.
            while (activity.imageDownloads.size() > 8) {
                // The long id was boxed to Long on put, so this cast holds. LinkedHashMap insertion order
                // makes the first key the oldest.
                Long oldest = (Long) activity.imageDownloads.keySet().iterator().next();
                activity.imageDownloads.remove(oldest);
            }

            activity.statusType = "download";
            activity.statusValue = "/api/browser/download?id=" + id;
            activity.statusMessage = "已在手机打开图片下载";
        }

        Toast.makeText(activity, "已发送到手机管理网页", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires a host. Any RuntimeException from parsing counts as not HTTP.
     */
    public static boolean isHttpUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getHost() != null &&
                    ("http".equalsIgnoreCase(uri.getScheme())
                            || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Tries each offset i*step from start once, wrapping both ways. Java's % can be negative, so the
     * length is added back. Example: start 0, step -1, 3 URLs gives 0, 2, 1. Returns -1 when nothing
     * qualifies or urls is empty.
     */
    public static int findUsableEntry(ChannelInfo2 channel, TimeSpan span, int start, int step) {
        for (int i = 0; i < channel.urls.length; ++i) {
            int index = (i * step + start) % channel.urls.length;
            index = index < 0 ? index + channel.urls.length : index;
            CatchupSource catchup = channel.source(index);
            if (catchup != null && catchup.isWithinCatchupWindow(span.startMs, span.endMs, System.currentTimeMillis())) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Runs on the shared executor, never on the calling thread.
     */
    public static void runInBackground(MainActivity activity, String action, Object payload) {
        DeferredTask task = new DeferredTask(activity, action, payload, 4);
        UiSkinManager.executor.execute(task);
    }

    /**
     * Null and whitespace-only values both become null.
     */
    public static String trimToNull(String value) {
        value = value == null ? "" : value.trim();
        return !value.isEmpty() ? value : null;
    }

    /**
     * Blanks are skipped, order is kept and duplicates are dropped. Scanning stops at 8 distinct
     * URLs, so entries after that are never validated. Any non-HTTP(S) entry before then throws.
     */
    public static String[] normalizeNodeUrls(String[] urls) throws JSONException {
        AbstractCollection result = new LinkedHashSet<>();

        for (String url : urls) {
            String trimmed = url == null ? "" : url.trim();
            if (trimmed.length() != 0) {
                String lower = trimmed.toLowerCase(Locale.US);
                if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                    throw new JSONException("节目单地址仅支持 HTTP 或 HTTPS");
                }

                result.add(trimmed);
                if (result.size() >= 8) {
                    break;
                }
            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

    public static int resolveSourceIndex(ChannelGroup playlist, ChannelInfo2 channel) {
        int index = channel.catalogSource;
        return index >= 0 ? index : playlist.type;
    }

    /**
     * Returns the trimmed bytes of a single read of at most 128 bytes, not a parsed line. A file
     * that yields no bytes throws. The stream is closed in every case.
     */
    public static String readFirstLine(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);

        try {
            byte[] buffer = new byte[128];
            int read = stream.read(buffer);
            if (read > 0) {
                return (new String(buffer, 0, read, "US-ASCII")).trim();
            } else {
                throw new IOException("Empty file: " + file);
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Order matters. "eac3" contains "ac3", so E-AC-3 is tested first. "audio/mpeg-l2" contains
     * "audio/mpeg", so the MP2 equality tests come first. Null or blank gives "--".
     */
    public static String describeCodec(String codec) {
        String name = codec;
        if (codec == null || codec.trim().length() == 0) {
            name = null;
        }

        if (name != null && name.trim().length() != 0) {
            String lower = name.toLowerCase(Locale.US);
            if (!lower.contains("avc") && !lower.contains("h264") && !lower.contains("h.264")) {
                if (!lower.contains("hevc") && !lower.contains("h265") && !lower.contains("h.265")
                        && !lower.contains("hvc1") && !lower.contains("hev1")) {
                    if (!lower.contains("mpeg2video") && !lower.contains("video/mpeg2")) {
                        if (!lower.contains("mp4v") && !lower.contains("mpeg4")) {
                            if (!lower.contains("mp4a") && !lower.contains("aac")) {
                                if (!lower.contains("eac3") && !lower.contains("e-ac-3")) {
                                    if (!lower.contains("ac3") && !lower.contains("ac-3")) {
                                        if (lower.contains("opus")) {
                                            return "Opus";
                                        } else if (lower.contains("vorbis")) {
                                            return "Vorbis";
                                        } else if (!lower.equals("mp2") && !lower.equals("mp2float")
                                                && !lower.equals("audio/mpeg-l2")) {
                                            if (!lower.contains("audio/mpeg") && !lower.equals("mp3")) {
                                                // Unknown codec: show the last path segment up to the first comma.
                                                int slash = name.lastIndexOf(47);
                                                if (slash >= 0) {
                                                    name = name.substring(slash + 1);
                                                }

                                                // A comma at index 0 is kept. Example: "video/x-vnd.on2.vp8" becomes
                                                // "x-vnd.on2.vp8". The result is capped at 16 chars.
                                                int comma = name.indexOf(44);
                                                if (comma > 0) {
                                                    name = name.substring(0, comma);
                                                }

                                                return name.length() > 16 ? name.substring(0, 16) : name;
                                            } else {
                                                return "MP3";
                                            }
                                        } else {
                                            return "MP2";
                                        }
                                    } else {
                                        return "AC-3";
                                    }
                                } else {
                                    return "E-AC-3";
                                }
                            } else {
                                return "AAC";
                            }
                        } else {
                            return "MPEG-4";
                        }
                    } else {
                        return "MPEG-2";
                    }
                } else {
                    return "H.265";
                }
            } else {
                return "H.264";
            }
        } else {
            return "--";
        }
    }

    /**
     * Name plus first URL identifies a source. Null gives "".
     */
    public static String sourceSignature(ChannelInfo2 channel) {
        if (channel == null) {
            return "";
        }
        return channel.name + "\n" + channel.sourceUrl(0);
    }

    /**
     * Builds the snapshot in one pass, and later puts overwrite earlier ones, so the web-page
     * block must stay after the channel and player fields. With trackAudio false, the track lists
     * and subtitle style are left out.
     */
    public static JSONObject buildPlaybackState(MainActivity activity, boolean trackAudio) throws JSONException {
        JSONObject state = new JSONObject().put("ok", true);
        state.put("brightness", BrightnessHelper.getBrightness(activity)).put("brightnessAvailable", true);
        AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
        int previousScrollChild = audioManager == null ? 0 : audioManager.getStreamMaxVolume(3);
        state.put("volumeMax", previousScrollChild)
                .put("volume", audioManager == null ? 0 : audioManager.getStreamVolume(3))
                .put("volumeAvailable", previousScrollChild > 0 && (Build.VERSION.SDK_INT < 21 || !audioManager.isVolumeFixed()));
        state.put("sniffedResources", activity.getSniffedMediaJson());
        // Counts as low-resource in background mode or with two or fewer cores.
        state.put("lowResource", activity.backgroundMode || Runtime.getRuntime().availableProcessors() <= 2);
        ChannelGroup group = activity.getCurrentGroup();
        ChannelInfo2 channel = activity.getCurrentChannel();
        IMediaPlayer player = activity.mediaPlayer;
        if (activity.canReturnToWeb()) {
            state.put("canReturnToWeb", true).put("backExitsApp", false);
        } else {
            state.put("canReturnToWeb", false).put("backExitsApp", activity.sniffedPlaybackActive);
        }
        WebSourceView pageView = activity.webSourceView;
        boolean webPage;
        if (pageView != null && pageView.isActive()) {
            webPage = true;
        } else {
            ChannelInfo2 current = activity.getCurrentChannel();
            webPage = current != null && isWebViewUrl(current.sourceUrl(activity.sourceIndex));
        }
        state.put("webPage", webPage).put("sourceCount", channel == null ? 0 : channel.urls.length)
                .put("sourceIndex", activity.sourceIndex).put("sourceKey", activity.playbackKey());
        long rawPosition = 0L;
        long duration = 0L;
        long buffered = 0L;
        long seekServer = -1L;
        boolean playing = false;
        float fps = 0.0f;
        // Without a prepared player, position, duration and buffer stay 0, and receiverDelayMs
        // stays -1.
        if (player != null && activity.prepared) {
            try {
                duration = Math.max(0L, player.getDuration());
                rawPosition = Math.max(0L, player.getCurrentPosition());
                playing = player.isPlaying();
                // A negative frame-rate read means the properties are not available, so fps,
                // buffered and seekServer keep their defaults.
                if (player instanceof IjkMediaPlayer && PlayerUtils.readFrameRate((IjkMediaPlayer) player, -1.0f) >= 0.0f) {
                    fps = sanitizeNonNegative(((IjkMediaPlayer) player).getVideoOutputFramesPerSecond());
                    buffered = Math.max(0L, ((IjkMediaPlayer) player).getVideoCachedDuration());
                    seekServer = PlayerUtils.getLongOption((IjkMediaPlayer) player, 22002, -1L);
                }
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to read media controller state", e);
            }
        }
        state.put("available", player != null).put("prepared", activity.prepared).put("playing", playing)
                .put("name", channel == null ? "" : channel.name).put("group", group.name)
                .put("favoriteAvailable", channel != null)
                .put("favorite", channel != null && activity.favoriteChannelKeys.contains(buildChannelKey(group, channel)))
                .put("positionMs", rawPosition).put("durationMs", duration)
                .put("fileDownloadAvailable", activity.prepared && DownloadPolicy.canDownload(activity.playingUrl, duration,
                        activity.playingUrl != null && activity.playingUrl.equals(activity.cachedStreamUrl)))
                .put("audioOnly", activity.audioOnly).put("screenshotAvailable", activity.isScreenshotAvailable())
                .put("artworkKey", activity.artworkKey())
                .put("outputFps", Math.round(fps * 10.0f) / 10.0)
                .put("videoCachedDurationMs", buffered)
                .put("receiverDelayMs", seekServer)
                .put("seekable", activity.prepared && duration > 0L)
                .put("speedAvailable", activity.prepared && activity.canSeek(player))
                .put("speed", Math.round(activity.playbackSpeed * 100.0f) / 100.0)
                .put("previousAvailable", findAdjacentSource(activity.channelGroupIndex, activity.channelIndex, -1) != null)
                .put("nextAvailable", findAdjacentSource(activity.channelGroupIndex, activity.channelIndex, 1) != null);
        // Stream stats are built only for a prepared player; every stats field below falls back to
        // 0 or a default when this is null.
        PlaybackStats stats = player != null && activity.prepared ? activity.buildStreamInfo(fps) : null;
        JSONObject currentStats = new JSONObject().put("audioOnly", activity.audioOnly)
                .put("width", stats == null || activity.audioOnly ? 0 : Math.max(0, stats.videoWidth))
                .put("height", stats == null || activity.audioOnly ? 0 : Math.max(0, stats.videoHeight))
                .put("bitrate", stats == null ? 0L : Math.max(0L, activity.audioOnly ? stats.downloadBytes : stats.cacheBytes));
        double outputFrameRate = stats == null || activity.audioOnly ? 0.0 : Math.round(stats.frameRate * 10.0f) / 10.0;
        currentStats.put("frameRate", outputFrameRate);
        double actualOutputFrameRate = activity.audioOnly ? 0.0 : Math.round(fps * 10.0f) / 10.0;
        currentStats.put("actualFrameRate", actualOutputFrameRate);
        double streamFrameRate = stats == null || activity.audioOnly ? 0.0 : Math.round(stats.speedFactor * 10.0f) / 10.0;
        currentStats.put("videoStreamFrameRate", streamFrameRate)
                .put("actualFrameRateAvailable", !activity.audioOnly && player instanceof IjkMediaPlayer)
                .put("sourceFrameRate", stats != null && stats.hasSourceFrameRate);
        ScanStats color = stats == null || activity.audioOnly ? ScanStats.EMPTY : stats.state;
        DisplayCapabilities displayInfo = activity.getDisplayCapabilities();
        // Interlaced sources report two fields per frame
        double fieldFrameRate = stats == null || activity.audioOnly || !"interlaced".equals(color.scanType)
                ? 0.0
                : Math.round(stats.speedFactor * 20.0f) / 10.0;
        currentStats.put("displayHdrStatus", displayInfo.getHdrStatus())
                .put("displayHdrSdrRatio", Float.isNaN(displayInfo.hdrSdrRatio) ? JSONObject.NULL : displayInfo.hdrSdrRatio)
                .put("dolbyVision", color.dolbyVision).put("dynamicRange", color.dynamicRange)
                .put("bitDepth", color.bitDepth).put("colorPrimaries", color.colorPrimaries)
                .put("colorSpace", color.colorSpace).put("colorTransfer", color.colorTransfer)
                .put("colorInferred", color.colorInferred).put("scanType", color.scanType)
                .put("deinterlace", stats == null ? "unknown" : stats.sourceType)
                .put("sourceFieldRate", fieldFrameRate)
                .put("colorOutput", stats == null || activity.audioOnly ? "\u672a\u77e5" : activity.getDecoderLabel());
        String decoderColor;
        NativeHdrOutput hdrOutput;
        // The HDR output is read once into a local, so the null and disabled checks apply to the
        // same object that is used.
        if (stats != null && Build.VERSION.SDK_INT >= 17 && (hdrOutput = NativeHdrOutput.current) != null && !hdrOutput.disabled) {
            decoderColor = hdrOutput.colorDescription;
        } else {
            decoderColor = "";
        }
        currentStats.put("decoderColor", decoderColor)
                .put("videoDecoderName", stats == null ? "\u672a\u77e5" : stats.statusText);
        state.put("currentSourceStats", currentStats);
        state.put("revision", activity.trackCheckGeneration);
        // Defaults make these keys always present; the web branch below overwrites them.
        state.put("webMedia", false).put("webMediaToken", "").put("webArtworkUrl", "")
                .put("artist", "").put("album", "").put("webMediaError", "");
        boolean webActive = activity.webSourceView != null && activity.webSourceView.isActive()
                && activity.webSourceView.isPageOpen();
        // With the page hidden but web mode active and a sniff result present, the page URL falls
        // back to errorTitle.
        boolean errorVisible = !webActive && activity.sniffedPlaybackActive && activity.activeSniff != null;
        state.put("webPageVisible", webActive);
        String pageKey;
        // The title is read under the channelCache monitor, which a writer must also hold for this
        // read to be consistent.
        synchronized (activity.channelCache) {
            pageKey = activity.currentPageKey;
        }
        state.put("webPageKey", pageKey);
        state.put("pageUrl", webActive ? activity.webSourceView.currentUrl() : errorVisible ? activity.sniffUserAgent : "");
        if (webActive || errorVisible) {
            activity.putWebChannelState(state);
            // A web page replaces the channel's source and favorite fields.
            state.put("webPage", true).put("sourceCount", 0).put("sourceIndex", 0)
                    .put("favoriteAvailable", false).put("favorite", false);
            if (webActive) {
                JSONObject webState = activity.webSourceView.displayState;
                boolean webMediaAvailable = webState.optBoolean("available");
                state.put("webMedia", webMediaAvailable).put("webMediaToken", webState.optString("token"))
                        .put("available", webMediaAvailable).put("prepared", webState.optBoolean("prepared"))
                        .put("playing", webState.optBoolean("playing"))
                        .put("playAvailable", webState.optBoolean("canPlay"))
                        .put("pauseAvailable", webState.optBoolean("canPause"))
                        .put("artist", webState.optString("artist"))
                        .put("album", webState.optString("album"))
                        .put("webArtworkUrl", webState.optString("artwork"))
                        .put("webMediaError", webState.optString("error"))
                        .put("positionMs", Math.max(0L, webState.optLong("positionMs")))
                        .put("durationMs", Math.max(0L, webState.optLong("durationMs")))
                        .put("seekable", false).put("speed", 1.0)
                        .put("previousAvailable", false).put("nextAvailable", false)
                        .put("screenshotAvailable", false);
                // An empty web title keeps the channel name set earlier.
                if (webState.optString("title").length() > 0) {
                    state.put("name", webState.optString("title"));
                }
                state.put("fileDownloadAvailable", false)
                        .put("audioOnly", webState.optBoolean("audioOnly")).put("artworkKey", "");
            }
        }
        if (trackAudio) {
            int selectedSubtitle;
            // -1 means no selection and stays so without a prepared IjkMediaPlayer.
            int selectedAudio = -1;
            int selectedVideo = -1;
            selectedSubtitle = -1;
            JSONArray videoTracks = new JSONArray();
            JSONArray audioTracks = new JSONArray();
            JSONArray subtitleTracks = new JSONArray();
            if (player != null && activity.prepared) {
                try {
                    IjkMediaPlayer ijkPlayer = player instanceof IjkMediaPlayer ? (IjkMediaPlayer) player : null;
                    selectedAudio = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(2);
                    selectedVideo = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(1);
                    // Type 4 is asked first and type 3 only if it gives nothing; both types go
                    // into subtitleTracks.
                    selectedSubtitle = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(4);
                    if (selectedSubtitle < 0) {
                        selectedSubtitle = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(3);
                    }
                    IjkTrackInfo[] tracks = ijkPlayer == null ? null : ijkPlayer.getTrackInfo();
                    // These counters give 1-based numbers per type, while i stays the raw player
                    // index compared with the selection. For [video, audio, audio], the second
                    // audio is numbered 2 with index 2.
                    int videoIndex = 0;
                    int audioIndex = 0;
                    int subtitleIndex = 0;
                    if (tracks != null) {
                        for (int i = 0; i < tracks.length; i++) {
                            IjkTrackInfo track = tracks[i];
                            if (track == null) {
                                continue;
                            }
                            if (track.getTrackType() == 1) {
                                videoIndex++;
                                videoTracks.put(buildTrackJson(track, i, videoIndex, "\u89c6\u8f68", i == selectedVideo));
                            } else if (track.getTrackType() == 2) {
                                audioIndex++;
                                audioTracks.put(buildTrackJson(track, i, audioIndex, "\u97f3\u8f68", i == selectedAudio));
                            } else if (track.getTrackType() == 4 || track.getTrackType() == 3) {
                                subtitleIndex++;
                                subtitleTracks.put(buildTrackJson(track, i, subtitleIndex, "\u5b57\u5e55", i == selectedSubtitle));
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Log.w("MainActivity", "Unable to enumerate media tracks", e);
                }
            }
            // Plugin-provided tracks use offset indices so they never collide with player track indices
            TrackGroups plugin = activity.subtitleTracks;
            if (plugin != null) {
                // A non-empty plugin video list replaces the player's video tracks entirely, and
                // selection is matched by track id.
                if (!((ArrayList) plugin.tracks).isEmpty()) {
                    videoTracks = new JSONArray();
                    selectedVideo = -1;
                    for (int i = 0; i < ((ArrayList) plugin.tracks).size(); i++) {
                        TrackEntry track = (TrackEntry) ((ArrayList) plugin.tracks).get(i);
                        int globalIndex = 2000000 + i;
                        boolean selected = track.id.equals(plugin.selected);
                        if (selected) {
                            selectedVideo = globalIndex;
                        }
                        videoTracks.put(new JSONObject().put("index", globalIndex)
                                .put("label", track.label).put("info", track.info).put("selected", selected));
                    }
                }
                // Plugin subtitle lists are appended to the player's subtitle tracks, not swapped
                // in.
                if (!((ArrayList) plugin.subtitles).isEmpty()) {
                    int subtitleSelection = activity.selectedSubtitleIndex;
                    // A negative stored selection keeps the player's choice.
                    if (subtitleSelection >= 0) {
                        selectedSubtitle = subtitleSelection;
                    }
                    for (int i = 0; i < ((ArrayList) plugin.subtitles).size(); i++) {
                        SubtitleTrack track = (SubtitleTrack) ((ArrayList) plugin.subtitles).get(i);
                        int globalIndex = 1000000 + i;
                        subtitleTracks.put(new JSONObject().put("index", globalIndex)
                                .put("label", track.title + (track.language.isEmpty() ? "" : " \u00b7 " + track.language) + " \u00b7 " + track.format)
                                .put("language", track.language).put("selected", globalIndex == selectedSubtitle));
                    }
                }
                // Handled after the first plugin list, so a non-negative selectedSubtitleIndex
                // wins over qrRetryCount.
                if (!((ArrayList) plugin.extraTracks).isEmpty()) {
                    int subtitleSelection = activity.probeLatency;
                    if (subtitleSelection >= 0) {
                        selectedSubtitle = subtitleSelection;
                    }
                    for (int i = 0; i < ((ArrayList) plugin.extraTracks).size(); i++) {
                        TrackEntry track = (TrackEntry) ((ArrayList) plugin.extraTracks).get(i);
                        int globalIndex = 1500000 + i;
                        subtitleTracks.put(new JSONObject().put("index", globalIndex)
                                .put("label", track.label + (track.language.isEmpty() ? "" : " \u00b7 " + track.language) + " \u00b7 " + track.info)
                                .put("language", track.language).put("selected", globalIndex == selectedSubtitle));
                    }
                }
            }
            // Subtitles count as enabled when the preference was never stored.
            boolean subtitlesEnabled = activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE)
                    .getBoolean("media_subtitle_enabled", true);
            state.put("audioTracks", audioTracks).put("videoTracks", videoTracks).put("selectedVideoTrack", selectedVideo)
                    .put("subtitleTracks", subtitleTracks).put("selectedAudioTrack", selectedAudio)
                    .put("selectedSubtitleTrack", selectedSubtitle)
                    .put("subtitlesEnabled", subtitlesEnabled)
                    .put("subtitleStyle", new JSONObject().put("sizePercent", activity.subtitleSizePercent)
                            .put("position", activity.subtitlePosition)
                            .put("offsetPercent", activity.subtitleOffsetPercent)
                            .put("shadow", activity.subtitleShadow));
        }
        return state;
    }

    /**
     * True only for http URLs whose path is "/cast" or ends with "/cast", such as "/room/cast";
     * "/castx" and parse failures give false.
     */
    public static boolean isCastUrl(String url) {
        if (!isHttpUrl(url)) {
            return false;
        }
        try {
            String path = Uri.parse(url).getPath();
            return path != null && ("/cast".equals(path) || path.endsWith("/cast"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A source of the takeover controller's catalog: its address, after the routing of a previous
     * controller to the one now serving the session (sessionRouter), is on the controller
     * (castHostUrl; HttpHelper.fetchCatalog makes its relative sources absolute there). The
     * controller resolves it (EpgTask kind 1). Never while no catalog is taken over.
     */
    public final boolean isRemoteUrl(String url) {
        String host = castHostUrl;
        if (url == null || host.length() == 0) {
            return false;
        }
        String target = sessionRouter.route(url.trim());
        return target.regionMatches(true, 0, host, 0, host.length()) && (target.length() == host.length()
                || target.charAt(host.length()) == '/' || target.charAt(host.length()) == '?');
    }

    // Applies one command received from a remote controller.
    public static void handleRemoteCommand(MainActivity activity, String command, JSONObject params) throws IOException, JSONException {
        if ("brightness".equals(command)) {
            int brightness = params.getInt("brightness");
            // Brightness must be in the range 1..100.
            if (brightness < 1 || brightness > 100) {
                throw new JSONException("\u4eae\u5ea6\u8d85\u51fa\u8303\u56f4");
            }
            BrightnessHelper.apply(activity, brightness);
            WebSourceView view = activity.webSourceView;
            if (view != null) {
                view.setPlaybackBrightness(brightness);
                return;
            }
        } else {
            if ("volume".equals(command)) {
                AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
                // Devices with fixed volume are rejected. isVolumeFixed exists only from API 21,
                // so the version check guards the call.
                if (audioManager == null || Build.VERSION.SDK_INT >= 21 && audioManager.isVolumeFixed()) {
                    throw new IOException("\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u8c03\u8282\u7cfb\u7edf\u97f3\u91cf");
                }
                int volume = params.getInt("volume");
                // Stream 3 is AudioManager.STREAM_MUSIC. The valid volume range is 0 to its
                // maximum, inclusive.
                int streamMaxVolume = audioManager.getStreamMaxVolume(3);
                if (volume < 0 || volume > streamMaxVolume) {
                    throw new JSONException("\u97f3\u91cf\u8d85\u51fa\u8303\u56f4");
                }
                audioManager.setStreamVolume(3, volume, 0);
                return;
            }
            if ("source".equals(command)) {
                ChannelInfo2 channel = activity.getCurrentChannel();
                int index = params.optInt("index", -1);
                // Rejects a request made for a channel other than the current one. changeSource
                // takes a relative step, so index - current moves straight to the target.
                if (!activity.playbackKey().equals(params.optString("sourceKey", ""))) {
                    throw new JSONException("\u9891\u9053\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7ebf\u8def");
                }
                if (channel == null || index < 0 || index >= channel.urls.length) {
                    throw new JSONException("\u8be5\u7ebf\u8def\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5");
                }
                int current = activity.sourceIndex;
                if (index != current) {
                    activity.switchChannel(index - current, false, "", false);
                    return;
                }
            } else {
                if ("subtitleEnabled".equals(command)) {
                    activity.setSubtitleEnabled(params.optBoolean("enabled", true));
                    return;
                }
                if ("favorite".equals(command)) {
                    ChannelGroup group = activity.getCurrentGroup();
                    ChannelInfo2 channel = activity.getCurrentChannel();
                    if (channel == null) {
                        throw new IOException("\u5f53\u524d\u6ca1\u6709\u53ef\u6536\u85cf\u7684\u9891\u9053");
                    }
                    String key = buildChannelKey(group, channel);
                    AbstractCollection favoriteSet = activity.favoriteChannelKeys;
                    if (favoriteSet.contains(key)) {
                        favoriteSet.remove(key);
                    } else {
                        favoriteSet.add(key);
                    }
                    activity.saveFavorites();
                    activity.restoreChannelSelection();
                    View view = activity.listPanel;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        // Resets the list group to the playing group, then rebuilds the list so
                        // the favorite mark updates.
                        activity.selectGroup(activity.groupIndex = activity.channelGroupIndex);
                        return;
                    }
                } else {
                    if ("previous".equals(command)) {
                        activity.stepChannel(-1);
                        return;
                    }
                    if ("next".equals(command)) {
                        activity.stepChannel(1);
                        return;
                    }
                    if (!"toggle".equals(command) && !"play".equals(command) && !"pause".equals(command)) {
                        if ("subtitleStyle".equals(command)) {
                            // Values outside the accepted sets fall back to 100, "bottom" and
                            // "standard". A missing parameter keeps the current value.
                            int requestedSize = params.optInt("sizePercent", activity.subtitleSizePercent);
                            int sizePercent = requestedSize != 75 && requestedSize != 100 && requestedSize != 125
                                    && requestedSize != 150 && requestedSize != 200 ? 100 : requestedSize;
                            String requestedPosition = params.optString("position", activity.subtitlePosition);
                            String position = !"top".equals(requestedPosition) && !"center".equals(requestedPosition)
                                    && !"manual".equals(requestedPosition) ? "bottom" : requestedPosition;
                            String requestedShadow = params.optString("shadow", activity.subtitleShadow);
                            String shadow = !"none".equals(requestedShadow) && !"strong".equals(requestedShadow)
                                    ? "standard" : requestedShadow;
                            activity.subtitleSizePercent = sizePercent;
                            activity.subtitlePosition = position;
                            // Clamped to the range 0..100. For example, 130 becomes 100.
                            activity.subtitleOffsetPercent = Math.max(0,
                                    Math.min(100, params.optInt("offsetPercent", activity.subtitleOffsetPercent)));
                            activity.subtitleShadow = shadow;
                            // The style is saved to preferences before it is applied, so the
                            // stored style and the shown style agree.
                            activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                                    .putInt("subtitle_size_percent", activity.subtitleSizePercent)
                                    .putString("subtitle_position", activity.subtitlePosition)
                                    .putInt("subtitle_offset_percent", activity.subtitleOffsetPercent)
                                    .putString("subtitle_shadow", activity.subtitleShadow).apply();
                            activity.applySubtitleStyle();
                            return;
                        }
                        IMediaPlayer player = activity.mediaPlayer;
                        if (player == null || !activity.prepared) {
                            throw new IOException("\u5f53\u524d\u8282\u76ee\u5c1a\u672a\u51c6\u5907\u5b8c\u6210");
                        }
                        if ("seek".equals(command)) {
                            // A duration of zero or less is treated as a stream that cannot seek.
                            // The target is clamped to [0, duration].
                            long duration = Math.max(0L, player.getDuration());
                            if (duration <= 0L) {
                                throw new IOException("\u5f53\u524d\u76f4\u64ad\u8282\u76ee\u4e0d\u652f\u6301\u8fdb\u5ea6\u62d6\u52a8");
                            }
                            activity.seekTo(Math.max(0L, Math.min(duration, params.optLong("positionMs", 0L))));
                            if (activity.getDuration() > 0L) {
                                activity.showScreensaver();
                                return;
                            }
                        } else {
                            if ("speed".equals(command)) {
                                if (!activity.canSeek(player)) {
                                    throw new IOException("\u76f4\u64ad\u4e0d\u652f\u6301\u500d\u901f");
                                }
                                // The counter is incremented before validation, so rejected speed
                                // requests are counted too.
                                activity.trackCheckGeneration++;
                                float speed = (float) params.optDouble("speed", 1.0);
                                // The accepted range is 0.25 to 3, inclusive. Only an
                                // IjkMediaPlayer applies the speed; any other player accepts only
                                // 1.0.
                                if (speed < 0.25F || speed > 3.0F) {
                                    throw new IOException("\u64ad\u653e\u500d\u901f\u5e94\u4e3a 0.25 \u5230 3 \u500d");
                                }
                                if (player instanceof IjkMediaPlayer) {
                                    activity.playbackSpeed = speed;
                                    ((IjkMediaPlayer) player).setSpeed(activity.playbackSpeed);
                                    return;
                                }
                                if (speed != 1.0F) {
                                    throw new IOException("Android 4.0 \u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u500d\u901f");
                                }
                                activity.playbackSpeed = 1.0F;
                                return;
                            }
                            if ("videoTrack".equals(command)) {
                                if (!(player instanceof IjkMediaPlayer)) {
                                    throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u89c6\u9891\u8f68\u9053");
                                }
                                IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) player;
                                int index = params.optInt("index", -1);
                                // Indices from 2000000 on address HLS variants instead of native tracks.
                                if (index >= 2000000) {
                                    int variantIndex = index - 2000000;
                                    if (activity.activeStatsPlayer != null) {
                                        TrackGroups variants = activity.subtitleTracks;
                                        if (variants != null && variantIndex >= 0
                                                && variantIndex < ((ArrayList) variants.tracks).size()) {
                                            TrackEntry variant = (TrackEntry) ((ArrayList) activity.subtitleTracks.tracks).get(variantIndex);
                                            String choice = "hls:" + variant.id;
                                            // The choice is saved before the already-selected
                                            // check, so it is remembered even when no switch
                                            // happens.
                                            activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                                                    .putString(KeyHasher.hash("video", activity.playingUrl), choice).apply();
                                            if (variant.id.equals(activity.subtitleTracks.selected)) {
                                                return;
                                            }
                                            // The position is only meaningful when the stream has
                                            // a duration; otherwise playback restarts at 0.
                                            long currentPosition;
                                            if (ijkPlayer.getDuration() > 0L) {
                                                currentPosition = ijkPlayer.getCurrentPosition();
                                            } else {
                                                currentPosition = 0L;
                                            }
                                            boolean restarts = activity.activeStatsPlayer.restartOnVariantChange;
                                            // Sessions flagged restartOnVariantChange always start
                                            // the new variant from 0, even if the old one was
                                            // mid-stream.
                                            long startPosition = restarts ? 0L : currentPosition;
                                            boolean playing = ijkPlayer.isPlaying();
                                            ChannelInfo2 channel = activity.playingChannel;
                                            String url = activity.playingUrl;
                                            boolean live = activity.softwareDecode;
                                            boolean isStartUrl;
                                            if (url != null && url.equals(activity.cachedStreamUrl)) {
                                                isStartUrl = true;
                                            } else {
                                                isStartUrl = false;
                                            }
                                            // The variant id goes on the current session before
                                            // startPlayback runs.
                                            activity.activeStatsPlayer.hlsVariant = variant.id;
                                            activity.showMessage(channel.name, "\u6b63\u5728\u5207\u6362\u89c6\u8f68");
                                            activity.openPlayer(channel, url, live, isStartUrl, null, startPosition);
                                            // Re-read after startPlayback because mediaPlayer may
                                            // now hold a different player.
                                            activity.ijkPlayer = activity.mediaPlayer instanceof IjkMediaPlayer
                                                    ? (IjkMediaPlayer) activity.mediaPlayer : null;
                                            // Records whether the old player was playing before
                                            // the switch.
                                            activity.playerReleasing = playing;
                                            if (restarts && currentPosition > 0L) {
                                                Toast.makeText(activity,
                                                        "\u6b64\u89c6\u9891\u5207\u6362\u6e05\u6670\u5ea6\u540e\u5c06\u4ece\u5934\u64ad\u653e",
                                                        Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            return;
                                        }
                                    }
                                    throw new IOException("\u6240\u9009\u89c6\u8f68\u4e0d\u5b58\u5728");
                                }
                                IjkTrackInfo[] trackInfo = ijkPlayer.getTrackInfo();
                                if (trackInfo != null && index >= 0 && index < trackInfo.length) {
                                    IjkTrackInfo track = trackInfo[index];
                                    if (track != null && track.getTrackType() == 1) {
                                        if (ijkPlayer.getSelectedTrack(1) != index) {
                                            // Uses -1 when the duration is not positive, meaning
                                            // there is no position to restore.
                                            long position = ijkPlayer.getDuration() > 0L ? ijkPlayer.getCurrentPosition() : -1L;
                                            boolean playing = ijkPlayer.isPlaying();
                                            ijkPlayer.selectTrack(index);
                                            // Checks again after selectTrack. If the player kept
                                            // its old track, this throws before the choice is
                                            // saved.
                                            if (ijkPlayer.getSelectedTrack(1) != index) {
                                                throw new IOException("\u8bbe\u5907\u6682\u4e0d\u652f\u6301\u6b64\u89c6\u8f68\uff0c\u5df2\u4fdd\u7559\u539f\u89c6\u8f68");
                                            }
                                            applySeekState(ijkPlayer, position, playing);
                                            activity.scheduleTrackCheck(ijkPlayer, playing);
                                        }
                                        IjkTrackInfo selected = trackInfo[index];
                                        // The track is saved by language and info label rather
                                        // than by index. restoreVideoTrack matches tracks by this
                                        // same label.
                                        String choice = "native:" + KeyHasher.trackKey("video", selected.getLanguage(), selected.getInfoInline());
                                        activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                                                .putString(KeyHasher.hash("video", activity.playingUrl), choice).apply();
                                        return;
                                    }
                                }
                                throw new IOException("\u6240\u9009\u89c6\u8f68\u4e0d\u5b58\u5728");
                            }
                            if ("audioTrack".equals(command)) {
                                if (!(player instanceof IjkMediaPlayer)) {
                                    throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u97f3\u8f68");
                                }
                                activity.selectTrackByIndex((IjkMediaPlayer) player, params.optInt("index", -1), true);
                                return;
                            }
                            if ("subtitleTrack".equals(command)) {
                                if (!(player instanceof IjkMediaPlayer)) {
                                    throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u5b57\u5e55\u8f68\u9053");
                                }
                                activity.selectTrackByIndex((IjkMediaPlayer) player, params.optInt("index", -1), false);
                                return;
                            }
                        }
                    } else {
                        activity.trackCheckGeneration++;
                        // "toggle" always toggles. "play" and "pause" toggle only when the current
                        // state differs from the one requested. For example, "play" while paused
                        // gives false != true, so it toggles; "play" while playing does nothing.
                        if ("toggle".equals(command)
                                || activity.mediaPlayer != null && activity.prepared
                                && activity.mediaPlayer.isPlaying() != "play".equals(command)) {
                            activity.togglePlayback();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * NaN and infinity become 0; other values are clamped to ±240. For example, 300 gives 240.
     */
    public static float clampOffset(float offset) {
        if (!Float.isNaN(offset) && !Float.isInfinite(offset)) {
            return Math.max(-240.0F, Math.min(240.0F, offset));
        }
        return 0.0F;
    }

    // Moves the local selection to the channel the controller is showing, if the catalog has it.
    public static boolean syncControllerChannel(MainActivity activity) {
        ControllerChannel target = activity.pendingControllerChannel;
        // Syncs only when there is a pending target, a non-empty controller session, and the
        // target's catalog id equals the controller catalog id.
        if (target != null && activity.castHostUrl.length() != 0 && target.catalogId.equals(activity.castSessionId)) {
            ChannelGroup[] groups = ChannelGuide.groupList;
            int groupPos = findGroupByName(groups, target.groupName);
            int channelPos = -1;
            // A group of type 4 is never matched by name, either here or in the fallback scan
            // below.
            if (groupPos >= 0 && groups[groupPos].type == 4) {
                groupPos = -1;
            }
            if (groupPos >= 0) {
                channelPos = findChannelByRef(groups[groupPos], target);
            }
            if (channelPos < 0) {
                for (int g = 0; g < groups.length; g++) {
                    ChannelGroup group = groups[g];
                    if (group.type != 4) {
                        int found = findChannelByRef(group, target);
                        if (found >= 0) {
                            groupPos = g;
                            channelPos = found;
                            break;
                        }
                    }
                }
            }
            // Positional indices are used only when the controller sent neither a group name nor a
            // channel name. Both indices are bounds-checked against this catalog.
            if (channelPos < 0 && target.groupName.length() == 0 && target.channelName.length() == 0) {
                int targetGroup = target.groupIndex;
                if (targetGroup >= 0 && targetGroup < groups.length) {
                    int targetChannel = target.channelIndex;
                    if (targetChannel >= 0 && targetChannel < groups[targetGroup].channels.length) {
                        groupPos = targetGroup;
                        channelPos = targetChannel;
                    }
                }
            }
            if (groupPos >= 0 && channelPos >= 0) {
                activity.channelGroupIndex = groupPos;
                activity.channelIndex = channelPos;
                activity.groupIndex = groupPos;
                int sourceCount = Math.max(1, groups[groupPos].channels[channelPos].urls.length);
                // Math.max(1, ...) keeps the modulo from dividing by zero when the channel has no
                // sources. An index past the end wraps around: index 5 on a channel with 3 sources
                // gives 2.
                activity.sourceIndex = target.sourceIndex % sourceCount;
                // The pending target is cleared only on a match. When nothing matches it stays
                // set, so a later call can try again against a refreshed catalog.
                activity.pendingControllerChannel = null;
                Log.i("MainActivity",
                        "Receiver synchronized controller channel group=" + groups[groupPos].name + " channel="
                        + groups[groupPos].channels[channelPos].name + " source=" + activity.sourceIndex);
                return true;
            }
            Log.w("MainActivity", "Controller channel is absent from receiver catalog group=" + target.groupName
                    + " channel=" + target.channelName);
        }
        return false;
    }

    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        // A null input gives an empty array.
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static boolean isRtspUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("rtsp://");
    }

    /**
     * The User-Agent a play session requests with: the sniffed source's own while one plays, else
     * the one the player sends for live streams (openPlayer's "user_agent" option).
     */
    public final String userAgent() {
        PlayerState source = activeSniff;
        return sniffedPlaybackActive && source != null && !TextUtils.isEmpty(source.userAgent) ? source.userAgent : "nTv/1.8.1";
    }

    /** Worker threads for a play session: one per CPU core. */
    public final int threadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    // Creates or reuses the play session for the current channel and wires its callbacks.
    public static void openSession(MainActivity activity) throws IOException {
        boolean webSource = activity.useWebSource();
        boolean catchUp = false;
        boolean direct;
        // Direct mode is used unless this is a web source, or the player type is 3 and direct mode
        // is not forced.
        if (!webSource && (activity.getPlayerState() != 3 || activity.proxySource)) {
            direct = true;
        } else {
            direct = false;
        }
        HlsPlayer prepared;
        // A pre-built session is reused only when a time-shift window exists and the session was
        // prepared for the current play generation.
        if (activity.activeCatchup != null && activity.lastIndex == activity.currentSession) {
            prepared = activity.channelController;
        } else {
            prepared = null;
        }
        // The prepared session is consumed whether or not it was used, so it can never be taken
        // twice.
        activity.channelController = null;
        activity.lastIndex = -1;
        HlsPlayer session;
        if (prepared != null) {
            session = prepared;
        } else {
            boolean hardwareDecode = activity.backgroundMode;
            boolean lowLatency = activity.h264SpsCompatibility;
            // "low" and "auto" map to level 0; every other mode maps to 2.
            int qualityLevel = !"low".equals(activity.liveDelayMode) && !"auto".equals(activity.liveDelayMode) ? 2 : 0;
            String userAgent = activity.userAgent();
            int threads = activity.threadCount();
            int requestedThreads = activity.threadCount();
            // Above API 15, limitedThreads is capped at 1.
            int limitedThreads = Build.VERSION.SDK_INT > 15 ? Math.min(1, requestedThreads) : requestedThreads;
            int extraThreads = activity.threadCount();
            session = new HlsPlayer(activity.getCacheDir(), direct, hardwareDecode, lowLatency, qualityLevel, userAgent, threads,
                    limitedThreads, extraThreads);
        }
        if (activity.activeCatchup != null) {
            activity.seekGestureAllowed = session.seekable;
            int generation = activity.currentSession;
            ChannelInfo2 channel = activity.getCurrentChannel();
            CatchupSource source = channel.source(activity.sourceIndex);
            TimeSpan window = activity.activeCatchup;
            long rangeStart = window.startMs;
            long rangeEnd = window.endMs;
            boolean sourceCatchUp = source != null && source.isEnabled() ? true : catchUp;
            SessionCallback rangeCallback = new SessionCallback(activity, generation, session, channel);
            session.rangeStart = rangeStart;
            session.rangeEnd = rangeEnd;
            session.catchUp = sourceCatchUp;
            session.rangeCallback = rangeCallback;
        }
        LoadState state = new LoadState();
        int generation = activity.currentSession;
        session.eventListener = new SessionListener(activity, session, generation);
        session.loadCallback = new SessionCallback(activity, session, generation, state, 3);
        // A reused prepared session is already started.
        if (prepared == null) {
            session.start();
        }
        // The session is published only after it has started. It then takes the current
        // background state (suspended while the app is in the background).
        activity.activeStatsPlayer = session;
        session.setSuspended(activity.inBackground);
        activity.channelFastStart = direct;
    }

    /**
     * Parses url, or the page of a "webview://" address, into a Uri. The prefix is matched without
     * regard to case and the rest is trimmed. null and parse failures give null.
     */
    public static Uri parseUri(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        if (value.regionMatches(true, 0, "webview://", 0, 10)) {
            value = value.substring(10).trim();
        }
        try {
            return Uri.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Maps a cctv.com live page URL to a catalog channel.
    public static ChannelInfo2 findCctvChannel(String url) {
        Uri uri = parseUri(url);
        if (uri != null && isHostOrSubdomain(uri.getHost(), "cctv.com")) {
            List<String> pathSegments = uri.getPathSegments();
            int channelPos = 0;
            int segment = 0;
            while (true) {
                int next = segment + 1;
                if (next >= pathSegments.size()) {
                    return null;
                }
                // Only the segment after the first "live" is used. For example, /live/cctv5p/
                // becomes cctv5plus. A path with "live" as its last segment gives null.
                if ("live".equalsIgnoreCase(pathSegments.get(segment))) {
                    String name = pathSegments.get(next);
                    ChannelInfo2[] allChannels = ChannelGuide.cctvChannels;
                    if (name != null) {
                        String id = name.toLowerCase(Locale.US);
                        if ("cctv9".equals(id)) {
                            id = "cctvjilu";
                        } else if ("cctv14".equals(id)) {
                            id = "cctvchild";
                        } else if ("cctv5p".equals(id) || "cctv5+".equals(id)) {
                            id = "cctv5plus";
                        }
                        ChannelInfo2[] catalog = ChannelGuide.cctvChannels;
                        int length = catalog.length;
                        for (; channelPos < length; channelPos++) {
                            ChannelInfo2 channel = catalog[channelPos];
                            if (id.equals(channel.streamId)) {
                                return channel;
                            }
                        }
                    }
                    return null;
                }
                segment = next;
            }
        }
        return null;
    }

    public static boolean isSoftwareDecoder(String codecName) {
        // codecName must not be null. The name is lowercased, so prefix checks ignore case.
        String name = codecName.toLowerCase(Locale.US);
        return name.startsWith("omx.google.") || name.startsWith("omx.pv.") || name.startsWith("omx.ffmpeg.")
                || name.startsWith("omx.avcodec.") || name.startsWith("c2.android.") || name.contains(".software.")
                || name.contains(".sw.");
    }

    // True for failures worth retrying: timeouts, throttling, server errors and network loss.
    public static boolean isRetryableError(Throwable error) {
        // Never retry on an interrupted thread.
        if (!Thread.currentThread().isInterrupted()) {
            if (!NetworkErrors.isTransient(error)) {
                // Walks the whole cause chain, so a wrapped timeout or HTTP error still counts.
                for (; error != null; error = error.getCause()) {
                    if (error instanceof HttpDownloadException) {
                        int statusCode = ((HttpDownloadException) error).statusCode;
                        // 408, 429 and any 5xx status are retryable; other statuses are not.
                        if (statusCode == 408 || statusCode == 429 || statusCode >= 500 && statusCode <= 599) {
                            return true;
                        }
                    }
                    if (error instanceof UnknownHostException || error instanceof SocketTimeoutException
                            || error instanceof ConnectException || error instanceof NoRouteToHostException) {
                        return true;
                    }
                    String message = error.getMessage();
                    if (message != null) {
                        String lower = message.toLowerCase(Locale.US);
                        if (lower.contains("unable to resolve host") || lower.contains("network is unreachable")
                                || lower.contains("connection timed out") || lower.contains("failed to connect")
                                || lower.contains("\u7f51\u7edc\u4e0d\u53ef\u7528")
                                || lower.contains("\u65e0\u6cd5\u89e3\u6790\u4e3b\u673a")) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public static String yangshipinPid(String url) {
        Uri uri = parseUri(url);
        if (uri != null && isHostOrSubdomain(uri.getHost(), "yangshipin.cn")) {
            try {
                String queryParameter = uri.getQueryParameter("pid");
                // A blank pid counts as absent.
                if (queryParameter != null && queryParameter.trim().length() != 0) {
                    return queryParameter.trim();
                }
            } catch (UnsupportedOperationException ignored) {}
        }
        return null;
    }

    // Reselects the video track remembered for the current URL.
    public static void restoreVideoTrack(MainActivity activity, IjkMediaPlayer player, ChannelInfo2 channel) {
        // Does nothing if the player has been replaced since this was scheduled.
        if (channel != null && activity.mediaPlayer == player) {
            activity.restoreMediaTrack(player, true);
            int index = 0;
            String saved = activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE)
                    .getString(KeyHasher.hash("video", activity.playingUrl), "");
            // Only "native:" choices are restored here; other saved choices are left as they are.
            if (saved.startsWith("native:")) {
                IjkTrackInfo[] trackInfo = player.getTrackInfo();
                if (trackInfo != null) {
                    for (; index < trackInfo.length; index++) {
                        IjkTrackInfo track = trackInfo[index];
                        if (track != null && track.getTrackType() == 1
                                && saved.equals("native:" + KeyHasher.trackKey("video", track.getLanguage(), track.getInfoInline()))) {
                            if (player.getSelectedTrack(1) != index) {
                                player.selectTrack(index);
                            }
                            break;
                        }
                    }
                }
            }
            // Runs whether or not a saved track was found.
            activity.restoreSubtitleTrack(player, channel);
        }
    }

    /** Key of a group's saved list position: its name and the playlist it came from. */
    public static String groupKeyOf(ChannelGroup group) {
        return group.name + "\u001f" + (group.url == null ? "" : group.url);
    }

    /** Builds a stable lookup key for a channel inside its group. */
    public static String buildChannelKey(ChannelGroup group, ChannelInfo2 channel) {
        // Type-4 groups are keyed by the channel's own key when it has one; every other channel
        // gets a composite key.
        if (group.type == 4) {
            String key = channel.favoriteKey;
            if (key != null) {
                return key;
            }
        }
        // The URL part prefers sourceUrl, then url, then rawUrl. rawUrl is taken even when it is
        // empty.
        String url = channel.url;
        if (url == null || url.length() == 0) {
            url = channel.url;
        }
        if (url == null || url.length() == 0) {
            String rawUrl = channel.url;
            if (rawUrl != null) {
                url = rawUrl;
            }
        }
        return new StringBuilder().append(group.name).append("\u001f").append(channel.name).append("\u001f")
                .append(url == null ? "" : url).toString();
    }

    public static String getMediaTitle(MainActivity activity, IMediaPlayer mediaPlayer, boolean backupPlayback) {
        if (activity.audioOnly) {
            // A positive duration means finite media rather than a live stream. The audio-only
            // case picks between its own two labels.
            return mediaPlayer.getDuration() > 0L ? "音乐播放中" : "电台直播中";
        }
        if (mediaPlayer.getDuration() > 0L) {
            return "视频播放中";
        }
        // The backupPlayback flag only changes which live label is shown.
        return backupPlayback ? "直播播放中 · 兼容软解" : "直播播放中";
    }

    /**
     * Keys are rebuilt for each channel, so this is linear in the group size. With duplicate keys
     * the first match wins.
     */
    public static int findChannelByKey(ChannelGroup group, String key) {
        if (key == null) {
            return -1;
        }
        ChannelInfo2[] channels = group.channels;
        for (int index = 0; index < channels.length; index++) {
            if (key.equals(buildChannelKey(group, channels[index]))) {
                return index;
            }
        }
        return -1;
    }

    public static void onHoverEvent(MainActivity activity, MotionEvent event) {
        // 10 is ACTION_HOVER_EXIT
        boolean hovering = event.getActionMasked() != 10;
        // Every action except hover-exit counts as hovering. While hovering, the pending auto-hide
        // is removed so the controls stay up.
        activity.hovering = hovering;
        if (hovering) {
            activity.listPanel.removeCallbacks(activity.autoHideRunnable);
            return;
        }
        activity.cancelAutoHide();
    }

    public static int findSourceIndex(int fallback, String key, ChannelInfo2[] channels) {
        for (int index = 0; index < channels.length; index++) {
            if (sourceSignature(channels[index]).equals(key)) {
                return index;
            }
        }
        // If no key matches, the fallback is clamped into range. With 5 sources, 9 becomes 4 and
        // -2 becomes 0. An empty array yields 0.
        return Math.max(0, Math.min(channels.length - 1, fallback));
    }

    public static boolean isWebViewUrl(String url) {
        return url != null && (url.startsWith("webview://http://") || url.startsWith("webview://https://"));
    }

    /**
     * A web page with a player in it: an http(s) address whose path ends ".html" or ".htm" (the
     * page test RemoteControlApi uses for files). Such a custom source is opened in the web view
     * and the stream it plays is sniffed.
     */
    public static boolean isWebPlayerUrl(String url) {
        if (!isHttpUrl(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        return path.endsWith(".html") || path.endsWith(".htm");
    }

    public static boolean needsHlsWorkaround(int sdkInt, String url) {
        // Applies only on API level 15 or lower.
        return sdkInt <= 15 && isHlsUrl(url);
    }

    /**
     * The takeover watchdog (ActivityTaskRunner 7) polls while a remote catalog is set: it
     * re-posts itself and drops the catalog once the controller has been silent for 3 s. Posted
     * at once, it works out its own wait from sessionAnchorTime.
     */
    public final void startRemotePolling() {
        rootView.removeCallbacks(statusRunnable);
        rootView.post(statusRunnable);
    }

    public final void stopRemotePolling() {
        rootView.removeCallbacks(statusRunnable);
    }

    /** Drops the remote catalog and falls back to the local one. */
    public static void abandonRemoteCatalog(MainActivity activity, String message) {
        // Returns early when no remote catalog is set, so repeated calls do nothing.
        // remoteCatalogUrl must be non-null here.
        if (activity.castHostUrl.length() == 0) {
            return;
        }
        // Record whether a catalog task existed before the state below is torn down.
        activity.temporaryPlayback = activity.remotePlayback != null;
        // Capture the id before it is cleared, so the store entry removed below is the old
        // catalog's.
        String catalogId = activity.castSessionId;
        activity.castHostUrl = "";
        RemoteCatalogClient catalogCache = activity.catalogCache;
        synchronized (catalogCache) {
            ((HashMap) catalogCache.cache).clear();
        }
        WifiDirectController panel = activity.wifiDirect;
        if (panel != null) {
            int generation = panel.connectToken.get();
            // The update is posted with the panel's current generation value.
            panel.handler.post(new WifiDirectRetryTask(panel, generation, 2));
        }
        activity.castSessionId = "";
        CatalogStore store = activity.catalogStore;
        if (store != null) {
            store.remove(catalogId);
        }
        activity.rootView.removeCallbacks(activity.statusRunnable);
        activity.releaseMouseButton(true);
        activity.hideMouseCursor();
        activity.lastProgressTime = 0L;
        activity.lastInteractionTime = 0L;
        activity.encodeDelayTime = 0L;
        activity.lastBandwidth = 0L;
        // Revisions reset to -1 and timestamps to 0, the same values used for "nothing received".
        activity.networkDelayMs = -1L;
        activity.encodeDelayMs = -1L;
        activity.castVideoBitrate = -1L;
        activity.castAudioBitrate = -1L;
        activity.videoQueueDelayMs = -1L;
        activity.videoSendDelayMs = -1L;
        activity.sessionAnchorTime = 0L;
        activity.catalogGeneration = -1;
        activity.lastCatalogGeneration = -1;
        activity.pendingControllerChannel = null;
        // Bumping both generation counters makes any value captured under the old generation
        // compare unequal.
        activity.requestCounter.incrementAndGet();
        // Removes the saved remote_catalog_url so it is no longer stored.
        activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().remove("remote_catalog_url").apply();
        activity.currentSession++;
        // Playback is stopped and the error cleared before the local catalog load starts.
        activity.resetSession();
        activity.stopPlayback(false);
        activity.clearErrorOnUi();
        activity.startCatalogLoad(true);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        Log.w("MainActivity", message);
    }

    public static void setFixedWidth(View view, int width) {
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // setLayoutParams runs only when the width changes, which avoids a needless relayout.
            // A null view is ignored, but the view must already have layout params.
            if (layoutParams.width != width) {
                layoutParams.width = width;
                // In a LinearLayout a nonzero weight would share out extra space and override the
                // fixed width, so the weight is zeroed.
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).weight = 0.0F;
                }
                view.setLayoutParams(layoutParams);
            }
        }
    }

    public static boolean needsMp3Workaround(int sdkInt, String url) {
        if (sdkInt <= 15 && url != null) {
            String normalized = url.trim().toLowerCase(Locale.US);
            if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
                String path = Uri.parse(normalized).getPath();
                // The query checks look at the whole URL, but they only count when Uri.parse
                // yields a non-null path.
                if (path != null && (path.endsWith(".mp3") || path.endsWith("-mp3") || normalized.contains("format=mp3")
                        || normalized.contains("type=mp3"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns {group, channel} of the channel reached by stepping from the given position, or null. */
    public static int[] findAdjacentSource(int groupIndex, int channelIndex, int step) {
        ChannelGroup[] groups = ChannelGuide.groupList;
        if (groups.length != 0) {
            int current = ChannelGuide.wrapGroupIndex(groupIndex);
            ChannelGroup group = groups[current];
            ChannelInfo2[] channels = group.channels;
            // For an empty group the target is just the step.
            int target = (channels.length == 0 ? 0 : ChannelGuide.wrapChannelIndex(channels, channelIndex)) + step;
            // Type-4 groups wrap around within themselves and never move on to another group.
            if (group.type == 4) {
                ChannelInfo2[] wrapped = group.channels;
                if (wrapped.length > 0) {
                    return new int[]{current, ChannelGuide.wrapChannelIndex(wrapped, target)};
                }
            }
            if (target >= 0 && target < group.channels.length) {
                return new int[]{current, target};
            }
            int next = current;
            // Walk groups in the step direction, skipping empty and type-4 groups. Entering
            // backwards lands on the last channel, entering forwards on the first. With 3 groups,
            // stepping +1 past the end of group 0 tries group 1 first.
            for (int tries = 0; tries < groups.length; tries++) {
                next = ChannelGuide.wrapGroupIndex(next + step);
                ChannelGroup candidate = groups[next];
                ChannelInfo2[] candidateChannels = candidate.channels;
                if (candidateChannels.length != 0 && candidate.type != 4) {
                    return new int[]{next, step <= 0 ? candidateChannels.length - 1 : 0};
                }
            }
            // If no other group qualifies, wrap to the other end of the current group.
            ChannelInfo2[] own = group.channels;
            if (own.length > 0) {
                return new int[]{current, step <= 0 ? own.length - 1 : 0};
            }
        }
        return null;
    }

    public static int findGroupByName(ChannelGroup[] groups, String name) {
        // Returns the first group with that name, or -1.
        if (name == null) {
            return -1;
        }
        for (int index = 0; index < groups.length; index++) {
            if (name.equals(groups[index].name)) {
                return index;
            }
        }
        return -1;
    }

    /** Wraps a single legacy script into the script list JSON. */
    public static String wrapLegacyScript(String source) throws JSONException {
        JSONArray array = new JSONArray();
        // A null or blank source produces an empty script list, not a single empty script.
        if (source == null) {
            source = "";
        }
        if (source.trim().length() > 0) {
            // The single script always gets the id "script-1". Its name comes from the userscript
            // header when present.
            array.put(new JSONObject().put("id", "script-1").put("name", parseScriptName(source, "\u811a\u672c 1"))
                    .put("enabled", true).put("source", source));
        }
        return normalizeScripts(array);
    }

    public static int findChannelIndex(ChannelGroup group, ChannelInfo2 channel) {
        if (group != null) {
            ChannelInfo2[] channels = group.channels;
            if (channels != null && channel != null) {
                // Matching tries identity of entry first, then a non-empty id, then the name.
                // channel.name must be non-null for the last pass.
                for (int index = 0; index < channels.length; index++) {
                    if (sameChannel(channels[index], channel)) {
                        return index;
                    }
                }
                String id = channel.streamId;
                if (id != null && id.length() > 0) {
                    for (int index = 0; index < channels.length; index++) {
                        if (id.equals(channels[index].streamId)) {
                            return index;
                        }
                    }
                }
                for (int index = 0; index < channels.length; index++) {
                    String name = channels[index].name;
                    if (channel.name.equals(name)) {
                        return index;
                    }
                }
            }
        }
        // Also returns -1 for a null group, null channels or a null channel.
        return -1;
    }

    public static void animateTranslation(View view, float x, float y, long duration, TimeInterpolator interpolator) {
        // The animation starts only when the view is away from the target or not fully opaque, so
        // an in-progress reset is not restarted. Alpha is always brought back to 1.
        if (view != null && (view.getTranslationX() != x || view.getTranslationY() != y || view.getAlpha() != 1.0F)) {
            view.animate().translationX(x).translationY(y).alpha(1.0F).setInterpolator(interpolator).setDuration(duration)
                    .start();
        }
    }

    public static int findChannelByRef(ChannelGroup group, ControllerChannel ref) {
        if (group != null) {
            ChannelInfo2[] channels = group.channels;
            if (channels != null) {
                // ref, ref.id and ref.name must be non-null. Id wins over name, and an empty id or
                // name skips that pass.
                if (ref.id.length() > 0) {
                    for (int index = 0; index < channels.length; index++) {
                        String id = channels[index].streamId;
                        if (ref.id.equals(id)) {
                            return index;
                        }
                    }
                }
                String name = ref.channelName;
                if (name.length() > 0) {
                    for (int index = 0; index < channels.length; index++) {
                        if (name.equals(channels[index].name)) {
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /** Appends a "label: value" line, skipping empty values. */
    public static void appendField(StringBuilder builder, String label, String value) {
        if (value != null && value.length() != 0) {
            // CR and LF become spaces so each field stays on one CRLF-terminated line. "a\nb"
            // under label "X" gives "X: a b".
            String singleLine = value.replace('\r', ' ').replace('\n', ' ').trim();
            if (singleLine.length() > 0) {
                builder.append(label);
                builder.append(": ");
                builder.append(singleLine);
                builder.append("\r\n");
            }
        }
    }

    public static void mergeVideoStats(PlaybackStats target, PlaybackStats latest) {
        // The size is taken only while the target has none and the latest sample has both
        // dimensions positive. The codec fields below are always overwritten, even with empty
        // values.
        if (target.videoWidth <= 0 || target.videoHeight <= 0) {
            int width = latest.videoWidth;
            if (width > 0) {
                int height = latest.videoHeight;
                if (height > 0) {
                    target.videoWidth = width;
                    target.videoHeight = height;
                }
            }
        }
        target.codec = latest.codec;
        target.resolution = latest.resolution;
        target.cacheBytes = latest.cacheBytes;
        target.downloadBytes = latest.downloadBytes;
    }

    public static String formatBitrate(long bitsPerSecond) {
        if (bitsPerSecond <= 0L) {
            return "--";
        }
        if (bitsPerSecond >= 1000000L) {
            // 2,500,000 gives "2.5Mbps".
            return String.format(Locale.US, "%.1fMbps", Float.valueOf(bitsPerSecond / 1E06F));
        }
        if (bitsPerSecond >= 1000L) {
            // 1,499 gives "1kbps", and 999,999 rounds to "1000kbps" because it is below the Mbps
            // threshold.
            return Math.round(bitsPerSecond / 1000.0F) + "kbps";
        }
        return bitsPerSecond + "bps";
    }

    public static String formatFps(PlaybackStats stats) {
        String none = "--";
        String decoded = stats.fpsEstimated ? "--" : String.valueOf(Math.round(stats.frameRate));
        float rendered = stats.speedFactor;
        if ("interlaced".equals(stats.state.scanType)) {
            // Interlaced video renders two fields per frame, so 25 becomes 50.
            rendered *= 2.0F;
        }
        // Render rates at or below 0.01 show as "--".
        return decoded + "/" + (rendered > 0.01F ? String.valueOf(Math.round(rendered)) : none) + " fps";
    }

    public static float sanitizeNonNegative(float value) {
        // NaN, the infinities and negatives become 0. -0.0 passes through unchanged.
        if (!Float.isNaN(value) && !Float.isInfinite(value) && !(value < 0.0F)) {
            return value;
        }
        return 0.0F;
    }

    public static String formatCount(long value) {
        if (value < 0L) {
            return "--";
        }
        return Long.toString(value);
    }

    /** Reads the @name from a userscript header, or returns the fallback. */
    public static String parseScriptName(String source, String fallback) {
        // CRs are dropped and the limit -1 keeps trailing empty lines.
        String[] lines = source.replace("\r", "").split("\n", -1);
        boolean inHeader = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if ("// ==UserScript==".equals(trimmed)) {
                inHeader = true;
            } else {
                if ("// ==/UserScript==".equals(trimmed)) {
                    // The header ends at the closing marker. A header without a non-empty @name
                    // returns the fallback.
                    return fallback;
                }
                // @name lines outside the header are ignored.
                if (inHeader && trimmed.startsWith("// @name")) {
                    // 8 is the length of "// @name". Names longer than 80 characters are cut to
                    // 80.
                    String name = trimmed.substring(8).trim();
                    if (name.length() > 0) {
                        if (name.length() > 80) {
                            return name.substring(0, 80);
                        }
                        return name;
                    }
                }
            }
        }
        return fallback;
    }

    /** Returns the value if it was sampled within the last 3 s and lies in [0, 60000], else -1. */
    public static long freshSample(long now, long sampledAt, long value) {
        // A sampledAt of 0 means never sampled, and a clock running backwards is rejected. At now
        // 10,000 and sampledAt 8,000 a value of 500 is returned; at sampledAt 6,000 the result is
        // -1.
        if (sampledAt > 0L && now >= sampledAt && now - sampledAt < 3000L && value >= 0L && value <= 60000L) {
            return value;
        }
        return -1L;
    }

    public static JSONObject buildTrackJson(IjkTrackInfo track, int index, int number, String prefix, boolean selected)
            throws JSONException {
        String language = languageLabel(track.getLanguage());
        String infoInline = track.getInfoInline();
        String info = (infoInline == null ? "" : infoInline).replace('\n', ' ').replace('\r', ' ').trim();
        // Longer info becomes 69 characters plus an ellipsis, 70 in total.
        if (info.length() > 72) {
            info = info.substring(0, 69) + "\u2026";
        }
        String label = prefix + " " + number;
        if (language.length() > 0) {
            label = label + " \u00b7 " + language;
        }
        // Info is added to the label when there is no language, or always for type-1 tracks.
        String fullLabel = info.length() > 0 && (language.length() == 0 || track.getTrackType() == 1)
                ? label + " \u00b7 " + info : label;
        return new JSONObject().put("index", index).put("label", fullLabel).put("language", language).put("info", info)
                .put("selected", selected);
    }

    public final void applyStatsVisibility() {
        View view = bitrateView;
        if (view != null) {
            view.setVisibility(showNetworkSpeed ? View.VISIBLE : View.GONE);
            // Sizes are floored at 1 so a container that has not been laid out yet does not pass
            // 0.
            updateSubtitleLayout(Math.max(1, rootView.getWidth()), Math.max(1, rootView.getHeight()));
            if (showNetworkSpeed) {
                updatePlaybackInfo();
            }
        }
    }

    public final void updateSystemBarInsets() {
        float density = getResources().getDisplayMetrics().density;
        // The fallbacks are 24dp and 40dp, each plus a 12dp margin. At density 2.0 the status bar
        // fallback gives 48 + 24 = 72px.
        int margin = Math.round(12.0F * density);
        topEdge = getSystemDimen(Math.round(24.0F * density), "status_bar_height") + margin;
        bottomEdge = getSystemDimen(Math.round(density * 40.0F), "navigation_bar_height") + margin;
    }

    public final int qualityLevel() {
        // "low" and "auto" map to 0 and "balanced" to 1. Any other value, including null, maps to
        // 2.
        if (!"low".equals(liveDelayMode) && !"auto".equals(liveDelayMode)) {
            if ("balanced".equals(liveDelayMode)) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public final void moveSelection(int direction) {
        // retryCount is incremented on every call, whichever list moves.
        retryCount2++;
        if (groupList.hasFocus()) {
            int next = listState.moveSelection(
                    groupList,
                    ChannelGuide.groupList.length,
                    groupIndex,
                    direction,
                    measureListItemHeight(groupList)
            );
            // The group only changes when the navigator returns a different valid index.
            if (next >= 0 && next != groupIndex) {
                selectGroup(next);
                ListViewSelectionScroller navigator = listState;
                int length = ChannelGuide.groupList.length;
                if (navigator.attached && length > 0) {
                    navigator.applyScrollPosition(length);
                }
            }
            return;
        }
        // The program list also takes navigation while paused with EPG enabled, even without
        // focus.
        if (epgList.hasFocus() || epgListActive && epgEnabled) {
            int selectedIndex = Math.max(0, epgAdapter.currentIndex());
            channelListTracker.moveSelection(
                    epgList,
                    epgAdapter.programs.size(),
                    selectedIndex,
                    direction,
                    measureListItemHeight(epgList)
            );
            saveEntryListPosition();
            updateProgramTitle();
            return;
        }
        ChannelInfo2[] sourceArray = ChannelGuide.groupList[groupIndex].channels;
        setSubListVisible(false);
        int position = channelList.getSelectedItemPosition();
        // With no selected item, fall back to the checked one, then to 0.
        if (position < 0) {
            position = channelList.getCheckedItemPosition();
        }
        int selected = groupSelection.moveSelection(channelList, sourceArray.length, Math.max(0, position), direction, measureListItemHeight(channelList));
        if (selected >= 0) {
            channelAdapter.setSelectedPosition(selected);
            updateEpisodeList(selected);
            updateChannelHighlight();
            saveChannelListPosition();
        }
    }

    public final void resetSampling() {
        speedSampleIndex = 0;
        speedSampleCount = 0;
        // -1 marks "no sampling window started".
        smoothedSpeed = -1L;
        lastSampledPlayer = null;
    }

    // Forgets the progress bookkeeping of the stopped playback (PlaybackBridge.isBuffering reads it).
    public final void clearTracking() {
        StallTracker tracker = stallTracker;
        tracker.pending.clear();
        tracker.startedAt = -1L;
        tracker.lastUpdateAt = -1L;
        tracker.firstSample = -1L;
        tracker.lastSample = -1L;
    }

    // Drops the pending status-line hint (as TaskDispatcher 12 does before it shows a line).
    public final void clearHints() {
        infoHintText = "";
        infoHintIndex = -1;
    }

    public final void showMessageAsync(String title, String message) {
        runOnUiThread(new MessageTask(this, title, message, 1));
    }

    public final void applyMuteState() {
        IMediaPlayer player = mediaPlayer;
        if (player != null) {
            float volume;
            // Either mute flag silences output.
            if (!muted && !inCall) {
                volume = 1.0F;
            } else {
                volume = 0.0F;
            }
            try {
                player.setVolume(volume, volume);
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to update playback mute state", e);
            }
        }
    }

    /** Gives the info view the same look as the channel title view. */
    public final void syncInfoViewStyle() {
        TextView view = detailText;
        if (view == null) {
            return;
        }
        TextView title = clockView;
        // Unit 0 is pixels, matching getTextSize.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
        view.setTypeface(title.getTypeface());
        view.setTextColor(title.getCurrentTextColor());
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        // 21 is RIGHT | CENTER_VERTICAL.
        view.setGravity(21);
        // The shadow is a mostly opaque black, scaled to the text size but never below 1.5px.
        view.setShadowLayer(Math.max(1.5F, title.getTextSize() * 0.09F), 1.0F, 1.0F, -436207616);
        Drawable background = title.getBackground();
        // A mutated copy of the background keeps state changes on this view from affecting the
        // title's drawable.
        view.setBackgroundDrawable(background != null && background.getConstantState() != null
                ? background.getConstantState().newDrawable().mutate() : null);
        view.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(),
                title.getPaddingBottom());
        updateSeekLabel();
    }

    /** Follows a swipe: previews the adjacent channel's artwork in radio mode, else moves the views. */
    public final void onSwipeDrag(float deltaX, float deltaY) {
        // In artwork mode only a purely vertical drag previews. Dragging up previews the next
        // channel, dragging down the previous one.
        if (isArtworkPresenting() && deltaX == 0.0F) {
            int[] result = findAdjacentSource(channelGroupIndex, channelIndex, deltaY < 0.0F ? 1 : -1);
            ChannelInfo2 adjacentSource;
            if (result == null) {
                adjacentSource = null;
            } else {
                adjacentSource = ChannelGuide.groupList[result[0]].channels[result[1]];
            }
            boolean hasSource = adjacentSource != null && isSourceSupported(adjacentSource, 0);
            // An empty artwork source tells the preview there is no playable neighbour.
            String artworkSource = hasSource ? adjacentSource.logoUrl : "";
            AudioArtworkView artworkView = audioArtworkView;
            Bitmap bitmap = CpuStatsPoller.getBitmap(artworkSource);
            RadioUi radioUi = artworkView.ui;
            if (radioUi != null) {
                radioUi.previewSlide(deltaY, hasSource, artworkSource, bitmap);
            }
            return;
        }
        setViewsTranslation(deltaX, deltaY);
    }

    /** Ends a swipe and slides the views back when it was not turned into a channel change. */
    public final void finishSwipe() {
        // The decision is taken before the swipe flags are cleared below.
        boolean restore = !seekGestureAllowed && (verticalSwipe && !leftHalfTouch || horizontalSwipe);
        dragging = false;
        verticalSwipe = false;
        horizontalSwipe = false;
        seekGestureAllowed = false;
        catchupActive = false;
        if (!gestureLocked && !autoHidePending && restore) {
            if (isArtworkPresenting()) {
                // A pending channel change or a running transition leaves the views where they
                // are, including the video views below.
                if (episodePlayingIndex >= 0) {
                    return;
                }
                RadioUi radioUi = audioArtworkView.ui;
                if (radioUi != null && radioUi.isTransitionRunning()) {
                    return;
                }
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                RadioUi slideUi = audioArtworkView.ui;
                if (slideUi != null) {
                    slideUi.restoreSlide(180L, interpolator);
                }
            }
            // Both views slide back over 180 ms, sharing the DECELERATE_SLOW instance.
            DecelerateInterpolator interpolator = DECELERATE_SLOW;
            animateTranslation(videoView, 0.0F, 0.0F, 180L, interpolator);
            animateTranslation(webSourceView, 0.0F, 0.0F, 180L, interpolator);
        }
    }

    /** Handles an HTTP 403: tries the next source URL, else stops playback and tells the user. */
    public final void handleForbidden(ChannelInfo2 channel) {
        String[] urls = channel.urls;
        // Another URL is tried only when the channel has several and urlIndex is still in range.
        if (urls.length > 1 && backupIndex < urls.length) {
            switchChannel(1, true,
                    "HTTP 403\uff1a\u670d\u52a1\u5668\u62d2\u7edd\u8bbf\u95ee\uff0c\u53ef\u80fd\u9700\u8981\u6388\u6743\u6216\u94fe\u63a5\u5df2\u8fc7\u671f",
                    true);
            return;
        }
        if (handleSniffedPlaybackFailure("HTTP 403\uff1a\u670d\u52a1\u5668\u62d2\u7edd\u8bbf\u95ee\uff0c\u53ef\u80fd\u9700\u8981\u6388\u6743\u6216\u94fe\u63a5\u5df2\u8fc7\u671f")) {
            return;
        }
        // Timeout and pending selection are cleared before the player is stopped and released, and
        // the message is shown last.
        cancelScheduledTask();
        resetPendingSelection();
        stopPlayback(showAudioCover(channel));
        releasePlayer();
        clearErrorOnUi();
        showMessage(channel.name, "HTTP 403\uff1a\u670d\u52a1\u5668\u62d2\u7edd\u8bbf\u95ee\uff0c\u53ef\u80fd\u9700\u8981\u6388\u6743\u6216\u94fe\u63a5\u5df2\u8fc7\u671f");
        Toast.makeText(this,
                "\u8bf7\u66f4\u65b0\u6388\u6743\u5730\u5740\uff0c\u6216\u4ece\u539f\u7f51\u9875\u91cd\u65b0\u55c5\u63a2\u8d44\u6e90",
                Toast.LENGTH_LONG).show();
    }

    // 在主线程更新频道分组，最多等待 5 秒。
    public final void applyChannelGroups(ChannelGroup[] groups, boolean select, boolean refresh) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new CatalogRefreshTask(this, groups, refresh, select, latch));
        latch.await(5L, TimeUnit.SECONDS);
    }

    /** Takes the player out of mediaPlayer, so the group update does not reach it while sources merge. */
    public final IMediaPlayer detachPlayer() {
        IMediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        return player;
    }

    /** Puts back the player detachPlayer took, unless another player became current meanwhile. */
    public final void restorePlayer(IMediaPlayer player) {
        if (mediaPlayer == null && player instanceof AbstractMediaPlayer) {
            mediaPlayer = (AbstractMediaPlayer) player;
        }
    }

    /**
     * This only runs with a skin active. Gravity 85 is BOTTOM|RIGHT, and the margins are
     * 12 × viewportScale, so scale 1.5 gives 18 px.
     */
    public final void layoutBitrateView() {
        if (bitrateView != null && UiSkinManager.currentUi != null) {
            float scale = computeVideoScale();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bitrateView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = 85;
            float margin = scale * 12.0F;
            layoutParams.rightMargin = Math.round(margin);
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = Math.round(margin);
            bitrateView.setLayoutParams(layoutParams);
        }
    }

    public final void onWheelScroll(int step) {
        if (isFinishing()) {
            return;
        }
        if (castHostUrl.length() > 0) {
            // While castHostUrl is non-empty, wheel steps become D-pad keys sent to the receiver:
            // DOWN (20) for positive steps and UP (19) otherwise, swapped when reverseChannelKeys
            // is set. castHostUrl must not be null here.
            forwardKey(step > 0 != reverseKeys ? 20 : 19);
            return;
        }
        stepChannel(step);
    }

    public final int measureListItemHeight(ListView view) {
        if (view == epgList) {
            EpgProgramAdapter adapter = this.epgAdapter;
            if (UiSkinManager.currentUi == null) {
                int cached = adapter.fixedHeight;
                if (cached > 0) {
                    return cached;
                }
            }
            if (UiSkinManager.currentUi != null) {
                return adapter.computeRowHeight(view);
            }
            // Without a skin, the row height is rebuilt from item 0: vertical padding, one title
            // line, two subtitle lines and the subtitle's top margin. For example, padding 8 + 8,
            // title 30, subtitle 24 × 2 and margin 4 give 98.
            View itemView = adapter.getView(0, null, view);
            int height = itemView.getLayoutParams().height;
            if (UiSkinManager.currentUi == null) {
                TextPair holder = (TextPair) itemView.getTag();
                int topMargin = ((ViewGroup.MarginLayoutParams) holder.secondaryLabel.getLayoutParams()).topMargin;
                int paddingTop = itemView.getPaddingTop();
                int padding = itemView.getPaddingBottom() + paddingTop;
                int titleHeight = holder.primaryLabel.getLineHeight() + padding;
                int contentHeight = holder.secondaryLabel.getLineHeight() * 2 + titleHeight + topMargin;
                height = com.tencent.bugly.crashreport.AppHelpers.scaledSize(adapter.density * 52.0F, adapter.textScale, contentHeight);
                // A changed height is cached and the adapter refreshed so rows re-lay out. Later
                // calls without a skin return the cache directly.
                if (adapter.fixedHeight != height) {
                    adapter.fixedHeight = height;
                    adapter.notifyDataSetChanged();
                }
            }
            return Math.max(1, height);
        }
        // For the two channel lists with a skin active, this returns the row height that fits a
        // whole number of rows into the list height (UiTheme.evenItemSize).
        if (view != channelList && view != groupList || UiSkinManager.currentUi == null) {
            if (view != channelList && view != groupList || view.getHeight() <= 0) {
                // Fallback order: first child's measured height, then the skin's item height
                // scaled, then 46 × baseScale.
                View childAt = view.getChildAt(0);
                if (childAt != null && childAt.getHeight() > 0) {
                    return childAt.getHeight();
                }
                if (UiSkinManager.currentUi != null) {
                    float itemHeight = UiTheme.heightForUiName(UiSkinManager.currentUi.name);
                    return Math.max(1, Math.round(computeVideoScale() * itemHeight));
                }
                return Math.max(1, Math.round(scaledBaseSize() * 46.0F));
            }
            int dividerHeight = view.getDividerHeight();
            int minHeight = Math.max(1, Math.round(scaledBaseSize() * 46.0F));
            return Math.max(1,
                    UiTheme.evenItemSize(Math.max(1, view.getHeight() - view.getPaddingTop() * 2) + dividerHeight, minHeight + dividerHeight)
                    - dividerHeight);
        }
        float itemHeight = UiTheme.heightForUiName(UiSkinManager.currentUi.name);
        int rowHeight = Math.max(1, Math.round(computeVideoScale() * itemHeight));
        return UiTheme.evenItemSize(view.getHeight(), rowHeight);
    }

    public final void resetPendingSwitch() {
        recoveryCount = 0;
        backupSwitches = 0;
        lastRecoveryTime = 0L;
        pendingSwitchKey = "";
        // -1 and "" mark that no switch is pending.
        pendingSourceIndex = -1;
    }

    /**
     * Returns true only when the cover layer took over. Nothing changes when the view or channel
     * is null.
     */
    // A radio channel, or a source whose URL is audio only.
    public final boolean isRadioSource(ChannelInfo2 channel, int index) {
        return channel != null && (channel.radio || isAudioOnlyUrl(channel.sourceUrl(index)));
    }

    public final boolean showAudioCover(ChannelInfo2 channel) {
        if (audioArtworkView != null && channel != null && (audioOnly || isAudioOnlySource(channel, sourceIndex))) {
            // 纯音频时由黑胶封面层显示频道名。
            audioArtworkView.setPlaying(false);
            audioArtworkView.setCover(null);
            audioArtworkView.showArtwork(ChannelListView.displayName(channel.name), true, null);
            return true;
        }
        return false;
    }

    // 手动位置时按百分比把字幕平移到父容器内的对应高度。
    public final void applySubtitleOffset() {
        if (subtitleText == null) {
            return;
        }
        float offset;
        if ("manual".equals(subtitlePosition)) {
            int parentHeight = ((View) subtitleText.getParent()).getHeight();
            int textHeight = subtitleText.getHeight();
            int percent = subtitleOffsetPercent;
            float range = Math.max(0, parentHeight - Math.max(0, textHeight));
            offset = Math.round(Math.max(0, Math.min(100, percent)) / 100.0F * range) - subtitleText.getTop();
        } else {
            offset = 0.0F;
        }
        subtitleText.setTranslationY(offset);
    }

    public final void layoutClockView(int width, int height) {
        if (clockView == null) {
            return;
        }
        // A non-positive size falls back to the display's pixel size.
        if (width <= 0 || height <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        Math.min(width, height);
        // Unit 2 is SP, so the clock follows the system font scale, which is 11 sp at clockScale
        // 1. The result is then applied in pixels, and the bitrate view copies it.
        float textPx = TypedValue.applyDimension(2, uiScaleFactor * 11.0F, getResources().getDisplayMetrics());
        clockView.setMaxWidth(Integer.MAX_VALUE);
        TextView clock = clockView;
        int noMargin = 0;
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        TextView bitrate = bitrateView;
        if (bitrate != null) {
            bitrate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
            bitrateView.setTypeface(clockView.getTypeface());
            bitrateView.setTextScaleX(1.0F);
        }
        if (UiSkinManager.currentUi != null) {
            float scale = computeVideoScale();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clockView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // In skin mode, any location other than "left" anchors top-right with a right margin.
            // In the other branch, a right margin is set only for exactly "right".
            layoutParams.gravity = ("left".equals(clockLocation) ? 3 : 5) | 0x30;
            float margin = scale * 12.0F;
            layoutParams.topMargin = Math.round(margin);
            layoutParams.leftMargin = "left".equals(clockLocation) ? Math.round(margin) : 0;
            layoutParams.rightMargin = !"left".equals(clockLocation) ? Math.round(margin) : noMargin;
            clockView.setLayoutParams(layoutParams);
            updateSubtitleLayout(width, height);
            layoutBitrateView();
            refreshClock();
            viewportWidth = width;
            viewportHeight = height;
            return;
        }
        // The shadow grows with the text and is added as padding. For example, textPx 40 gives
        // radius 3.6 and offset 1.8, and ceil(7.2) = 8 px is added to both width and height.
        float shadowRadius = Math.max(2.0F, textPx * 0.09F);
        float shadowOffset = Math.max(1.0F, textPx * 0.045F);
        clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        // 0xE6000000 is black at alpha 230.
        clockView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, -436207616);
        Paint.FontMetrics fontMetrics = clockView.getPaint().getFontMetrics();
        // 按最长的日期时间文本预留宽度，避免走时引起抖动。
        int textWidth = (int) Math.ceil(clockView.getPaint().measureText("8888\u5e7488\u670888\u65e5 88:88:88 \u661f\u671f\u4e09"));
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clockView.getLayoutParams();
        double shadowPadding = shadowRadius * 2.0F;
        layoutParams.width = textWidth + (int) Math.ceil(shadowPadding);
        layoutParams.height = textHeight + (int) Math.ceil(shadowPadding);
        layoutParams.gravity = ("left".equals(clockLocation) ? 3 : 5) | 0x30;
        float heightF = height;
        layoutParams.topMargin = com.tencent.bugly.crashreport.AppHelpers.scaledSize(heightF, 0.01F, 4);
        layoutParams.leftMargin = "left".equals(clockLocation) ? com.tencent.bugly.crashreport.AppHelpers.scaledSize(width, 0.01F, 6) : 0;
        layoutParams.rightMargin = "right".equals(clockLocation) ? com.tencent.bugly.crashreport.AppHelpers.scaledSize(width, 0.01F, 6) : 0;
        // 19 and 21 are CENTER_VERTICAL with LEFT or RIGHT.
        clockView.setGravity("left".equals(clockLocation) ? 19 : 21);
        clockView.setLayoutParams(layoutParams);
        refreshClock();
        if (detailText != null) {
            // The info text is 3% of the shorter side, clamped to 18..54 px and then scaled. For
            // example, 1920×1080 gives 32.4 px at scale 1.
            float infoPx = Math.max(18.0F, Math.min(54.0F, Math.min(width, height) * 0.03F)) * uiScaleFactor;
            float infoShadowRadius = Math.max(1.5F, infoPx * 0.09F);
            float infoShadowOffset = Math.max(1.0F, infoPx * 0.045F);
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoPx);
            detailText.setShadowLayer(infoShadowRadius, infoShadowOffset, infoShadowOffset, -436207616);
            FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) detailText.getLayoutParams();
            infoParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            infoParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            infoParams.leftMargin = com.tencent.bugly.crashreport.AppHelpers.scaledSize(width, 0.01F, 8);
            infoParams.topMargin = com.tencent.bugly.crashreport.AppHelpers.scaledSize(heightF, 0.0125F, 6);
            detailText.setLayoutParams(infoParams);
        }
        updateSubtitleLayout(width, height);
        viewportWidth = width;
        viewportHeight = height;
        Log.i("MainActivity",
                "Video clock layout viewport=" + width + "x" + height + " textPx=" + Math.round(textPx) + " size="
                + layoutParams.width + "x" + layoutParams.height + " margins=" + layoutParams.rightMargin + ","
                + layoutParams.topMargin);
    }

    /**
     * While castHostUrl is non-empty, this throws instead of answering. A finishing activity gets
     * ok:false. A missing action counts as "move", and missing dx or dy count as 0.
     */
    public final String handleMouseCommand(JSONObject object) throws IOException, JSONException {
        if (castHostUrl.length() > 0) {
            throw new JSONException("\u5f53\u524d\u8bbe\u5907\u88ab\u63a5\u7ba1\uff0c\u8bf7\u52ff\u4f7f\u7528\u98de\u9f20");
        }
        if (isFinishing()) {
            return new JSONObject().put("ok", false).put("message", "\u7535\u89c6\u7aef\u5df2\u5173\u95ed").toString();
        }
        if ("move".equals(object.optString("action", "move"))) {
            applyTouchDelta(clampOffset((float) object.optDouble("dx", 0.0)), clampOffset((float) object.optDouble("dy", 0.0)));
            return new JSONObject().put("ok", true).toString();
        }
        return handleMouseButton(object);
    }

    public final void loadSitePlugin(ChannelInfo2 channel, String script, int attempt) {
        showStatusLine("\u6b63\u5728\u6267\u884c\u5728\u7ebf\u7ad9\u70b9\u63d2\u4ef6");
        showMessage(channel.name, formatStatusText("\u6b63\u5728\u89e3\u6790\u7ad9\u70b9\u89c6\u9891\u6e90"));
        SiteLoader loader = siteLoader;
        String label = channel.name;
        String source = currentPlaySource();
        SiteCallback previous = siteCallback;
        String previousResult = previous == null ? "" : (String) previous.result;
        SiteCallback callback = new SiteCallback(this, channel, script);
        loader.invalidate();
        // The generation is read only after invalidate(), so the new task carries the value
        // invalidate left. The previous callback's result is passed along, or "" when there was
        // none.
        int generation = loader.generation;
        new Thread(new LocalSiteLoader(loader, script, generation, attempt, label, source, previousResult, callback), "cjs-site-load").start();
    }

    public final void hideAndExit() {
        // The pending hide task is removed before hiding, so it cannot fire after exit.
        backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        backNavigationPrompt.setVisibility(View.GONE);
        View root = this.rootView;
        Bundle bundle = new Bundle();
        RemoteControlApi api = new RemoteControlApi(this);
        displayState.show(root, "exit", bundle, api);
    }

    public final void applySubtitleStyle() {
        if (subtitleText == null) {
            return;
        }
        // Size is a percentage of 28 sp, so 100 gives 28 sp and 150 gives 42 sp.
        float textSize = subtitleSizePercent * 28.0F / 100.0F;
        subtitleText.setTextSize(2, textSize);
        if ("none".equals(subtitleShadow)) {
            subtitleText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        } else if ("strong".equals(subtitleShadow)) {
            subtitleText.setShadowLayer(7.0F, 2.5F, 2.5F, -16777216);
        } else {
            subtitleText.setShadowLayer(4.0F, 2.0F, 2.0F, -16777216);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitleText.getLayoutParams();
        layoutParams.gravity = 1;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        int margin = Math.round(getResources().getDisplayMetrics().density * 52.0F);
        // The margin is 52 dp. "center" and "manual" are both centred vertically before the manual
        // offset applies. Any other value, null included, goes to the bottom.
        if ("top".equals(subtitlePosition)) {
            layoutParams.gravity |= 0x30;
            layoutParams.topMargin = margin;
        } else if (!"center".equals(subtitlePosition) && !"manual".equals(subtitlePosition)) {
            layoutParams.gravity |= 0x50;
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.gravity |= 0x10;
        }
        subtitleText.setLayoutParams(layoutParams);
        applySubtitleOffset();
    }

    /**
     * An open overlay is closed first. Otherwise the back prompt is hidden, firstExitTime is
     * cleared, and the home or menu opens.
     */
    public final void handleBack() {
        if (closeWebPrompt) {
            firstBackPressTime = 0L;
            resetState();
            rootView.requestFocus();
            return;
        }
        backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        backNavigationPrompt.setVisibility(View.GONE);
        firstExitTime = 0L;
        openManagement();
    }

    // 触摸手势：纵向滑动换台或调节，横向滑动换源，点击切换控制层；开启拖动进度时交给进度手势。
    public final void handleDrag(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            if (catchupActive) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(3);
                this.playbackOverlay.onTouch(cancel);
                cancel.recycle();
            } else if (!seekGestureAllowed && (horizontalSwipe || this.verticalSwipe && !leftHalfTouch)) {
                restoreSlidePosition();
            }
            finishSwipe();
            edgeTouchActive = true;
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        float absDx = Math.abs(dx);
        float absDy = Math.abs(dy);
        boolean vertical = this.verticalSwipe;
        if (!vertical && !horizontalSwipe && absDy > touchSlop && absDy > absDx * 1.25F) {
            this.verticalSwipe = true;
        } else if (!vertical && !horizontalSwipe && absDx > touchSlop && absDx > 1.25F * absDy) {
            horizontalSwipe = true;
        }
        if (seekGestureAllowed && (this.verticalSwipe || horizontalSwipe)) {
            if (!catchupActive) {
                showScreensaver();
                PlaybackOverlayView gesture = this.playbackOverlay;
                if (gesture == null || !gesture.isShowing()) {
                    finishSwipe();
                    return;
                }
                // Synthesizes an ACTION_DOWN (0) at the original touch point, so the seek gesture
                // starts from where the finger landed and not from mid-drag.
                MotionEvent down = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), 0, downX, downY, 0);
                this.playbackOverlay.onTouch(down);
                down.recycle();
                catchupActive = true;
            }
            this.playbackOverlay.onTouch(event);
            if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                finishSwipe();
                return;
            }
        } else {
            int actionMasked = event.getActionMasked();
            float direction = 1.0F;
            if (actionMasked == 1) {
                boolean verticalNow = this.verticalSwipe;
                if (verticalNow && leftHalfTouch) {
                    adjustBrightness(dy);
                } else {
                    int sourceStep = -1;
                    if (verticalNow) {
                        // A swipe commits only past the larger of 7× slop and 17% of the root
                        // height. For example, slop 16 on a 1080 px root gives max(112, 183.6) =
                        // 183.6 px. Swiping up (dy < 0) steps the channel +1 and animates with
                        // direction -1.
                        if (absDy >= Math.max(touchSlop * 7.0F, this.rootView.getHeight() * 0.17F)) {
                            int channelStep;
                            if (dy < 0.0F) {
                                channelStep = 1;
                            } else {
                                channelStep = -1;
                            }
                            if (dy < 0.0F) {
                                direction = -1.0F;
                            }
                            if (!gestureLocked) {
                                if (epgList.hasFocus()) {
                                    int selectedItemPosition = epgList.getSelectedItemPosition();
                                    int current = selectedItemPosition == -1 ? Math.max(0, epgAdapter.currentIndex()) : selectedItemPosition;
                                    int target = Math.max(0, Math.min(epgAdapter.programs.size() - 1, current + channelStep));
                                    if (target >= 0) {
                                        epgList.setSelection(target);
                                    }
                                } else {
                                    boolean panelVisible = isChannelPanelVisible();
                                    ActivityTaskRunner task = hideCursorRunnable;
                                    if (panelVisible) {
                                        stepChannel(channelStep);
                                        channelCard.removeCallbacks(task);
                                        task.run();
                                    } else {
                                        animateChannelSwipe(0.0F, direction);
                                        stepChannel(channelStep);
                                        channelCard.removeCallbacks(task);
                                        task.run();
                                    }
                                }
                            }
                        } else {
                            restoreSlidePosition();
                        }
                    } else if (horizontalSwipe) {
                        // The horizontal threshold uses 16% of the width, so 1920 px gives 307.2
                        // px. Swiping left picks source step +1 and anything else picks -1. A
                        // channel with at most one source shows a message and does not switch.
                        if (absDx >= Math.max(touchSlop * 7.0F, this.rootView.getWidth() * 0.16F)) {
                            if (dx < 0.0F) {
                                sourceStep = 1;
                            }
                            if (dx < 0.0F) {
                                direction = -1.0F;
                            }
                            if (!gestureLocked) {
                                if (getCurrentChannel().urls.length <= 1) {
                                    restoreSlidePosition();
                                    showMessage(getCurrentChannel().name,
                                            "\u5f53\u524d\u9891\u9053\u6ca1\u6709\u53ef\u5207\u6362\u7684\u5907\u7528\u6e90");
                                } else {
                                    animateChannelSwipe(direction, 0.0F);
                                    switchChannel(sourceStep, false, "", false);
                                }
                            }
                        } else {
                            restoreSlidePosition();
                        }
                    } else if (Math.max(absDx, absDy) <= touchSlop * 1.5F) {
                        if (!audioOnly && prepared && mediaPlayer != null && downX >= this.rootView.getWidth() * 0.25F
                                && downX <= this.rootView.getWidth() * 0.75F) {
                            showScreensaver();
                        } else if (leftHalfTouch) {
                            resetPlaybackUi(false);
                        } else if (UiSkinManager.currentUi != null) {
                            showRemoteMenu();
                        } else {
                            updateLayoutMode();
                        }
                    }
                }
                finishSwipe();
                return;
            }
            if (actionMasked != 2) {
                if (actionMasked == 3) {
                    if (this.verticalSwipe && !leftHalfTouch || horizontalSwipe) {
                        restoreSlidePosition();
                    }
                    finishSwipe();
                    return;
                }
            } else {
                boolean verticalNow = this.verticalSwipe;
                if (verticalNow && leftHalfTouch) {
                    adjustBrightness(dy);
                    return;
                }
                if (verticalNow) {
                    // The preview follows the finger as a fraction of the root size. Math.max(1,
                    // …) keeps the divisor non-zero before layout.
                    onSwipeDrag(0.0F, dampOffset(dy, Math.max(1.0F, this.rootView.getHeight())));
                    return;
                }
                if (horizontalSwipe) {
                    onSwipeDrag(dampOffset(dx, Math.max(1.0F, this.rootView.getWidth())), 0.0F);
                }
            }
        }
    }

    /**
     * Routes a channel URL to the right resolver: JAR loader, remote device, web page, embedded
     * id, script, WebView sniffing, or the background live-URL resolver. Each branch hands off
     * playback and returns.
     */
    public final void playChannel(ChannelInfo2 channel, int session) {
        // Any earlier resolve is interrupted first, before anything else runs. This stops an
        // outdated result from starting playback over the new channel.
        Thread previous = preloadThread;
        String webUrl = null;
        preloadThread = null;
        if (previous != null) {
            previous.interrupt();
        }
        boolean custom;
        // Only source type 3 plays the channel's selected source at sourceIndex. Every other type
        // uses channel.url.
        if (getPlayerState() == 3) {
            custom = true;
        } else {
            custom = false;
        }
        String url;
        if (custom) {
            url = channel.sourceUrl(sourceIndex);
            try {
                // If alias resolution throws, the unresolved backup URL is used as is.
                url = CjsPlugin.rewriteUrl(url);
            } catch (Exception ignored) {
            }
        } else {
            url = channel.url;
        }
        if (url == null) {
            clearErrorOnUi();
            releasePlayer();
            showMessage(channel.name, "\u6ca1\u6709\u53ef\u7528\u7684\u5907\u7528\u6e90");
            return;
        }
        if (SitePluginBridge.isJarUrl(url)) {
            pendingResumePosition = 0L;
            RemoteHelper scriptLoader = remoteHelper;
            if (scriptLoader != null) {
                scriptLoader.cancel();
            }
            SiteLoader pageResolver = siteLoader;
            if (pageResolver != null) {
                pageResolver.invalidate();
            }
            showStatusLine("\u6b63\u5728\u52a0\u8f7d JAR \u9891\u9053");
            ChannelPluginHost loader = channelPage;
            JarChannelCallback callback = new JarChannelCallback(this, session, channel);
            // generation is read after cancel(), so the queued task carries the value current at
            // submission. The player is released right away, and the JAR callback takes over from
            // here.
            loader.release();
            loader.stateCallback = callback;
            int generation = loader.epoch;
            ChannelPluginTask task = new ChannelPluginTask(loader, url, generation, callback, 2);
            loader.worker.execute(task);
            releasePlayer();
            clearErrorOnUi();
            return;
        }
        if (isRemoteUrl(url)) {
            showStatusLine("\u6b63\u5728\u8bf7\u6c42\u624b\u673a\u89e3\u6790\u9891\u9053");
            showMessage(channel.name, formatStatusText("\u6b63\u5728\u8fde\u63a5\u624b\u673a"));
            Thread remoteThread = remoteResolveThread;
            remoteResolveThread = null;
            // Only one remote resolve runs at a time. The previous thread is detached and
            // interrupted before the new one starts.
            if (remoteThread != null) {
                remoteThread.interrupt();
            }
            (remoteResolveThread = new Thread(new EpgTask(this, url, session, channel, 1),
                    "remote-channel-resolve")).start();
            return;
        }
        // A script load in progress is kept only when the new URL is itself a script.
        if (!RemoteHelper.isScript(url)) {
            RemoteHelper scriptLoader = remoteHelper;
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
        // webUrl is set only when the URI has a host and a loaded site plug-in resolves its page
        // (CjsPlugin.isDirectHost). Otherwise it stays null and any page resolve is cancelled.
        if (pageUrl == null || CjsPlugin.isDirectHost(pageUrl)) {
            webUrl = pageUrl;
        }
        if (webUrl == null) {
            SiteLoader pageResolver = siteLoader;
            if (pageResolver != null) {
                pageResolver.invalidate();
            }
        }
        // For web-page sources the order is: real web URL first, then an embedded id, then a known
        // live channel, and the generic WebView last.
        if (isWebViewUrl(url)) {
            if (webUrl != null) {
                loadSitePlugin(channel, webUrl, session);
                return;
            }
            String yspId = yangshipinPid(url);
            if (yspId != null) {
                ChannelInfo2 embedded = ChannelGuide.findChannelByCode(ChannelGuide.yspCctvChannels, yspId);
                if (embedded == null) {
                    embedded = ChannelGuide.findChannelByCode(ChannelGuide.localChannels, yspId);
                }
                ChannelInfo2 target = embedded == null
                        ? new ChannelInfo2(channel.number, channel.name, "embedded_ysp_".concat(yspId), (String) null, yspId,
                        (String) null, channel.yangshipinMaxDefinition, (String) null) : embedded;
                showStatusLine("\u6b63\u5728\u89e3\u6790\u7f51\u9875\u76f4\u64ad\u5730\u5740");
                resolveYspChannel(target, channel, session);
                return;
            }
            ChannelInfo2 cctvChannel = findCctvChannel(url);
            if (cctvChannel != null) {
                loadSitePlugin(channel, "https://tv.cctv.com/live/"
                        + cctvChannel.streamId + "/", session);
                return;
            }
            loadWebSource(channel, url, session, "", false);
            return;
        }
        if (RemoteHelper.isScript(url)) {
            showStatusLine("\u6b63\u5728\u6267\u884c\u91779\u6e90\u811a\u672c");
            showMessage(channel.name, formatStatusText("\u6b63\u5728\u89e3\u6790\u91779\u6e90"));
            RemoteHelper scriptLoader = remoteHelper;
            String name = channel.name;
            ActivityBinding callback = new ActivityBinding(this, channel);
            scriptLoader.cancel();
            int generation = scriptLoader.generation;
            new Thread(new ScriptLoadTask(scriptLoader, url, session, generation, name, callback), "ku9-script-load").start();
            return;
        }
        if (!custom) {
            loadSitePlugin(channel, "https://tv.cctv.com/live/"
                    + channel.streamId + "/", session);
            return;
        }
        showStatusLine(custom ? formatStatusText("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u83b7\u53d6\u9ad8\u6e05\u7ebf\u8def");
        showMessage(channel.name, custom ? formatStatusText("\u6b63\u5728\u8fde\u63a5") : "\u6b63\u5728\u89e3\u6790\u5907\u7528\u6e90");
        // Sniffing happens only when sniffSession differs from this session. Otherwise the URL
        // goes on to the resolve thread. A sniff source is a page on a host a loaded site plug-in
        // resolves (CjsPlugin.isDirectHost); a web player is an .html/.htm page (isWebPlayerUrl).
        if (custom && CjsPlugin.isDirectHost(url) && this.probeLatency != session) {
            sniffInWebView(channel, url, false);
            return;
        }
        if (custom && isWebPlayerUrl(url) && this.webSession != session) {
            sniffInWebView(channel, url, true);
            return;
        }
        (preloadThread = new Thread(new SourceResolveTask(this, url, custom, session, channel), "live-url-resolve")).start();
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
        closeButton.setOnClickListener(new ChannelClickListener(this, dialogId, 1));
        layout.addView(createButtonRow(closeButton, null));
        showOverlay(layout);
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
     * Lets the root take focus: rootView.requestFocus() hands key focus back to it whenever a
     * panel closes (hideWebPanel, the channel list, handleBack), which a root that is not
     * focusable refuses; in touch mode too, since the player also takes touch input.
     */
    public final void setupViews() {
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
    }

    /**
     * An empty group reports the group's own sourceType. Unlike getCurrentChannel, the clamped
     * index is not stored back.
     */
    public final int getPlayerState() {
        ChannelGroup group = getCurrentGroup();
        ChannelInfo2[] channels = group.channels;
        if (channels.length == 0) {
            return group.type;
        }
        return resolveSourceIndex(group, channels[ChannelGuide.wrapChannelIndex(channels, channelIndex)]);
    }

    public final void handleScroll(int dx, int dy) {
        View menu = listPanel;
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            ListView target;
            if (isListUnderCursor(epgList)) {
                target = epgList;
            } else if (isListUnderCursor(groupList)) {
                target = groupList;
            } else if (isListUnderCursor(channelList)) {
                target = channelList;
            } else {
                target = null;
            }
            // While the menu is open, only vertical scroll moves the focused list. The EPG list is
            // checked first, then channelList, then channelList2. With no focused list or dy of 0,
            // nothing happens.
            if (target != null && dy != 0) {
                // The pending auto-hide is removed while scrolling, and cancelAutoHide runs
                // afterwards.
                listPanel.removeCallbacks(autoHideRunnable);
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
            if (web != null && web.isPageOpen()) {
                if (dx != 0 && cursorView != null) {
                    View root = this.rootView;
                    if (root != null) {
                        int[] location = new int[2];
                        root.getLocationOnScreen(location);
                        float left = location[0];
                        FlyMouseCursorView cursor = cursorView;
                        cursor.syncPosition();
                        // The cursor position is offset by the root view's screen location so it
                        // can be compared with the element's global visible rect.
                        float cursorX = left + cursor.cursorX;
                        float top = location[1];
                        FlyMouseCursorView cursorAgain = cursorView;
                        cursorAgain.syncPosition();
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
                injectMouseEvent(8, SystemClock.uptimeMillis(), dx, dy);
                WebSourceView sourceView = webSourceView;
                // The cursor is redrawn now and again after 120 ms, unless a touch is pending.
                // Removing the callback first keeps the posts from stacking up.
                if (!sourceView.isTouchActive()) {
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
        if (target.yangshipinPid == null) {
            playChannel(channel, session);
            return;
        }
        showStatusLine("\u6b63\u5728\u83b7\u53d6\u592e\u89c6\u9891\u7ebf\u8def");
        showMessage(channel.name, "\u6b63\u5728\u89e3\u6790\u592e\u89c6\u9891\u6e90");
        WebSourceResolver resolver = this.webSourceResolver;
        String requestKey = UrlUtils.buildRequestKey("yangshipin.cn", getClientId(), target.yangshipinMaxDefinition);
        YspResultCallback callback = new YspResultCallback(this, target, channel, session);
        YspResolveTask task = new YspResolveTask(resolver, target, callback, session, requestKey);
        // The resolve task runs on the UI thread of the resolver's activity.
        resolver.activity.runOnUiThread(task);
    }

    public final void showScreensaver() {
        // The screensaver shows only with no menu, settings, panel, pending action or custom view,
        // and with a positive delay. While screensaverBlocked, it also needs screensaverAllowed.
        if (listPanel.getVisibility() != View.VISIBLE && qrPanel.getVisibility() != View.VISIBLE
                && backNavigationPrompt.getVisibility() != View.VISIBLE && !displayState.isShowing()
                && overlayContainer == null && getDuration() > 0L && (!audioOnly || playPauseOnEnter)) {
            channelCard.removeCallbacks(hideOverlayTask);
            channelCard.setVisibility(View.GONE);
            // The overlay is created once, filling the root. Later calls reuse it.
            if (this.playbackOverlay == null) {
                PlaybackOverlayView created = this.playbackOverlay =
                        new PlaybackOverlayView(this, new PlaybackBridge(this), uiScaleFactor);
                ((FrameLayout) rootView).addView(created, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            PlaybackOverlayView overlay = this.playbackOverlay;
            TextView title = overlay.titleView;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) title.getLayoutParams();
            PlaybackBridge textProvider = overlay.textProvider;
            // leave room on the right when the corner logo is shown
            layoutParams.rightMargin = overlay.dp(textProvider.activity.channelLogo != null ? 132 : 32);
            title.setLayoutParams(layoutParams);
            title.setText(textProvider.getTitle());
            overlay.subtitleView.setText("");
            overlay.progressView.setVisibility(View.GONE);
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            overlay.refresh();
            ViewRefreshTask tick = overlay.tickRunnable;
            // The tick is removed before posting so repeated shows run a single update loop.
            overlay.removeCallbacks(tick);
            overlay.post(tick);
            overlay.start();
            // screensaverPending is cleared only when the screensaver actually shows.
            playbackStarted = false;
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
        return channels[channelIndex = ChannelGuide.wrapChannelIndex(channels, channelIndex)];
    }

    public final void handlePlaybackError(String url, String message) {
        if (message != null) {
            // A reload-pattern match reloads the current channel and skips every other recovery
            // path.
            if (ErrorPatterns.RELOAD_PATTERN.matcher(message).find()) {
                retryCatchup(channelIndex);
                return;
            }
        } else {
            Pattern pattern = ErrorPatterns.RELOAD_PATTERN;
        }
        if (handleSniffedPlaybackFailure(url)) {
            return;
        }
        String lowerMessage;
        if (message == null) {
            lowerMessage = "";
        } else {
            lowerMessage = message.toLowerCase(Locale.US);
        }
        boolean networkDown = isNetworkUnavailable();
        // With the network up, a channel with several sources always switches source, whatever the
        // message says.
        if (!networkDown && getCurrentChannel().urls.length > 1) {
            switchChannel(1, true, url, true);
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
            switchChannel(1, true, url, true);
            return;
        }
        // Network failures, or a message naming one, stop playback and show a network status. For
        // example, "SocketTimeoutException" matches "timeout".
        clearErrorOnUi();
        releasePlayer();
        showMessage(getCurrentChannel().name, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
        Toast.makeText(this, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG)
                .show();
    }

    public final void resetPlaybackUi(boolean isInitialStart) {
        PlaybackOverlayView overlay = this.playbackOverlay;
        if (overlay != null) {
            overlay.dismiss();
        }
        clearErrorOnUi();
        channelCard.removeCallbacks(hideCursorRunnable);
        autoHidePending = false;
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
        dragging = false;
        pluginInstallStarted = false;
        displayState.refresh();
        cancelPendingRetry();
        int session = ++retryCount2;
        listState.unbindList();
        groupSelection.unbindList();
        channelListTracker.unbindList();
        epgEnabled = false;
        setEpgVisible(false);
        this.suspendedAtLiveEdge = isInitialStart;
        hideDetails();
        clearOverlayState();
        firstExitTime = 0L;
        backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        backNavigationPrompt.setVisibility(View.GONE);
        hideWebPanel();
        applyWindowFlags();
        // The menu overlay is made visible and brought to front after the info overlay is hidden,
        // so it ends up on top.
        listPanel.setVisibility(View.VISIBLE);
        channelCard.animate().cancel();
        channelCard.setVisibility(View.GONE);
        listPanel.bringToFront();
        applyExtraGroupState();
        updateChannelPanel();
        int[] playing = findCurrentChannelIndexes();
        int groupIndex = playing[0];
        if (groupIndex < 0) {
            groupIndex = ChannelGuide.firstNonEmptyGroup();
        }
        // A missing playing position falls back to the default group and to channel 0.
        int channelIndex = Math.max(0, playing[1]);
        selectGroup(groupIndex);
        epgListActive = false;
        channelList.setItemChecked(channelIndex, true);
        channelAdapter.setSelection(channelIndex);
        // requestFocusFromTouch leaves touch mode so the checked row can hold D-pad focus.
        // requestFocus then makes sure it does.
        channelList.requestFocusFromTouch();
        channelList.requestFocus();
        // Visible rows are rebound before refreshLists.
        groupAdapter.refreshVisibleItems(groupList);
        channelAdapter.refreshVisibleItems(channelList);
        refreshLists();
        // sessionCount is bumped above and passed on, so a deferred select from an older reset can
        // tell it is outdated.
        channelList.post(new DeferredSelect(this, groupIndex, session, channelIndex));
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
        if (!needsHlsWorkaround(sdk, url) && !isDolbyVisionHardware()
                && (fromRetry || forcedSoftwareSession == currentSession || !isDolbyAudio(url))) {
            useSystemOutput = false;
        } else {
            useSystemOutput = true;
        }
        // IJK is used unless system output was forced. Within that, forceIjk or a fallback for
        // this generation wins over preferSystemPlayer.
        if (!useSystemOutput && (channel.forceIjk || forcedSoftwareSession == currentSession || !needsMp3Workaround(sdk, url))) {
            // Saved track selections only mean something to another IjkMediaPlayer, so they are
            // dropped when the failed player was of another type.
            openPlayer(channel, url, fromRetry, url != null && url.equals(cachedStreamUrl),
                    !(player instanceof IjkMediaPlayer) ? null : selectedTracks, resumePosition);
        } else {
            playWithSystemPlayer(channel, url, fromRetry, useSystemOutput);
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
        synchronized (channelCache) {
            JSONArray cached = sniffedMediaJson;
            if (cached != null) {
                return cached;
            }
            JSONArray array = new JSONArray();
            for (PlayerState media : channelCache.values()) {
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
                    if (name != null && !isSoftwareDecoder(name)) {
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
            if (isDolbyVisionHardware()) {
                return "Dolby Vision \u7cfb\u7edf\u76f4\u51fa";
            }
            if (isDolbyAudio(playingUrl)) {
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

    /**
     * Applies the settings in the given object, persists them and returns a JSON reply
     * with "ok" and "message" (plus cache figures when the web cache was cleared).
     */
    public final String applySettings(JSONObject object) throws IOException, InterruptedException, NoSuchAlgorithmException,
            JSONException {
        // The reply reports ok=false only when the cache clear returns an error. Every rejected
        // field throws instead, and settings applied and persisted before the throw stay in
        // effect.
        boolean ok = true;
        if (object.has("githubProxyBaseUrl")) {
            GithubProxy.setBaseUrl(object.optString("githubProxyBaseUrl", ""));
            // Persists GithubProxy.baseUrl after setBaseUrl runs, so the stored value is whatever
            // the proxy kept, not the raw input.
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("github_proxy_base_url", GithubProxy.baseUrl).apply();
        }
        if (object.has("githubProxyEnabled")) {
            boolean enabled = object.getBoolean("githubProxyEnabled");
            // The proxy cache is cleared only when the enabled flag actually flips.
            if (GithubProxy.enabled != enabled) {
                GithubProxy.clearCache();
            }
            GithubProxy.enabled = enabled;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("github_proxy_enabled", GithubProxy.enabled).apply();
        }
        wifiDirectBlock: {
            // Resending the current value never throws. Only an actual change is checked against
            // remote mode and the takeover session.
            if (object.has("wifiDirectExperimental")) {
                boolean wifiDirectEnabled = object.optBoolean("wifiDirectExperimental", false);
                if (wifiDirectEnabled != wifiDirectExperimental) {
                    // The switch may only change while no remote takeover is running
                    if (this.castHostUrl.length() <= 0) {
                        PlaybackSession session = playbackSession;
                        if (session == null || !session.hasUrl()) {
                            wifiDirectExperimental = wifiDirectEnabled;
                            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit()
                                    .putBoolean("wifi_direct_experimental", wifiDirectEnabled).apply();
                            if (!wifiDirectEnabled && this.castHostUrl.length() == 0) {
                                WifiDirectController controller = wifiDirect;
                                if (controller != null) {
                                    controller.stop();
                                }
                            } else if (wifiDirectEnabled && wifiDirect != null) {
                                wifiDirect.handler.post(new WifiDirectHost(wifiDirect, 0));
                            }
                            break wifiDirectBlock;
                        }
                    }
                    // Reached when a change is requested while a catalog URL is set or a takeover
                    // session is active. Nothing has been persisted for this field at that point.
                    throw new IOException("\u8bf7\u5148\u7ed3\u675f\u63a5\u7ba1\uff0c\u518d\u66f4\u6539 Wi-Fi Direct \u5f00\u5173");
                }
            }
        }
        if (object.has("cjsPluginManifestUrl")) {
            String manifestUrl = object.optString("cjsPluginManifestUrl", "");
            CjsPlugin.setManifestUrl(manifestUrl);
            // The manifest URL is passed to CjsPlugins as given but stored trimmed.
            CjsPlugin.prefs().edit().putString("catalog_url", manifestUrl.trim()).apply();
        }
        // Read up front but acted on only after all other settings have been applied.
        boolean updateCjsPlugin = object.optBoolean("updateCjsPlugin", false);
        boolean restartNeeded;
        if (object.has("dnsMode")) {
            String value = object.optString("dnsMode", "ali");
            String normalized = DnsConfig.normalize(value);
            // Pattern used throughout: normalize the value, then reject it if normalizing changed
            // it. Unknown values raise an error instead of silently falling back to the default.
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 DNS \u914d\u7f6e");
            }
            // Compared against the current DNS setting before it is applied. Resending the active
            // mode does not force a restart.
            restartNeeded = !normalized.equals(DnsConfig.current());
            DnsConfig.apply(normalized);
        } else {
            restartNeeded = false;
        }
        if (object.has("reverseKeys")) {
            reverseKeys = object.optBoolean("reverseKeys", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("reverse_up_down", reverseKeys).apply();
        }
        if (object.has("autoStart")) {
            autoStart = object.optBoolean("autoStart", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("auto_start", autoStart).apply();
            Log.i("MainActivity", "Boot auto start=" + autoStart);
        }
        if (object.has("decodeMode")) {
            String value = object.optString("decodeMode", "auto");
            if (!"hardware".equals(value) && !"software".equals(value)) {
                value = "auto";
            }
            // The raw value is read again so "auto" is accepted only when it was actually sent.
            // Any other unknown value is rejected.
            if (!value.equals(object.optString("decodeMode", "auto"))) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u89e3\u7801\u6a21\u5f0f");
            }
            boolean changed = !value.equals(decodeMode);
            decodeMode = value;
            // decoderOverridden is cleared whenever a decode mode is sent, even if it matches the
            // current one.
            autoSoftwareDecode = false;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("decode_mode", decodeMode).apply();
            restartNeeded |= changed;
        }
        if (object.has("hdrMode")) {
            String value = object.optString("hdrMode", "");
            String normalized;
            if (!"mapping".equals(value) && !"bt709".equals(value) && !"hardware_sdr".equals(value)) {
                normalized = "hardware";
            } else {
                normalized = value;
            }
            // Accepted values are mapping, bt709, hardware_sdr and hardware. "passthrough" is also
            // accepted but is stored as "hardware".
            if (!normalized.equals(value) && !"passthrough".equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 HDR \u6a21\u5f0f");
            }
            restartNeeded |= !normalized.equals(hdrMode);
            hdrMode = normalized;
            autoSoftwareDecode = false;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("hdr_mode", hdrMode).apply();
        }
        if (object.has("hardwareDecoder")) {
            String value = object.optString("hardwareDecoder", "auto");
            String normalized = "auto";
            // A specific decoder must be in getHardwareDecoders(). An unavailable or empty name
            // normalizes to "auto" and is therefore rejected unless "auto" itself was sent.
            if (value != null && value.length() != 0 && !"auto".equals(value) && getAvcHardwareDecoders().contains(value)) {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u6240\u9009\u786c\u89e3\u89e3\u7801\u5668\u4e0d\u53ef\u7528");
            }
            restartNeeded |= !normalized.equals(hardwareDecoder);
            hardwareDecoder = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("hardware_decoder", hardwareDecoder).apply();
        }
        boolean surfaceChanged;
        if (object.has("surfaceMode")) {
            String value = object.optString("surfaceMode", "normal");
            // Only "legacy" and "normal" pass. A surface change is tracked separately from
            // restartNeeded.
            String normalized = "legacy";
            if (!"legacy".equals(value)) {
                normalized = "normal";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 Surface \u6a21\u5f0f");
            }
            surfaceChanged = !normalized.equals(surfaceMode);
            surfaceMode = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("surface_mode", surfaceMode).apply();
        } else {
            surfaceChanged = false;
        }
        if (object.has("rtspTransport")) {
            String value = object.optString("rtspTransport", "tcp");
            // Only "udp" and "tcp" pass.
            String normalized = "udp";
            if (!"udp".equals(value)) {
                normalized = "tcp";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 RTSP \u4f20\u8f93\u534f\u8bae");
            }
            restartNeeded |= !normalized.equals(rtspTransport);
            rtspTransport = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("rtsp_transport", rtspTransport).apply();
        }
        if (object.has("h264SpsCompatibility")) {
            boolean compatibility = object.optBoolean("h264SpsCompatibility", true);
            // A changed SPS setting forces a restart only if something is playing, live playback
            // is on, or the current URL is an H.264 source. Otherwise the new value waits for the
            // next start.
            restartNeeded |= compatibility != h264SpsCompatibility
                    && (proxySource || isPlayingLive() || StreamUrls.isH264Source(playingUrl == null ? "" : playingUrl));
            h264SpsCompatibility = compatibility;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("h264_sps_compatibility", h264SpsCompatibility).apply();
        }
        if (object.has("videoScaleMode")) {
            String value = object.optString("videoScaleMode", "fit");
            String normalized = decodeLabel(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u89c6\u9891\u753b\u9762\u6a21\u5f0f");
            }
            videoScaleMode = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("video_scale_mode", videoScaleMode).apply();
            runOnUiThread(new ActivityTaskRunner(this, 16));
        }
        if (object.has("uiScaleMode")) {
            String value = object.optString("uiScaleMode", "standard");
            String normalized = normalizeTextSize(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u754c\u9762\u5927\u5c0f\u8bf7\u8f93\u5165 10\u2013300 \u7684\u6574\u6570\u767e\u5206\u6bd4");
            }
            uiScaleMode = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("ui_scale_mode", uiScaleMode).apply();
            runOnUiThread(new ActivityTaskRunner(this, 18));
        }
        if (object.has("resolutionMode")) {
            String value = object.optString("resolutionMode", "high");
            String normalized;
            // Only high, medium and low pass.
            if (!"medium".equals(value) && !"low".equals(value)) {
                normalized = "high";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u5206\u8fa8\u7387\u6863\u4f4d");
            }
            restartNeeded |= !normalized.equals(resolutionMode);
            resolutionMode = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("resolution_mode", resolutionMode).apply();
        }
        if (object.has("clockLocation")) {
            String value = object.optString("clockLocation", "right");
            String normalized = "left";
            if (!"left".equals(value)) {
                normalized = "right";
            }
            // Accepted values are left and right. "video" and "channel_list" are also accepted but
            // are stored as "right".
            if (!normalized.equals(value) && !"video".equals(value) && !"channel_list".equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u65f6\u95f4\u663e\u793a\u4f4d\u7f6e");
            }
            clockLocation = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("clock_location", clockLocation).apply();
            runOnUiThread(new ActivityTaskRunner(this, 19));
        }
        if (object.has("showColorDebugInfo")) {
            showColorDebugInfo = object.optBoolean("showColorDebugInfo", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_color_debug_info", showColorDebugInfo).apply();
            runOnUiThread(new ActivityActionTask(this, 11));
        }
        if (object.has("showLoadTiming")) {
            showLoadTiming = object.optBoolean("showLoadTiming", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_load_timing", showLoadTiming).apply();
            runOnUiThread(new ActivityActionTask(this, 12));
        }
        if (object.has("showDebugInfo")) {
            showDebugInfo = object.optBoolean("showDebugInfo", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_debug_info", showDebugInfo).apply();
            runOnUiThread(new ActivityTaskRunner(this, 20));
        }
        if (object.has("showNetworkSpeed")) {
            showNetworkSpeed = object.optBoolean("showNetworkSpeed", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_network_speed", showNetworkSpeed).apply();
            runOnUiThread(new ActivityTaskRunner(this, 21));
        }
        if (object.has("showPlaybackPosition")) {
            showPlaybackPosition = object.optBoolean("showPlaybackPosition", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_playback_position", showPlaybackPosition).apply();
            runOnUiThread(new ActivityActionTask(this, 13));
        }
        // showDateTime wins when both keys are sent. showDate is read only when showDateTime is
        // absent.
        if (object.has("showDate") || object.has("showDateTime")) {
            this.showDate = object.has("showDateTime") ? object.optBoolean("showDateTime", false)
                    : object.optBoolean("showDate", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("show_date_time", this.showDate).apply();
            runOnUiThread(new ActivityTaskRunner(this, 22));
        }
        // Set by every web-view field that needs the full settings applier. Minimal mode and page
        // cover are excluded because they post their own toggle.
        int webViewChanged;
        if (object.has("webViewResolution")) {
            String value = object.optString("webViewResolution", "720p");
            String normalized = encodeLabel(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u7f51\u9875\u5206\u8fa8\u7387");
            }
            webViewResolution = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("web_view_resolution", webViewResolution).apply();
            webViewChanged = 1;
        } else {
            webViewChanged = 0;
        }
        if (object.has("webViewMinimalMode")) {
            webViewMinimalMode = object.optBoolean("webViewMinimalMode", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_minimal_mode", webViewMinimalMode).apply();
            boolean minimal = webViewMinimalMode;
            runOnUiThread(new WebViewToggle(this, minimal, 0));
        }
        if (object.has("webViewLoadImages")) {
            webViewLoadImages = object.optBoolean("webViewLoadImages", true);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_load_images", webViewLoadImages).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewAutoPlaySniffed")) {
            webViewAutoPlaySniffed = object.optBoolean("webViewAutoPlaySniffed", true);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_auto_play_sniffed", webViewAutoPlaySniffed).apply();
        }
        if (object.has("webViewUserAgent")) {
            String value = object.optString("webViewUserAgent", "windows");
            String normalized;
            // Only windows, macos, ipad and native pass.
            if (!"macos".equals(value) && !"ipad".equals(value) && !"native".equals(value)) {
                normalized = "windows";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u6d4f\u89c8\u5668\u6807\u8bc6");
            }
            webViewUserAgent = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("web_view_user_agent", webViewUserAgent).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewBrowserVersion")) {
            String value = object.optString("webViewBrowserVersion", "native");
            String normalized;
            // Only native, 118, 128 and 138 pass.
            if (!"118".equals(value) && !"128".equals(value) && !"138".equals(value)) {
                normalized = "native";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u6d4f\u89c8\u5668\u7248\u672c");
            }
            webViewBrowserVersion = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("web_view_browser_version", webViewBrowserVersion).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewAdBlock")) {
            webViewAdBlock = object.optBoolean("webViewAdBlock", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_ad_block", webViewAdBlock).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewPageCover")) {
            webViewPageCover = object.optBoolean("webViewPageCover", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_page_cover", webViewPageCover).apply();
            boolean cover = webViewPageCover;
            runOnUiThread(new WebViewToggle(this, cover, 1));
        }
        // The rules are initialised with this context before a forced update is requested.
        boolean refreshAdBlockRules = object.optBoolean("refreshWebAdBlockRules", false);
        if (refreshAdBlockRules) {
            AdBlockRules.init(this);
            AdBlockRules.update(true);
        }
        if (object.has("webViewWebRtcEnabled")) {
            webViewWebRtcEnabled = object.optBoolean("webViewWebRtcEnabled", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_webrtc_enabled", webViewWebRtcEnabled).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewUserScriptEnabled")) {
            webViewUserScriptEnabled = object.optBoolean("webViewUserScriptEnabled", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_user_script_enabled", webViewUserScriptEnabled).apply();
            webViewChanged = 1;
        }
        // An array takes precedence over the single-script field. Both paths write the same v2
        // key, and a value that is present but not an array is rejected.
        if (object.has("webViewUserScripts")) {
            JSONArray array = object.optJSONArray("webViewUserScripts");
            if (array == null) {
                throw new JSONException("\u811a\u672c\u5217\u8868\u683c\u5f0f\u65e0\u6548");
            }
            webViewUserScripts = normalizeScripts(array);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("web_view_user_scripts_v2", webViewUserScripts).apply();
            webViewChanged = 1;
        } else if (object.has("webViewUserScript")) {
            webViewUserScripts = wrapLegacyScript(object.optString("webViewUserScript", ""));
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("web_view_user_scripts_v2", webViewUserScripts).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewPageScale")) {
            float requested = (float) object.optDouble("webViewPageScale", 1.0);
            // Clamps to 0.5–3.0 and rejects anything the clamp moved by more than 0.001. For
            // example, 2.5 is kept, while 3.2 clamps to 3.0, differs by 0.2 and is rejected.
            float max = Math.max(0.5F, Math.min(3.0F, requested));
            if (Math.abs(max - requested) > 0.001F) {
                throw new JSONException("\u5c4f\u5e55\u7f29\u653e\u7cfb\u6570\u5e94\u4e3a 50% \u5230 300%");
            }
            webViewPageScale = max;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putFloat("web_view_page_scale", webViewPageScale).apply();
            webViewChanged = 1;
        }
        // The volatile fields are copied into locals here, so the posted applier receives one
        // consistent snapshot taken at this point.
        if (webViewChanged != 0) {
            String resolution = webViewResolution;
            boolean loadImages = webViewLoadImages;
            String userAgent = webViewUserAgent;
            String browserVersion = webViewBrowserVersion;
            float pageScale = webViewPageScale;
            boolean adBlock = webViewAdBlock;
            boolean webRtcEnabled = webViewWebRtcEnabled;
            boolean userScriptEnabled = webViewUserScriptEnabled;
            String userScripts = webViewUserScripts;
            runOnUiThread(new WebViewSettingsApplier(this, resolution, loadImages, userAgent, browserVersion, pageScale,
                    adBlock, webRtcEnabled, userScriptEnabled, userScripts));
        }
        if (object.has("dateTimeFormat")) {
            String value = object.optString("dateTimeFormat", "date_time_week");
            String normalized = normalizeClockFormat(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u65e5\u671f\u65f6\u95f4\u6392\u5e8f");
            }
            dateTimeFormat = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("date_time_format", dateTimeFormat).apply();
            runOnUiThread(new ActivityTaskRunner(this, 23));
        }
        if (object.has("epgEnabled")) {
            epgEnabled2 = object.optBoolean("epgEnabled", true);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("epg_enabled", epgEnabled2).apply();
            runOnUiThread(new ActivityActionTask(this, 14));
        }
        if (object.has("epgUrls") || object.has("epgUrl")) {
            // An epgUrls array takes precedence over the single epgUrl. epgUrl mirrors the first
            // entry, or "" when the list is empty.
            epgUrls = object.has("epgUrls") ? parseNodeUrls(object.optJSONArray("epgUrls"))
                    : normalizeNodeUrls(new String[]{object.optString("epgUrl", "")});
            epgUrl = epgUrls.length == 0 ? "" : epgUrls[0];
            SharedPreferences.Editor editor = getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit();
            // An empty list removes both keys instead of storing empty values.
            if (epgUrls.length == 0) {
                editor.remove("epg_url").remove("epg_urls_v2");
            } else {
                editor.putString("epg_url", epgUrl).putString("epg_urls_v2", toJsonArray(epgUrls).toString());
            }
            editor.apply();
            refreshEpg();
        }
        if (object.has("flyMouseEnabled")) {
            flyMouseEnabled = object.optBoolean("flyMouseEnabled", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("fly_mouse_enabled", flyMouseEnabled).apply();
            runOnUiThread(new ActivityTaskRunner(this, 24));
        }
        if (object.has("autoSwitchSourceSeconds") || object.has("autoSwitchSource")) {
            int seconds;
            // An explicit seconds value wins over the boolean. A boolean true keeps the current
            // positive interval or falls back to 5. For example, with 10 already set,
            // autoSwitchSource=true stays at 10. A boolean false means 0.
            if (object.has("autoSwitchSourceSeconds")) {
                seconds = object.getInt("autoSwitchSourceSeconds");
            } else if (object.optBoolean("autoSwitchSource", false)) {
                if (autoSwitchSourceSeconds > 0) {
                    seconds = autoSwitchSourceSeconds;
                } else {
                    seconds = 5;
                }
            } else {
                seconds = 0;
            }
            // Only 0 (off), 5 and 10 are allowed. getInt above already throws if the value is not
            // a number.
            if (seconds != 0 && seconds != 5 && seconds != 10) {
                throw new JSONException("\u81ea\u52a8\u5207\u6362\u7ebf\u8def\u4ec5\u652f\u6301\u5173\u95ed\u30015 \u79d2\u6216 10 \u79d2");
            }
            autoSwitchSourceSeconds = seconds;
            // The boolean is derived from the seconds, so the two stored preferences cannot
            // disagree.
            autoSwitchSource = seconds > 0;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putInt("auto_switch_source_seconds", seconds)
                    .putBoolean("auto_switch_source", autoSwitchSource).apply();
            runOnUiThread(new ActivityActionTask(this, 15));
            Log.i("MainActivity", "Automatic source switching seconds=" + seconds);
        }
        if (object.has("autoUpdateChannelList")) {
            autoUpdateChannelList = object.optBoolean("autoUpdateChannelList", false);
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("auto_update_channel_list", autoUpdateChannelList).apply();
            Log.i("MainActivity", "Automatic channel list update=" + autoUpdateChannelList);
        }
        if (object.has("liveDelayMode")) {
            String value = object.optString("liveDelayMode", "stable");
            String normalized;
            // Only auto, low, balanced and stable pass.
            if ("auto".equals(value) || "low".equals(value) || "balanced".equals(value)) {
                normalized = value;
            } else {
                normalized = "stable";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u76f4\u64ad\u5ef6\u8fdf\u6a21\u5f0f");
            }
            restartNeeded |= !normalized.equals(liveDelayMode);
            liveDelayMode = normalized;
            getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("live_delay_mode", liveDelayMode).apply();
        }
        boolean has = object.has("remoteCatalogUrl");
        CacheCleanStatus cacheResult = null;
        if (has) {
            String previousUrl = this.castHostUrl;
            String previousSessionId = this.castSessionId;
            String newUrl;
            try {
                newUrl = RemoteCatalogClient.normalizeUrl(object.optString("remoteCatalogUrl", ""));
            } catch (IOException e) {
                // URL normalization failures are rethrown as JSONException, so the caller gets the
                // same error type as other invalid fields.
                throw new JSONException(e.getMessage());
            }
            int entering;
            if (previousUrl.length() == 0 && newUrl.length() > 0) {
                entering = 1;
            } else {
                entering = 0;
            }
            int leaving;
            if (previousUrl.length() > 0 && newUrl.length() == 0) {
                leaving = 1;
            } else {
                leaving = 0;
            }
            // Entering remote mode waits for this UI action to finish before the URL and session
            // state are switched.
            if (entering != 0) {
                runOnMainThreadAndWait(new ActivityTaskRunner(this, 25));
            }
            if (leaving != 0) {
                // On leaving remote mode, records whether a remote playback object existed at that
                // moment.
                temporaryPlayback = remotePlayback != null;
            }
            // The previous session is released whenever the incoming claimSessionId differs from
            // the stored one, even when the catalog URL itself is unchanged. This runs before
            // claimSessionId is overwritten further down.
            if (catalogStore != null && !previousSessionId.equals(object.optString("claimSessionId", ""))) {
                catalogStore.remove(previousSessionId);
            }
            // Compared before remoteCatalogUrl is reassigned, so this still tells whether the URL
            // actually changed.
            boolean sameUrl = newUrl.equals(this.castHostUrl);
            if (!sameUrl) {
                RemoteCatalogClient catalog = this.catalogCache;
                synchronized (catalog) {
                    ((HashMap) catalog.cache).clear();
                }
            }
            this.castHostUrl = newUrl;
            if (entering != 0) {
                WifiDirectController controller = wifiDirect;
                if (controller != null) {
                    controller.suspend();
                }
            }
            if (leaving != 0) {
                WifiDirectController controller = wifiDirect;
                if (controller != null) {
                    // The controller's current generation is read now and handed to the posted
                    // action along with the controller.
                    int generation = controller.connectToken.get();
                    controller.handler.post(new WifiDirectRetryTask(controller, generation, 2));
                }
            }
            // A session id is kept only while a catalog URL is set. Leaving remote mode always
            // clears it, whatever the request carries.
            this.castSessionId = newUrl.length() == 0 ? "" : object.optString("claimSessionId", "");
            // From here every remote poll timestamp goes to 0 and every version or index goes to
            // -1. Nothing observed against the previous catalog carries over to the new one.
            stopRemotePolling();
            this.lastProgressTime = 0L;
            lastInteractionTime = 0L;
            encodeDelayTime = 0L;
            lastBandwidth = 0L;
            networkDelayMs = -1L;
            encodeDelayMs = -1L;
            castVideoBitrate = -1L;
            castAudioBitrate = -1L;
            videoQueueDelayMs = -1L;
            videoSendDelayMs = -1L;
            catalogGeneration = -1;
            lastCatalogGeneration = -1;
            pendingControllerChannel = null;
            SharedPreferences.Editor editor = getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit();
            if (this.castHostUrl.length() == 0) {
                editor.remove("remote_catalog_url");
                sessionAnchorTime = 0L;
                updateRemoteIndicator();
            } else {
                editor.putString("remote_catalog_url", this.castHostUrl);
                // elapsedRealtime is monotonic, so the start time is unaffected by wall-clock
                // changes.
                sessionAnchorTime = SystemClock.elapsedRealtime();
                updateRemoteIndicator();
            }
            editor.apply();
            if (!sameUrl && previousUrl.length() > 0) {
                // The old receiver is released on its own thread with the previous URL and session
                // id, so this call does not wait for it.
                new Thread(new RemoteReceiverRelease(this, previousUrl, previousSessionId, 3), "remote-receiver-release").start();
            }
            // Polling was stopped above in every case and restarts unless the URL is both
            // unchanged and empty. Sending "" while already empty leaves polling off. Resending
            // the same non-empty URL restarts it with the counters reset.
            if (!sameUrl || this.castHostUrl.length() > 0) {
                startRemotePolling();
            }
        }
        boolean clearWebCache = object.optBoolean("clearWebCache", false);
        if (clearWebCache) {
            cacheResult = WebCacheCleaner.clear(this, new CacheClearListener(this));
        }
        // The page is reloaded only when the clear finished synchronously. While it is still in
        // progress, no reload happens here.
        if (cacheResult != null && !cacheResult.cleaning) {
            WebSourceView view = webSourceView;
            if (view != null) {
                view.refreshPage(false);
            }
        }
        // Only one follow-up is posted. A surface change takes precedence over a general restart.
        if (surfaceChanged) {
            runOnUiThread(new ActivityTaskRunner(this, 27));
        } else if (restartNeeded) {
            runOnUiThread(new ActivityTaskRunner(this, 28));
        }
        // Message precedence starts with the cache result, then the ad-block refresh, then the
        // default. The plugin update and playlist fields below overwrite it, and the last matching
        // one wins.
        String message = clearWebCache ? cacheResult.describeStatus()
                : refreshAdBlockRules ? "anti-AD \u89c4\u5219\u6b63\u5728\u66f4\u65b0" : "\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        if (updateCjsPlugin) {
            String siteId = object.optString("cjsSiteId", "");
            String version;
            if (siteId.length() == 0) {
                version = CjsPlugin.updateAll();
            } else {
                version = CjsPlugin.updateSite(siteId);
            }
            // With no site id the message is whatever updateAll returns. With a site id it is
            // built from the id and the returned version.
            message = siteId.length() == 0 ? version : siteId + " v" + version + " \u5df2\u4e0b\u8f7d";
        }
        if (object.has("playlistGroupStates")) {
            applyChannelGroups(playlistRepository.setGroupStates(object.optJSONArray("playlistGroupStates")), false, false);
            message = "\u9891\u9053\u5206\u7ec4\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("showFavoritesGroup")) {
            applyChannelGroups(playlistRepository.setShowFavoritesGroup(object.getBoolean("showFavoritesGroup")), false, false);
            message = "\u6536\u85cf\u5206\u7ec4\u663e\u793a\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistGroupOrder")) {
            applyChannelGroups(playlistRepository.setGroupOrder(object.optJSONArray("playlistGroupOrder")), false, false);
            message = "\u9891\u9053\u5206\u7ec4\u987a\u5e8f\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistChannelSettings")) {
            applyChannelGroups(playlistRepository.setChannelSettings(object.optJSONObject("playlistChannelSettings")), false, false);
            message = "\u9891\u9053\u987a\u5e8f\u4e0e\u663e\u793a\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistSources")) {
            JSONArray array = object.optJSONArray("playlistSources");
            requestStoragePermissionIfNeeded(array);
            // The player is detached for the source merge and restored in the finally block, even
            // if setSources throws.
            IMediaPlayer player = detachPlayer();
            try {
                MergedSources result = playlistRepository.setSources(array);
                ChannelGroup[] groups = result.groups;
                applyChannelGroups(groups, true, false);
                int length = groups.length;
                int total = 0;
                for (int i = 0; i < length; i++) {
                    total += groups[i].channels.length;
                }
                String summary;
                if (result.sourceCount == 0) {
                    summary = "\u5df2\u505c\u7528\u5168\u90e8\u5728\u7ebf\u9891\u9053";
                } else {
                    summary = "\u5df2\u5408\u5e76 " + result.sourceCount + " \u4e2a\u6e90\u3001" + groups.length + " \u4e2a\u5206\u7ec4\u3001"
                            + total + " \u4e2a\u9891\u9053";
                }
                // Only the first merge warning is appended to the summary.
                message = !result.warnings.isEmpty() ? summary + "\uff1b" + result.warnings.get(0) : summary;
            } finally {
                restorePlayer(player);
            }
        } else if (object.has("playlistUrl")) {
            ChannelGroup[] groups = playlistRepository.setPlaylistUrl(object.optString("playlistUrl", ""));
            applyChannelGroups(groups, true, false);
            message = groups.length == 0 ? "\u5df2\u79fb\u9664\u5728\u7ebf\u9891\u9053" : "\u9891\u9053\u6e90\u5df2\u66f4\u65b0";
        }
        // Cache figures are added only when a clear was requested and returned a result.
        JSONObject reply = new JSONObject().put("ok", cacheResult != null && cacheResult.errorMessage != null ? false : ok).put("message", message);
        if (cacheResult != null) {
            reply.put("clearedBytes", cacheResult.freedBytes).put("cacheBytesBefore", cacheResult.sizeBytes)
                    .put("cacheBytesRemaining", cacheResult.cacheBytes)
                    .put("cacheClearInProgress", cacheResult.cleaning);
        }
        return reply.toString();
    }

    /**
     * An active skin's menu takes precedence over everything else. Without local network access,
     * the request is remembered in managementPending. The permission prompt is requested only if
     * the flag shows it has not been asked for yet.
     */
    public final void openManagement() {
        if (UiSkinManager.currentUi != null) {
            showRemoteMenu();
            return;
        }
        setChannelPanelVisible(true);
        if (!hasLocalNetworkAccess()) {
            if (hasLocalNetworkAccess()) {
                openManagement();
                return;
            }
            pendingManagementOpen = true;
            if (!localNetworkPermissionRequested) {
                // The flag is set before the request, so a repeat call while the prompt is open
                // does not ask again.
                localNetworkPermissionRequested = true;
                PermissionHelper.requestAccessPermissions(this, new String[]{"android.permission.ACCESS_LOCAL_NETWORK"});
            }
            return;
        }
        if (groupListMode) {
            showManagementQrCode();
            return;
        }
        launchManagementActivity();
    }

    /**
     * State is applied only for the session that recorded it. State left from an earlier session
     * is ignored and stays in place until a later call for its own session.
     */
    public final void applyPendingPlaybackState(IMediaPlayer player, boolean seek) {
        if (resumeSession == currentSession) {
            if (seek) {
                long position = pendingResumePosition;
                // A position of 0 means no seek, so a start at the very beginning is never sent as
                // a seek.
                if (position > 0L) {
                    player.seekTo(position);
                }
            }
            if (pendingResumePaused || pendingSeekToLive) {
                player.pause();
            }
            // pauseOnPrepared is read before all pending fields are cleared. That way
            // onPlaybackStopped runs once, and a re-entrant call finds nothing left to apply.
            boolean notifyPaused = pendingSeekToLive;
            pendingResumePosition = 0L;
            pendingResumePaused = false;
            resumeSession = -1;
            pendingSeekToLive = false;
            if (notifyPaused) {
                onPlaybackStopped();
            }
        }
    }

    /**
     * A negative latency estimate counts as unknown and disqualifies. 49.9 qualifies; 50.0 does
     * not.
     */
    public final boolean isFastStartEligible() {
        if (!inBackground && muted && lastSoftwareDecode && !gestureActive && (showDebugInfo || showLoadTiming)) {
            float latency = sampleCpuUsage();
            if (latency >= 0.0F && latency < 50.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generation and session are captured before any work, so the callback can discard a result
     * that finishes after the user has moved on.
     */
    public final void startCatchup(int group, int channel, int source, TimeSpan programme, String url) {
        clearOverlayState();
        cancelPendingRequest();
        int generation = this.epgRequestToken;
        int session = currentSession;
        CatchupSource template = ChannelGuide.groupList[group].channels[channel].source(source);
        String sessionId = castSessionId;
        setChannelPanelVisible(true);
        showMessage(getCurrentChannel().name, "\u6b63\u5728\u52a0\u8f7d\u56de\u770b\uff0c\u5f53\u524d\u8282\u76ee\u7ee7\u7eed\u64ad\u653e");
        CatchupPreloader preloader = new CatchupPreloader(new SourceInfo(this, sessionId), url, programme.startMs,
                programme.endMs, template != null && template.isEnabled(), isDirectMediaUrl(url),
                new ReplayContext(this, generation, session, group, source, channel, programme, url));
        // The preloader is stored before the time check, so it stays reachable for cancellation
        // even when it fails at once.
        pendingRequest = preloader;
        // With neither a start time nor an end time, the preload fails on the calling thread, and
        // no timeout or thread is created.
        if (!preloader.headerBlock && !preloader.defaultSeek) {
            preloader.onPreloadFailed("\u6b64\u7ebf\u8def\u672a\u63d0\u4f9b\u53ef\u6838\u9a8c\u7684\u56de\u770b\u65f6\u95f4");
            return;
        }
        // The 25 s timeout is posted before the thread starts, so a preload that never returns is
        // still ended.
        preloader.mainHandler.postDelayed(preloader.preloadTimeoutRunnable, 25000L);
        (preloader.preloadThread = new Thread(new CatchupTask(preloader, 0), "catchup-preload")).start();
    }

    /**
     * Capabilities are NONE unless a player exists, the activity is visible, in the foreground and
     * not destroyed, the SDK is 34 or higher, and a video view exists.
     */
    public final DisplayCapabilities getDisplayCapabilities() {
        if (mediaPlayer != null && !gestureActive && lastSoftwareDecode && !inBackground) {
            DisplayInfoCache cache = DisplayInfoCache.shared;
            View view = videoView;
            DisplayCapabilities capabilities;
            synchronized (cache) {
                if (Build.VERSION.SDK_INT < 34 || view == null) {
                    return DisplayInfoCache.NONE;
                }
                Method method = DisplayCapabilityReader.method;
                Display display = null;
                try {
                    display = view.getDisplay();
                } catch (RuntimeException e) {
                    // Treated as having no display.
                }
                if (display != null && display.isValid()) {
                    long now = SystemClock.elapsedRealtime();
                    // Reuse the cached result for the same display within one second.
                    if (display == cache.display && now - cache.timestamp < 1000L) {
                        capabilities = cache.capabilities;
                    } else {
                        cache.display = display;
                        cache.timestamp = now;
                        capabilities = DisplayCapabilityReader.read(display);
                        cache.capabilities = capabilities;
                    }
                } else {
                    // Clearing the cached display makes the next valid display take a fresh read.
                    cache.display = null;
                    capabilities = DisplayInfoCache.NONE;
                    cache.capabilities = capabilities;
                }
            }
            return capabilities;
        }
        return DisplayInfoCache.NONE;
    }

    /**
     * The check uses listGroupIndex, the group shown in the list, which may differ from the
     * playing groupIndex. It returns false until the EPG is loaded, and also for an empty or
     * out-of-range group.
     */
    public final boolean hasProgrammes(int position) {
        if (epgEnabled2 && this.cacheStore != null) {
            int group = groupIndex;
            if (group >= 0 && group < ChannelGuide.groupList.length) {
                ChannelInfo2[] channels = ChannelGuide.groupList[groupIndex].channels;
                if (channels.length == 0) {
                    return false;
                }
                // A position outside the group falls back to the selected channel, clamped into
                // range. With 5 channels, a selection of 7 gives 4 and a selection of -1 gives 0.
                int index = position < 0 || position >= channels.length
                        ? Math.max(0, Math.min(channels.length - 1, getSelectedChannelPosition()))
                        : position;
                EpgManager store = this.cacheStore;
                ChannelInfo2 channel = channels[index];
                return !EpgManager.programmesFor(store.store, channel).isEmpty();
            }
        }
        return false;
    }

    /** The selected row of the channel list, else its checked row; -1 when neither is set. */
    public final int getSelectedChannelPosition() {
        int position = channelList.getSelectedItemPosition();
        return position >= 0 ? position : channelList.getCheckedItemPosition();
    }

    public final void launchManagementActivity() {
        ManagementServer server = managementServer;
        // A port of 0 means the server has no listening port yet. The page is loaded from loopback
        // on that port. A RuntimeException from startActivity shows a short toast instead.
        if (server != null && server.getPort() != 0) {
            try {
                startActivity(new Intent(this, ManagementActivity.class)
                        .putExtra("management_url", "http://127.0.0.1:" + managementServer.getPort() + "/index.html"));
                return;
            } catch (RuntimeException e) {
                Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u7ba1\u7406\u7f51\u9875", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "\u7ba1\u7406\u670d\u52a1\u5c1a\u672a\u542f\u52a8", Toast.LENGTH_SHORT).show();
    }

    public final void restoreGroupSelection(boolean focus) {
        int position = ChannelGuide.wrapGroupIndex(groupIndex);
        // While a scroll is pending, it is finished rather than overridden by a new selection, and
        // only when the list has groups.
        if (this.listState.selectionOr(-1) >= 0) {
            ListViewSelectionScroller scroller = this.listState;
            int length = ChannelGuide.groupList.length;
            if (scroller.attached && length > 0) {
                scroller.applyScrollPosition(length);
            }
            if (focus) {
                groupList.requestFocus();
                return;
            }
        } else {
            // In touch mode the selection is set right away. The posted task applies it again
            // after layout, unless retryCount2, captured here, has moved on.
            if (!groupListMode) {
                int offset = this.retryCount2;
                groupList.setSelection(position);
                groupList.setItemChecked(position, true);
                if (focus) {
                    groupList.requestFocus();
                }
                groupList.post(new ListSelectionTask(this, offset, position, 1));
                return;
            }
            // In TV mode the scroller moves to the position within the visible rows.
            this.listState.setSelectionAt(groupList, ChannelGuide.groupList.length, position, 0, measureListItemHeight(groupList));
            if (focus) {
                groupList.requestFocus();
            }
        }
    }

    /**
     * Order matters here. The surface is checked before the old player is released, so a stream
     * that must wait keeps the current one playing. The awaitingCodecRelease check comes after
     * releasePlayer(true) because it must see the state that release leaves behind.
     */
    public final void playWithSystemPlayer(ChannelInfo2 channel, String url, boolean fromUser, boolean video) {
        try {
            boolean hls = isHlsUrl(url);
            if (!videoView.isSurfaceReady()) {
                setPendingChannel(channel, url, fromUser);
                showStatusLine("\u7b49\u5f85\u89c6\u9891\u8f93\u51fa\u754c\u9762");
                return;
            }
            resetPendingSelection();
            releasePlayer(true);
            if (releasePending) {
                setPendingChannel(channel, url, fromUser);
                showStatusLine("\u7b49\u5f85\u7cfb\u7edf\u89e3\u7801\u5668\u91ca\u653e");
                return;
            }
            if (activeStatsPlayer != null) {
                activeStatsPlayer.reset();
                if (hls && video && isFastStartEligible()) {
                    activeStatsPlayer.enableFastStart();
                }
            }
            this.videoWidth = 0;
            videoHeight = 0;
            sarNum = 1;
            sarDen = 1;
            updatePlaybackInfo();
            // The surface is checked a second time because the release and proxy reset run between
            // the two checks; if it is gone now, the request is queued and no player is created.
            if (!videoView.isSurfaceReady()) {
                setPendingChannel(channel, url, fromUser);
                return;
            }
            tv.danmaku.ijk.media.player.AndroidMediaPlayer player = new tv.danmaku.ijk.media.player.AndroidMediaPlayer();
            int session = currentSession;
            boolean passthrough = getPlayerState() == 3;
            boolean radio = channel.radio;
            // This one-slot holder is shared by ArtworkCallback and PreparedListener, so artwork
            // that loads before or after preparation reaches the same array.
            Bitmap[] artwork = new Bitmap[1];
            // mediaPlayer is set before any listener is attached, so callbacks that compare a
            // player against mediaPlayer already see this one. Each listener also carries the
            // session number, so events from a superseded player can be told apart.
            mediaPlayer = player;
            player.setOnSeekCompleteListener(new SeekCompleteListener(this, player));
            if (channel.logoUrl.length() > 0) {
                cpuStatsPoller.fetchCover(this, null, null, channel.logoUrl,
                        new ArtworkCallback(this, player, session, artwork, 0));
            }
            playingChannel = channel;
            playingUrl = url;
            softwareDecode = false;
            playbackSpeed = 1.0F;
            // Stream type 3 is AudioManager.STREAM_MUSIC.
            player.getInternalMediaPlayer().setAudioStreamType(3);
            player.setScreenOnWhilePlaying(true);
            player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            player.setOnPreparedListener(
                    new PreparedListener(this, session, radio, video, url, channel, artwork, player, passthrough));
            player.setOnInfoListener(new InfoListener(this, session, player, hls, video, channel));
            // An audio stream renders no first frame, so its end is not taken as a failed start.
            player.setOnCompletionListener(new CompletionForwarder(this, session, !video, false));
            player.setOnErrorListener(new PlaybackErrorListener(this, session, channel, hls));
            Exception failure;
            try {
                logSwitchStage(session, "player-open-requested");
                // With no proxy the raw URL is used. Otherwise HLS goes through hlsUrl, video
                // through mediaUrl, and audio through mediaUrl with ".mp3" appended.
                player.setDataSource(activeStatsPlayer == null ? url
                        : hls ? activeStatsPlayer.proxyUrl(url)
                        : video ? activeStatsPlayer.mediaUrl(url) : activeStatsPlayer.mediaUrl(url) + ".mp3");
                showMessage(channel.name, "\u7cfb\u7edf\u64ad\u653e\u5668\u64ad\u653e\u4e2d");
                CountDownLatch latch = initLatch;
                long deadline = SystemClock.elapsedRealtime() + 2000L;
                new PlayerTask(this, player, session, latch, deadline, 3).run();
                Log.i("MainActivity",
                        new StringBuilder("Android MediaPlayer ").append(hls ? "HLS" : video ? "MP4" : "MP3")
                        .append(isDolbyVisionHardware()
                                ? " Dolby Vision passthrough codecs=" + activeStatsPlayer.dolbyVisionCodecs : "")
                        .append(" sdk=").append(Build.VERSION.SDK_INT)
                        .append(" channel=").append(channel.name).toString());
                return;
            } catch (IOException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = e;
            }
            // The player is released only if it is still current, since a newer playback may
            // already have replaced it.
            if (mediaPlayer == player) {
                releasePlayer(true);
            }
            // A failing non-HLS stream is retried on IJK. fallbackSession records the session that
            // fell back, and the last argument is true only when the URL repeats previousUrl.
            if (!hls) {
                // Non-HLS streams fall back to the IJK player.
                forcedSoftwareSession = session;
                Log.w("MainActivity", "Android MP3 player unavailable; retrying with IJK", failure);
                startPlayback(channel, url, fromUser, url.equals(cachedStreamUrl));
                return;
            }
            // HLS failures propagate as IOException. A RuntimeException is wrapped so callers see
            // a single checked type.
            if (!(failure instanceof IOException)) {
                throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u65e0\u6cd5\u6253\u5f00"
                        .concat(hls ? " HLS" : " MP3"), failure);
            }
            throw (IOException) failure;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void animateChannelSwipe(float dx, float dy) {
        channelCard.removeCallbacks(swipeHintRunnable);
        autoHidePending = false;
        gestureLocked = true;
        listMenuOpen = false;
        swipeStartX = dx;
        swipeStartY = dy;
        swipeTarget = -1;
        int sdk = Build.VERSION.SDK_INT;
        DecelerateInterpolator interpolator = DECELERATE_FAST;
        ActivityTaskRunner finishRunnable = this.watchdogRunnable;
        // Slide a second video view in on small screens; otherwise just nudge the current views.
        if (sdk >= 24 && !backgroundMode && !isInPictureInPictureMode()
                && getResources().getConfiguration().smallestScreenWidthDp < 600
                && videoView.getVisibility() == View.VISIBLE && videoView.isSurfaceReady() && !gestureActive
                && !webSourceView.isPageOpen()) {
            if (swipeVideoView == null) {
                swipeVideoView = new DirectVideoView(this, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 17);
                // The view is placed at least 1 px off the left edge, so it stays off-screen even
                // before layout, when the width is 0.
                swipeVideoView.setTranslationX(-Math.max(1, rootView.getWidth()));
                ((FrameLayout) rootView).addView(swipeVideoView, 1, params);
                swipeVideoView.setOnClickListener(new ClickRouter(this, 0));
                DirectVideoView created = swipeVideoView;
                created.setSurfaceCallback(new VideoSurfaceCallback(this, created));
            }
            // The two video views swap roles on each swipe. The incoming view becomes videoView,
            // and the outgoing one becomes the spare swipeVideoView for next time.
            DirectVideoView incoming = swipeVideoView;
            applyVideoSettings(incoming);
            DirectVideoView outgoing = videoView;
            previousVideoView = outgoing;
            swipeVideoView = outgoing;
            float translationX = outgoing.getTranslationX();
            float translationY = previousVideoView.getTranslationY();
            incoming.animate().cancel();
            incoming.setVisibility(View.VISIBLE);
            incoming.setFrameCovered(true);
            incoming.setTranslationX(translationX - rootView.getWidth() * dx);
            incoming.setTranslationY(translationY - rootView.getHeight() * dy);
            videoView = incoming;
            previousVideoView.animate().translationX(dx * rootView.getWidth()).translationY(dy * rootView.getHeight())
                    .setDuration(200L).setInterpolator(interpolator).start();
            incoming.animate().translationX(0.0F).translationY(0.0F).setDuration(200L).setInterpolator(interpolator)
                    .start();
            listMenuOpen = true;
            // The finish task runs 10 ms after the 200 ms animation, so both views have settled.
            // The other path below uses 160 ms and 170 ms.
            channelCard.postDelayed(finishRunnable, 210L);
            return;
        }
        float offsetX = dx * rootView.getWidth();
        float offsetY = dy * rootView.getHeight();
        animateTranslation(videoView, offsetX, offsetY, 160L, interpolator);
        animateTranslation(webSourceView, offsetX, offsetY, 160L, interpolator);
        // Any earlier finish task is removed first, so only one is pending on this path.
        channelCard.removeCallbacks(finishRunnable);
        channelCard.postDelayed(finishRunnable, 170L);
    }

    /**
     * An invalid group index reloads the catalog under the class lock and then validates again.
     * The channel index is clamped only when the group has channels.
     */
    public final ChannelGroup getCurrentGroup() {
        ChannelGroup[] groups = ChannelGuide.groupList;
        int index = ChannelGuide.nearestNonEmptyGroup(groups, channelGroupIndex);
        if (index < 0) {
            synchronized (ChannelGuide.class) {
                ChannelGuide.groupList = ChannelGuide.buildGroups();
                groups = ChannelGuide.groupList;
            }
            index = ChannelGuide.nearestNonEmptyGroup(groups, channelGroupIndex);
        }
        channelGroupIndex = index;
        ChannelGroup group = groups[index];
        ChannelInfo2[] channels = group.channels;
        if (channels != null && channels.length > 0) {
            channelIndex = ChannelGuide.wrapChannelIndex(channels, channelIndex);
        }
        return group;
    }

    public final boolean hasLocalNetworkAccess() {
        int sdk = Build.VERSION.SDK_INT;
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // The permission is enforced only when both the device SDK and the target SDK are 37 or
        // higher. A status of 0 counts as granted.
        return sdk < 37 || targetSdkVersion < 37 || PermissionHelper.hasLocalNetworkPermission(this) == 0;
    }

    public final void showManagementQrCode() {
        PlaybackOverlayView screensaver = this.playbackOverlay;
        if (screensaver != null) {
            screensaver.hide();
        }
        setChannelPanelVisible(true);
        // The pending menu-hide task is cancelled and menuHideAt reset, so a stale hide cannot act
        // on the panel. The root takes focus so keys reach the activity.
        backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        backNavigationPrompt.setVisibility(View.GONE);
        lastBackTime = 0L;
        displayState.refresh();
        qrPanel.setVisibility(View.VISIBLE);
        qrPanel.bringToFront();
        updateLocalIpLabel();
        rootView.requestFocus();
    }

    public final void restoreSubtitleTrack(IjkMediaPlayer player, ChannelInfo2 channel) {
        // Nothing is done unless this player is still the current one.
        if (player != null && channel != null && mediaPlayer == player) {
            if (!getSharedPreferences("tv_player", Context.MODE_PRIVATE).getBoolean("media_subtitle_enabled", true)) {
                stopResolver();
                deselectTrack(player, 4);
                deselectTrack(player, 3);
                return;
            }
            TrackGroups subtitles = this.subtitleTracks;
            if (subtitles != null && !((ArrayList) subtitles.subtitles).isEmpty()) {
                // Automatic selection runs only while no subtitle is selected, so a user's choice
                // is not overridden. A failure to start the subtitle is only logged.
                if (selectedSubtitleIndex < 0) {
                    String preferred = getSharedPreferences("tv_player", Context.MODE_PRIVATE).getString("media_subtitle_global", "");
                    if (!"__disabled__".equals(preferred)) {
                        // The default is the last track flagged isDefault, or index 0. A match
                        // score replaces it only when it is positive and higher; on a tie the
                        // earlier track stays.
                        int best = 0;
                        for (int i = 0; i < ((ArrayList) this.subtitleTracks.subtitles).size(); i++) {
                            if (((SubtitleTrack) ((ArrayList) this.subtitleTracks.subtitles).get(i)).isDefault) {
                                best = i;
                            }
                        }
                        int bestScore = 0;
                        for (int i = 0; i < ((ArrayList) this.subtitleTracks.subtitles).size(); i++) {
                            SubtitleTrack track = (SubtitleTrack) ((ArrayList) this.subtitleTracks.subtitles).get(i);
                            int score = KeyHasher.matchScore(preferred, track.language, track.title);
                            if (score > bestScore) {
                                best = i;
                                bestScore = score;
                            }
                        }
                        // The chosen index is offset by 1000000 before being passed on; for
                        // example, index 2 becomes 1000002.
                        int trackId = best + 1000000;
                        try {
                            selectSubtitle(player, trackId);
                            return;
                        } catch (IOException e) {
                            Log.w("MainActivity", "Unable to start HLS subtitle", e);
                            return;
                        }
                    }
                }
            } else {
                // Without an HLS subtitle list, the embedded tracks are tried through
                // restoreMediaTrack instead.
                restoreMediaTrack(player, false);
            }
        }
    }

    public final void retryCatchup(int channel) {
        // A retry applies only to the catchup programme's own group and channel; anything else
        // plays the channel live. A negative source means no source can replay the programme.
        if (this.activeCatchup != null && catchupGroup == channelGroupIndex && channel == catchupChannel) {
            ChannelInfo2 current = getCurrentChannel();
            int source = findUsableEntry(current, this.activeCatchup, sourceIndex, 1);
            String name = current.name;
            if (source < 0) {
                cancelPendingRequest();
                showMessage(name, "\u8282\u76ee\u5df2\u8d85\u51fa\u56de\u770b\u671f\u9650\uff0c\u6309\u8fd4\u56de\u952e\u56de\u5230\u76f4\u64ad");
                return;
            }
            try {
                CatchupSource template = current.source(source);
                String sourceUrl = current.sourceUrl(source);
                TimeSpan programme = this.activeCatchup;
                // The URL is built against the current time. An IOException cancels the catchup
                // and shows its message.
                String url = template.buildCatchupUrl(sourceUrl, this.activeCatchup.id, programme.startMs, programme.endMs,
                        System.currentTimeMillis());
                startCatchup(channelGroupIndex, channel, source, this.activeCatchup, url);
                return;
            } catch (IOException e) {
                cancelPendingRequest();
                showMessage(name, "\u56de\u770b\u91cd\u8bd5\u5931\u8d25\uff1a" + e.getMessage());
                return;
            }
        }
        playChannel(channel, null, null);
    }

    public final void beginChannelSwitch(int request, long startTime) {
        timedRequestId = request;
        switchStartTime = startTime;
        PlaybackTimer timer = startupTimer;
        // All marks are reset to -1 (unset) under the timer's lock, so a reader never sees a mix
        // of old and new marks.
        synchronized (timer) {
            timer.requestId = request;
            timer.startTime = startTime;
            timer.renderedAt = -1L;
            timer.firstAudioAt = -1L;
            timer.firstFrameAt = -1L;
            timer.preparedAt = -1L;
            timer.connectedAt = -1L;
            timer.openedAt = -1L;
            timer.decoderReadyAt = -1L;
            timer.surfaceReadyAt = -1L;
            timer.seekEndAt = -1L;
            timer.seekStartAt = -1L;
            timer.bufferEndAt = -1L;
            timer.bufferStartAt = -1L;
            timer.finished = false;
            timer.stallMs = 0L;
            timer.marks.clear();
        }
        // switchDelayMs is handed to the timer before it is zeroed, so each delay is used by one
        // switch only.
        startupTimer.start(request, sourceRetryTime);
        sourceKey = null;
        sourceRetryTime = 0L;
        Log.i("MainActivity",
                "Channel switch begin request=" + request + " sdk=" + Build.VERSION.SDK_INT + " delayMode="
                + liveDelayMode + " channel=" + getCurrentChannel().name);
    }

    /**
     * groupName is added only for a valid group index, and channelName and source only when that
     * group has channels. Otherwise the object stays empty.
     */
    public final JSONObject buildPlaybackState() throws JSONException {
        JSONObject object = new JSONObject();
        ChannelGroup[] groups = ChannelGuide.groupList;
        int index = channelGroupIndex;
        if (index >= 0 && index < groups.length) {
            ChannelGroup group = groups[index];
            object.put("groupName", group.name);
            ChannelInfo2[] channels = group.channels;
            if (channels.length != 0) {
                int channel = ChannelGuide.wrapChannelIndex(channels, channelIndex);
                object = object.put("channelName", group.channels[channel].name).put("source", sourceIndex);
            }
        }
        return object;
    }

    public final boolean isWebVideoActive() {
        if (sniffedPlaybackActive) {
            WebSourceView view = webSourceView;
            if (view != null && view.hasVideo()) {
                return true;
            }
        }
        return false;
    }

    // The web source view has its page open (it then takes precedence over the web channel).
    public final boolean isWebSourceShown() {
        WebSourceView view = webSourceView;
        return view != null && view.isPageOpen();
    }

    public final void showRemoteMenu() {
        PlaybackOverlayView screensaver = this.playbackOverlay;
        if (screensaver != null) {
            screensaver.hide();
        }
        setChannelPanelVisible(true);
        backNavigationPrompt.setVisibility(View.GONE);
        // The pending overlay-hide task is cancelled before the overlay is hidden, so it cannot
        // fire while the menu is open.
        channelCard.removeCallbacks(hideOverlayTask);
        channelCard.setVisibility(View.GONE);
        GestureRouter navigator = this.displayState;
        MenuScreen screen = new MenuScreen(new RemoteControlApi(this), navigator);
        View root = this.rootView;
        Bundle bundle = new Bundle();
        bundle.putStringArray("categories", MenuScreen.CATEGORIES);
        navigator.show(root, "menu", bundle, screen);
    }

    public final void restoreMediaTrack(IjkMediaPlayer player, boolean audio) {
        String remembered = getSharedPreferences("tv_player", Context.MODE_PRIVATE)
                .getString(audio ? KeyHasher.hash("audio", playingUrl) : "media_subtitle_global", "");
        if (!audio || remembered.length() != 0) {
            if (!audio && "__disabled__".equals(remembered)) {
                deselectTrack(player, 4);
                deselectTrack(player, 3);
                clearSubtitleText();
                return;
            }
            IjkTrackInfo[] trackInfo = player.getTrackInfo();
            if (trackInfo != null) {
                for (int index = 0; index < trackInfo.length; index++) {
                    IjkTrackInfo info = trackInfo[index];
                    // Audio needs an exact key match. An empty subtitle preference accepts the
                    // first subtitle track; otherwise any non-zero score is accepted. Only the
                    // first match of the right type is used.
                    if (info != null && (audio
                            ? remembered.equals(KeyHasher.audioKey(info.getLanguage(), info.getInfoInline()))
                            : remembered.isEmpty()
                                    || KeyHasher.matchScore(remembered, info.getLanguage(), info.getInfoInline()) != 0)) {
                        int type = info.getTrackType();
                        // Audio tracks are type 2; subtitles are types 3 and 4.
                        if (audio && type == 2 || !audio && (type == 4 || type == 3)) {
                            try {
                                // An already selected track is left alone, so selectTrack is not
                                // called again.
                                if (player.getSelectedTrack(type) == index) {
                                    return;
                                }
                                player.selectTrack(index);
                                return;
                            } catch (RuntimeException e) {
                                Log.w("MainActivity", "Unable to restore remembered media track", e);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
