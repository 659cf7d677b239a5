package app.tv;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Activity that owns one IjkMediaPlayer at a time. Each open is tagged with currentSession, so
 * callbacks from a player that has been replaced can be told apart from the current one.
 */
public final class MainActivity extends Activity implements PlayerCallbacks, ControlEvents.OnPlaybackListener, ControlEvents.OnKeyListener {
    public boolean menuVisible;
    public volatile String decoderMode;
    public volatile String hdrMode;
    public DirectVideoView videoView;
    public long lastKeyTime;
    public volatile String hardwareDecoder;
    public int maxSoftwarePixels;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String rtspTransport;
    public boolean releasePending;
    public volatile String liveDelayMode;
    public long lastSwitchTime;
    public boolean muted;
    public long lastBackPressTime;
    public boolean audioSuspended;
    public Channel rtspVideoChannel;
    public boolean channelListVisible;
    public volatile int currentSession;
    public boolean castActive;
    public WifiManager.MulticastLock multicastLock;
    public boolean autoSoftwareDecode;
    public Channel currentChannel2;
    public volatile String currentUrl2;
    public long lastErrorTime;
    public int currentSourceIndex;
    public long startTime;
    public int errorCount;
    public String statusText;
    public int firedSession;
    public boolean infoVisible;
    public boolean fastStartMode;
    public float knownDecoderScore;
    public String requestHeaders;
    public volatile String lastErrorMessage;
    public ReplaySession replaySession;
    public String pendingProxyUrl;
    public volatile ByteCounter activeStatsPlayer;
    public boolean channelFastStart;
    public ChannelInfoStore channelInfoStore;
    public boolean lowEndDevice;
    public boolean resumed;
    public boolean started;
    public EpgRepository epgRepository;
    public ChannelListAdapter channelListAdapter;
    public boolean castReceiverEnabled;
    public SettingsPanel settingsPanel;
    public CastReceiver castReceiver;
    public boolean autoPlay;
    public boolean restoreOnStart;
    public volatile boolean shuttingDown;
    public final ActivityTaskRunner configChangeRunner = new ActivityTaskRunner(this, 17);
    public int focusIndex;
    public final ActivityTaskRunner taskRunner;
    public final ImageLoader imageLoader;
    public String selectedGroup;
    public String selectedChannelName;
    public int groupIndex;
    public int bufferRetries;
    public int bufferPercent;
    public long lastInfoTime;
    public long lastBufferTime;
    public long lastPositionTime;
    public final ViewState viewState;
    public final Object lock;
    public final LinkedHashMap sourceCache;
    public CountDownLatch initLatch;
    public volatile String castDeviceName;
    public String castRtspTransport;
    public volatile String castHost;
    public String playlistUrl;
    public int decoderHintIndex;
    public String lastHintKey;
    public long pendingSeekMs;
    public final NetworkLeases.CastNetworkLease castNetworkLease;

