package app.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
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

import common.SampleWindow;
import common.StatsCollector;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import ui.MenuController;
import ui.OnMenuListener;
import ui.OnPlaybackListener;

/*
 * Activity state plus static helpers for parsing, formatting and player
 * control. Members declared in other sections of this class and used here:
 *   static String[] normalizeNodeUrls(String[] urls) throws JSONException
 *   static boolean isLocalFileRef(String value)
 *   static void appendHeader(StringBuilder builder, String key, String value)
 *   static String defaultScriptName(String source, String fallback)
 */
public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnMenuListener {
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
    public View overlayView;
    public SettingsStore settingsStore;
    public boolean overlayShown;
    public volatile boolean scriptsLoaded;
    public boolean cursorEnabled;
    public long overlayShownAt;
    public EpgLoader epgLoader;
    public boolean groupPanelShown;
    public SourceEntry[] sourceEntries;
    public int sourceEntryIndex;
    public volatile String scriptStatus;
    public long cursorMovedAt;
    public View controlBar;
    public GroupListAdapter groupListAdapter;
    public long groupPanelShownAt;
    public int retryCount;
    public volatile String scriptError;
    public PlaylistManager playlistManager;
    public long epgLoadedAt;
    public boolean epgShown;
    public SubtitleRenderer subtitleRenderer;
    public ProgramGuide programGuide;
    public UpdateChecker updateChecker;
    public OverlayController overlayController;
    public boolean settingsShown;
    public CatalogData catalogData;
    public ProgramGuide nextProgramGuide;
    public String cursorTarget;
    public LoadingSpinnerView loadingSpinner;
    public DirectVideoView directVideoView;
    public boolean searchShown;
    public long lastKeyAt;
    public long cursorHiddenAt;
    public TextView channelNumberText;
    public WebSourceView webSourceView;
    public boolean numberInputActive;
    public long numberInputAt;
    public volatile String userAgent;
    public long wheelScrolledAt;
    public TextView channelNameText;
    public FlyMouseCursorView flyMouseCursor;
    public Thread loaderThread;
    public volatile LinkedHashSet blockedHosts;
    public boolean wheelActive;
    public TextView programText;
    public volatile boolean playerPrepared;
    public int numberInputValue;
    public Thread epgThread;
    public volatile String referer;
    public volatile ScriptRunner scriptRunner;
    public float cursorX;
    public TextView nextProgramText;
    public volatile boolean playerBuffering;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String cookie;
    public volatile DownloadTask downloadTask;
    public float cursorY;
    public volatile float videoAspect;
    public long bufferingStartedAt;
    public volatile boolean hardwareDecoding;
    public volatile boolean downloadRunning;
    public volatile float audioGain;
    public boolean muted;
    public long bufferingTotalMs;
    public volatile String decoderName;
    public volatile int downloadProgress;
    public TextView clockText;
    public int lastVolume;
    public JSONArray playlistJson;
    public long playbackStartedAt;
    public AudioManager audioManager;
    public TextView dateText;
    public Runnable pendingAction;
    public Channel currentChannel;
    public long firstFrameAt;
    public volatile String videoCodec;
    public volatile String downloadUrl;
    public TrackSelection trackSelection;
    public TextView infoText;
    public long infoShownAt;
    public ConfigSync configSync;
    public String playlistName;
    public long lastProgressAt;
    public volatile String audioCodec;
    public boolean audioFocusHeld;
    public TextView statusText;
    public JSONObject settingsJson;
    public boolean settingsDirty;
    public boolean playlistLoaded;
    public long lastStallAt;
    public boolean ducked;
    public TextView speedText;
    public Channel previousChannel;
    public int stallCount;
    public volatile boolean lowLatency;
    public WebInterface webInterface;
    public TextView bitrateText;
    public boolean infoVisible;
    public boolean channelSwitching;
    public boolean stalled;
    public volatile boolean loopPlayback;
    public boolean webInterfaceReady;
    public TextView resolutionText;
    public boolean favoritesOnly;
    public volatile int playbackToken;
    public boolean reconnecting;
    public volatile boolean subtitlesEnabled;
    public TextView codecText;
    public boolean historyShown;
    public boolean autoSwitchSource;
    public volatile String subtitleLanguage;
    public WifiManager.MulticastLock multicastLock;
    public ListView groupList;
    public boolean groupListFocused;
    public boolean lockedGroupsShown;
    public int groupListPosition;
    public volatile String audioLanguage;
    public int qrPort;
    public ListView channelList;
    public boolean channelListFocused;
    public Channel pendingChannel;
    public int channelListPosition;
    public boolean epgFocused;
    public volatile boolean audioOnly;
    public int screenWidth;
    public ListView epgList;
    public long channelListShownAt;
    public volatile String playingUrl;
    public int epgListPosition;
    public boolean epgReady;
    public volatile boolean deinterlace;
    public int screenHeight;
    public View listPanel;
    public long listPanelShownAt;
    public int selectedGroup;
    public boolean timeShiftActive;
    public volatile boolean audioPassthrough;
    public int layoutWidth;
    public boolean mouseMode;
    public boolean listPanelShown;
    public long channelSwitchedAt;
    public int selectedChannel;
    public boolean timeShiftPaused;
    public volatile boolean detectTracks;
    public long mouseMovedAt;
    public float swipeStartX;
    public int playingGroup;
    public Thread timeShiftThread;
    public DirectVideoView previewVideoView;
    public ChannelDatabase channelDatabase;
    public TextView hintText;
    public float swipeStartY;
    public volatile boolean downloadPaused;
    public DirectVideoView secondaryVideoView;
    public TextView tipText;
    public boolean swiping;
    public int playingChannel;
    public boolean keyLongPress;
    public Toast exitToast;
    public boolean paused;
    public long pausedAt;
    public boolean timeShiftAvailable;
    public volatile String outputPath;
    public boolean exitPending;
    public long resumedAt;
    public FrameLayout videoContainer;
    public volatile boolean recording;
    public boolean keyRepeat;
    public int videoWidth;
    public int sourceIndex;
    public int timeShiftOffset;
    public boolean overscanEnabled;
    public View menuPanel;
    public AudioArtworkView audioArtwork;
    public String menuTitle;
    public int sourceCount;
    public int timeShiftSpeed;
    public volatile boolean recordingAudio;
    public boolean qrShown;
    public TextView menuText;
    public boolean menuShown;
    public long timeShiftStartedAt;
    public volatile boolean proxyEnabled;
    public AlertDialog activeDialog;
    public EntryAdapter menuAdapter;
    public volatile boolean proxyReady;
    public boolean sleepTimerSet;
    public EntryAdapter optionAdapter;
    public boolean optionsShown;
    public long optionsShownAt;
    public InputHandler inputHandler;
    public volatile boolean castActive;
    public boolean autoStart;
    public GroupAdapter groupAdapter;
    public boolean bootStart;
    public long lastClickAt;
    public UpdateDialog updateDialog;
    public volatile boolean castConnected;
    public boolean keepScreenOn;
    public boolean groupAdapterReady;
    public int menuIndex;
    public boolean confirmExit;
    public long backPressedAt;
    public QrCodeView qrCodeView;
    public volatile String castUrl;
    public boolean rememberLast;
    public float fontScale;
    public EpgAdapter epgAdapter;
    public int optionIndex;
    public String optionKey;
    public int sleepMinutes;
    public View qrPanel;
    public volatile String castTitle;
    public boolean showClock;
    public Channel[] channels;
    public FavoriteStore favoriteStore;
    public ExternalPlayer externalPlayer;
    public boolean externalPlayerUsed;
    public View updatePanel;
    public boolean showSpeed;
    public int channelCount;
    public boolean epgAdapterReady;
    public boolean channelNumbersShown;
    public TimeShiftBuffer timeShiftBuffer;
    public long sleepAt;
    public TextView updateText;
    public volatile boolean castPaused;
    public boolean showBitrate;
    public String lastToastText;
    public long channelsLoadedAt;
    public volatile CatalogData pendingCatalog;
    public long lastSeekAt;
    public Button updateButton;
    public volatile boolean castSeeking;
    public int zoomMode;
    public StatsReporter statsReporter;
    public boolean channelsLoaded;
    public HistoryStore historyStore;
    public boolean reverseChannelKeys;
    public long seekTarget;
    public QrLoginServer qrLoginServer;
    public volatile int castVolume;
    public ErrorOverlay errorOverlay;
    public int historyIndex;
    public boolean swapUpDown;
    public IjkMediaPlayer ijkPlayer;
    public ScheduleTimer scheduleTimer;
    public Toast toast;
    public long lastToastAt;
    public CatalogData loadedCatalog;
    public boolean autoHideInfo;
    public boolean playerReleasing;
    public RemoteServer remoteServer;
    public volatile boolean remoteConnected;
    public float pinchStart;
    public Channel lastChannel;
    public int playerRetries;
    public BackupManager backupManager;
    public float pinchScale;
    public String lastChannelKey;
    public boolean playerErrorShown;
    public CastReceiver castReceiver;
    public int touchSlop;
    public boolean restoreLast;
    public PlayerSlot activeSlot;
    public IjkMediaPlayer preloadPlayer;
    public boolean castReceiverStarted;
    public volatile long castPosition;
    public int longPressTimeout;
    public NetworkMonitor networkMonitor;
    public WebSourceManager webSourceManager;
    public boolean webSourcesEnabled;
    public PlayerSlot standbySlot;
    public IjkMediaPlayer standbyPlayer;
    public int doubleTapTimeout;
    public boolean webSourceActive;
    public boolean webSourceLoading;
    public PreloadTask preloadTask;
    public volatile long castDuration;
    public boolean gesturesEnabled;
    public long webSourceStartedAt;
    public boolean remoteEnabled;
    public volatile long downloadedBytes;
    public boolean volumeGesture;
    public boolean resumed;
    public int webSourceIndex;
    public boolean webSourceFailed;
    public boolean backupPending;
    public volatile long totalBytes;
    public boolean brightnessGesture;
    public View rootView;
    public MenuController menuController;
    public boolean rootReady;
    public volatile boolean scriptsEnabled;
    public volatile long downloadStartedAt;
    public boolean seekGesture;
    public int focusedIndex = -1;
    public float brightness = -1.0F;
    public final ChannelLookup channelLookup = new ChannelLookup();
    public final IntervalCounter keyCounter = new IntervalCounter();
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
    public final ActivityRunnable hideOverlayRunnable = new ActivityRunnable(this, 11);
    public final ActivityRunnable hideListRunnable = new ActivityRunnable(this, 12);
    public final ActivityRunnable hideMenuRunnable = new ActivityRunnable(this, 13);
    public final ActivityRunnable clockRunnable = new ActivityRunnable(this, 17);
    public final ActivityRunnable progressRunnable = new ActivityRunnable(this, 26);
    public final SimpleDateFormat timeWeekFormat;
    public final SimpleDateFormat fullDateFormat;
    public final SimpleDateFormat timeFormat;
    public float subtitleSize;
    public final KeyRepeatGuard keyRepeatGuard;
    public volatile boolean firstStart;
    public final ActivityCallback startCallback;
    public String searchText;
    public int searchGroup;
    public int searchChannel;
    public int searchIndex;
    public int pendingGroup;
    public long pendingSince;
    public String pendingKey;
    public final Object playerLock;
    public final ActivityCallback prepareCallback;
    public final ActivityCallback errorCallback;
    public final Object epgLock;
    public final ActivityCallback epgCallback;
    public final ActivityRunnable epgRunnable;
    public final ActivityRunnable statusRunnable;
    public final LruCache logoCache;
    public int epgGroup;
    public int epgChannel;
    public final ChannelFilter channelFilter;
    public int hoverIndex;
    public int menuFocus;
    public final Object scriptLock;
    public String lastUrl;
    public String lastReferer;
    public String lastUserAgent;
    public final LinkedHashMap headerOverrides;
    public int videoTrack;
    public int audioTrack;
    public int subtitleTrack;
    public int programTrack;
    public String videoTrackName;
    public String audioTrackName;
    public String subtitleTrackName;
    public String programName;
    public int aspectMode;
    public int[] selectedTracks;
    public String epgUrl;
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
    public volatile String bufferMode;
    public volatile float playbackSpeed;
    public volatile String scriptsJson;
    public String rtspTransport;
    public String proxyUrl;
    public volatile String[] epgUrls;
    public volatile String downloadName;
    public volatile String downloadError;
    public volatile long castStartedAt;
    public volatile long lastCastPoll;
    public volatile long castSeekTarget;
    public volatile long castStopAt;
    public volatile String castDevice;
    public volatile long castUpdatedAt;
    public volatile long castDurationUpdatedAt;
    public volatile int castState;
    public volatile int castVolumeTarget;
    public final AtomicInteger requestCounter;
    public volatile int volumePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOpacity;
    public volatile String resolutionMode;
    public volatile float subtitleScale;
    public float zoomScale;
    public float targetAspect;
    public final SampleWindow frameHistory;
    public String selectedScriptId;
    public final LinkedHashSet disabledScripts;
    public final Paint textPaint;
    public int dragIndex;
    public int cursorColor;
    public final AnimationState animationState;
    public int touchGroup;
    public int touchChannel;
    public final SeekState seekState;
    public final ActivityRunnable cursorRunnable;
    public final FocusRunnable focusRunnable;
    public final ActivityRunnable hideCursorRunnable;
    public final ActivityRunnable wheelRunnable;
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
    public final ActivityRunnable watchdogRunnable;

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
        firstStart = true;
        startCallback = new ActivityCallback(this, 0);
        searchText = "";
        searchGroup = -1;
        searchChannel = -1;
        searchIndex = -1;
        pendingGroup = -1;
        pendingSince = -1L;
        pendingKey = "";
        playerLock = new Object();
        prepareCallback = new ActivityCallback(this, 1);
        errorCallback = new ActivityCallback(this, 2);
        epgLock = new Object();
        epgCallback = new ActivityCallback(this, 3);
        epgRunnable = new ActivityRunnable(this, 1);
        statusRunnable = new ActivityRunnable(this, 7);
        // Without a sizeOf override, LruCache counts entries, so this holds up to 64 logos before
        // the least recently used one is evicted.
        logoCache = new LruCache<>(64);
        epgGroup = -1;
        epgChannel = -1;
        channelFilter = new ChannelFilter();
        hoverIndex = -1;
        menuFocus = -1;
        scriptLock = new Object();
        lastUrl = "";
        lastReferer = "";
        lastUserAgent = "";
        headerOverrides = new LinkedHashMap<>();
        videoTrack = -1;
        audioTrack = -1;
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
        epgUrl = "";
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
        bufferMode = "standard";
        playbackSpeed = 1.0F;
        scriptsJson = "[]";
        rtspTransport = "tcp";
        proxyUrl = "";
        epgUrls = new String[0];
        downloadName = "";
        downloadError = "";
        castStartedAt = -1L;
        lastCastPoll = -1L;
        castSeekTarget = -1L;
        castStopAt = -1L;
        castDevice = "";
        castUpdatedAt = -1L;
        castDurationUpdatedAt = -1L;
        castState = -1;
        castVolumeTarget = -1;
        requestCounter = new AtomicInteger();
        volumePercent = 100;
        subtitlePosition = "bottom";
        subtitleOpacity = 50;
        resolutionMode = "standard";
        subtitleScale = 1.0F;
        zoomScale = 1.0F;
        targetAspect = -1.0F;
        frameHistory = new SampleWindow(7);
        selectedScriptId = "";
        disabledScripts = new LinkedHashSet<>();
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG.
        textPaint = new Paint(1);
        dragIndex = -1;
        cursorColor = -1;
        animationState = new AnimationState();
        touchGroup = -1;
        touchChannel = -1;
        seekState = new SeekState();
        cursorRunnable = new ActivityRunnable(this, 8);
        focusRunnable = new FocusRunnable(this);
        hideCursorRunnable = new ActivityRunnable(this, 9);
        wheelRunnable = new ActivityRunnable(this, 10);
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
        watchdogRunnable = new ActivityRunnable(this, 2);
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