    public final void openPlayer(Channel channel, String url, boolean preferAccurateSeek, boolean resolvedMedia,
            int[] initialTracks, long startMs) throws IOException {
        // The check comes before stopPlayback, so whatever is playing keeps running while the open
        // is deferred.
        if (!videoView.isSurfaceReady()) {
            setPendingChannel(channel, url, preferAccurateSeek);
            showStatus("\u7b49\u5f85\u89c6\u9891\u8f93\u51fa\u754c\u9762");
            Log.i("MainActivity", "Deferring player until Surface is ready channel=" + channel.name);
            return;
        }
        resetPendingSelection();
        // stopPlayback(true) can leave releasePending set. In that case the channel is parked and
        // opening waits until the system decoder is freed.
        stopPlayback(true);
        if (releasePending) {
            setPendingChannel(channel, url, preferAccurateSeek);
            showStatus("\u7b49\u5f85\u7cfb\u7edf\u89e3\u7801\u5668\u91ca\u653e");
            return;
        }
        if (this.activeStatsPlayer != null) {
            this.activeStatsPlayer.reset();
        }
        errorCount = 0;
        firedSession = 0;
        bufferRetries = 1;
        this.bufferPercent = 1;
        updatePlaybackStats();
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
        player.setOnNativeInvokeListener(new NativeInvokeListener(this, player, nativeInvoked));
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
        boolean castReceiverActive = castReceiverEnabled && castReceiver != null;
        String title = displayName(channel.name);
        // An empty logo URL makes the length check below skip the image load while the cast
        // receiver is active.
        String logoUrl = castReceiverActive ? "" : channel.logoUrl;
        boolean rtspVideo = channel == rtspVideoChannel && isRtspUrl(url);
        boolean audioOnly = !rtspVideo && !castReceiverActive
                && (isAudioOnlySource(channel, currentSourceIndex) || isAudioUrl(url));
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
            imageLoader.load(this, null, null, logoUrl, new LogoLoadCallback(this, player, session, logoBitmap, 1));
        }
        int sdk = Build.VERSION.SDK_INT;
        // A stored score for this decoder and 1080i format means software decoding is opened right away
        boolean knownInterlacedHint = false;
        if (sdk > 19 && channelInfoStore != null && "auto".equals(decoderMode)) {
            ChannelVideoInfo info = channelInfoStore.find(channelInfoKey(channel, url));
            if (info != null && info.height == 1080 && "interlaced".equals(info.scanType)) {
                float frameRate = info.frameRate;
                // The inclusive 24..26 range accepts 25 fps, which matches the "1080i50" tag
                // hashed into the key.
                if (frameRate >= 24.0F && frameRate <= 26.0F && info.formatCode > 0) {
                    VideoFormatKey defaultKey = VideoFormatKey.NONE;
                    String codec = info.codec;
                    VideoFormatKey formatKey = new VideoFormatKey(
                            info.formatCode | 0x1000000L | ("interlaced".equals(info.scanType) ? 2L : 1L) << 27);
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
                            float score = getSharedPreferences("tv_player", 0).getFloat(hintKey, 0.0F);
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
        // When decoderMode is not "software" and SDK is 19 or lower, the result is always
        // hardware. Above 19, software is used when preferAccurateSeek is set, when the hint
        // matched, or when the mode is "auto" with autoSoftwareDecode on.
        if (!"software".equals(decoderMode)
                && (sdk <= 19 || !preferAccurateSeek && !knownInterlacedHint && !"software".equals(decoderMode)
                        && (sdk <= 19 || !"auto".equals(decoderMode) || !autoSoftwareDecode))) {
            softwareDecode = false;
        } else {
            softwareDecode = true;
        }
        if (lowEndDevice) {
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
        castActive = softwareDecode;
        currentChannel2 = channel;
        currentUrl2 = url;
        if (this.activeStatsPlayer != null) {
            // The variant is read from the preference keyed by the hashed URL. Only values
            // starting with "hls:" are used, with the prefix stripped; anything else leaves it
            // empty.
            String saved = getSharedPreferences("tv_player", 0).getString(KeyHasher.hash("video", url), "");
            this.activeStatsPlayer.hlsVariant = saved.startsWith("hls:") ? saved.substring(4) : "";
        }
        boolean castStream = isCastStream(url);
        // Old SDKs, low-end devices and cast streams up to SDK 25 turn off codec auto-rotation and
        // in-stream resolution-change handling.
        boolean legacyCodecHandling = sdk <= 19 || lowEndDevice || castStream && sdk <= 25;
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
        updateAudioState();
        float volume;
        if (!muted && !audioSuspended) {
            volume = 1.0F;
        } else {
            volume = 0.0F;
        }
        player.setVolume(volume, volume);
        // Frame dropping is off (0) for cast and multicast streams. Otherwise it is 1 for hardware
        // decoding above SDK 19 and 5 in all other cases.
        player.setOption(4, "framedrop", !castStream && !isMulticastUrl(url) ? !softwareDecode && sdk > 19 ? 1L : 5L : 0L);
        if (castStream) {
            NetworkLeases.CastNetworkLease lease = this.castNetworkLease;
            if (lease.wifiLock == null) {
                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
                    if (wifiManager != null) {
                        // 4: low-latency mode (API 29+), 3: high-performance mode
                        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(sdk >= 29 ? 4 : 3,
                                "nTv:interactive-cast");
                        lease.wifiLock = wifiLock;
                        // Without reference counting, a single release frees the lock however many
                        // times it was acquired. The lease keeps one lock, so later cast opens
                        // reuse it.
                        wifiLock.setReferenceCounted(false);
                        ((WifiManager.WifiLock) lease.wifiLock).acquire();
                    }
                } catch (RuntimeException e) {
                    // The field is cleared so the next cast open tries again.
                    lease.wifiLock = null;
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
        Channel current;
        boolean largeSourceBuffer = getPlayerState() == 3 && (current = getCurrentChannel()) != null
                && SourceRules.needsLargeBuffer(current.sourceAt(currentSourceIndex));
        boolean lowLatency = isLowLatencyMode();
        boolean fastStart = fastStartMode || channelFastStart && channel.lowLatencyProfile != null;
        boolean quickAnalyze = lowLatency || fastStart;
        boolean proxyCached = this.activeStatsPlayer != null && this.activeStatsPlayer.cachedPlayback;
        boolean plainHttpResolved = resolvedMedia && url.startsWith("http://") && isVodUrl(url) && !proxyCached;
        boolean vodStream = !lowLatency && isVodUrl(url) && !proxyCached;
        boolean shortAnalyze = !plainHttpResolved && this.activeStatsPlayer != null
                && (lowLatency || fastStart || vodStream && this.activeStatsPlayer.supportsFastStart()
                        && ("low".equals(liveDelayMode) || "auto".equals(liveDelayMode)));
        // Packet buffering is off for cast streams and whenever the short analyze path applies.
        player.setOption(4, "packet-buffering", !castStream && !shortAnalyze ? 1L : 0L);
        int vodBufferMode;
        if (!lowLatency && !fastStart && isVodUrl(url) && !castStream && !largeSourceBuffer) {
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
            } else if (lowEndDevice) {
                bufferMb = !lowLatency && !vodStream ? 8 : 15;
            } else if ("stable".equals(liveDelayMode) && (lowLatency || vodStream)) {
                bufferMb = 64;
            } else {
                bufferMb = 48;
            }
            player.setOption(4, "max-buffer-size",
                    (!(PlayerStats.readFloat(player, -1.0F) >= 0.0F) ? Math.min(bufferMb, 15) : bufferMb) * 1048576);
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
                        firstHighWaterMs = Math.min(500, firstBufferMs());
                    } else if (!lowLatency) {
                        if (!httpStream) {
                            firstHighWaterMs = 5000L;
                        }
                    } else {
                        firstHighWaterMs = firstBufferMs();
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
        } else if (isMulticastUrl(url)) {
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
        if (replaySession == null && !lowLatency && !fastStart) {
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
            LiveStartState state = this.activeStatsPlayer.liveStart;
            // The six fields are reset together under the state's own monitor.
            synchronized (state) {
                state.entries.clear();
                state.lastSequence = -1L;
                state.pending = null;
                state.startIndex = liveStartIndex;
                state.anchored = false;
                state.resumeMs = -1L;
            }
            // A pending resume position replaces the index and forces it to 0.
            if (pendingSeekMs >= 0L) {
                this.activeStatsPlayer.liveStart.resumeFrom(pendingSeekMs);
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
        player.setOnTimedTextListener(new TimedTextListener(this));
        player.setOnPreparedListener(new PreparedListener(this, session, rtspVideo, audioOnly, player, channel,
                castReceiverActive, knownInterlacedHint, url, title, logoBitmap, logoUrl, softwareDecode, stateThree));
        player.setOnInfoListener(new InfoListener(this, session, channel, softwareDecode, player, vodBufferMode,
                lowLatency, stateThree));
        player.setOnCompletionListener(new CompletionListener(this, session, nativeInvoked, channel, castStream));
        ErrorListener errorListener = new ErrorListener(this, session, nativeInvoked, channel, url, plainHttpResolved,
                stateThree);
        String dataSource = url;
        player.setOnErrorListener(errorListener);
        if (isMulticastUrl(url) && multicastLock == null) {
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
        boolean openDirect = isDirectUrl(url) || resolvedMedia && url.startsWith("http://")
                && (this.activeStatsPlayer == null || channel.directPlay || plainHttpResolved);
        if (resolvedMedia || vodStream && this.activeStatsPlayer != null && this.activeStatsPlayer.handles(url)) {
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
            ByteCounter proxy = this.activeStatsPlayer;
            dataSource = resolvedMedia ? proxy.resolveUrl(url) : proxy.proxyUrl(url);
        }
        player.setDataSource(dataSource);
        logPlayerEvent(session, "player-open-requested");
        showChannelStatus(channel.name, "\u76f4\u64ad\u64ad\u653e\u4e2d");
        CountDownLatch latch = initLatch;
        // The deadline uses elapsedRealtime, so wall-clock changes cannot shorten or stretch the
        // 2000 ms open window.
        long deadline = SystemClock.elapsedRealtime() + 2000L;
        new OpenWatchdog(this, player, session, latch, deadline, 2).run();
    }
}
