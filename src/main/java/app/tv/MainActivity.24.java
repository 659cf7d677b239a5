package app.tv;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.channel.OnKeyListener;
import app.channel.OnPlaybackListener;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import support.ActivityCallback;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import xiao.bu.tv.radio.RadioUi;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {

    /**
     * A shared overshoot with tension 0.55 is used by the slide animations.
     */
    public static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(0.55F);
    public View overlayView;
    public boolean slideSuppressed;
    public long lastInfoShownAt;
    public int speedSampleIndex;
    public volatile String decodeMode;
    public ProgressReporter progressReporter;
    public int speedSampleCount;
    public ByteCounter lastSampledPlayer;
    public DirectVideoView videoView;
    public WebSourceView webSourceView;
    public FlyMouseCursorView cursorView;
    public boolean slideRestoring;
    public volatile boolean preferSoftware;
    public volatile String castHostUrl;
    public TextView infoView;
    public volatile boolean autoDecodeFallback;
    public volatile AbstractMediaPlayer mediaPlayer;
    public TextView speedView;
    public TextView titleView;
    public long lastKeyTime;
    public long lastSwitchTime;
    public TextView streamSummaryView;
    public boolean playerPrepared;
    public boolean hasVideo;
    public volatile int currentSession;
    public boolean isLocked;
    public boolean castActive;
    public ChannelInfo2 currentChannel2;
    public boolean followEnabled;
    public volatile String currentUrl2;
    public int channelGroupIndex;
    public boolean followActive;
    public int channelIndex2;
    public boolean paused;
    public int sourceIndex;
    public boolean hasPlayedOnce;
    public volatile boolean showDebugInfo;
    public int recoveryCount;
    public AudioArtworkView audioArtworkView;
    public String lastError;
    public int bufferRetries;
    public int fallbackCount;
    public volatile boolean showLoadTiming;
    public long lastRecoveryTime;
    public volatile boolean showNetworkSpeed;
    public boolean backHintVisible;
    public volatile boolean stopRequested;
    public int lastChannel;
    public String lastPlaylist;
    public int channelCount;
    public volatile String castSessionId;
    public boolean fullscreen;
    public CastSession castSession;
    public View backNavigationPrompt;
    public int pendingNumber;
    public boolean audioOnly2;
    public long lastAttemptTime;
    public volatile ByteCounter activeSession;
    public long lastPositionTime;
    public boolean pausedByBackground;
    public SidePanel sidePanel;
    public boolean errorState;
    public long lastVideoFrameTime;
    public DecodeHintCache decodeHintWorker;
    public EpgLoader epgLoader;
    public long hintWatchStart;
    public SourceEndpoint sourceEndpoint;
    public ChannelInfo2 lastChannelInfo;
    public ProxyServer proxyServer;
    public PlaylistEntry currentEntry;
    public boolean dateVisible;
    public PlaylistEntry previousEntry;
    public boolean clockVisible;
    public volatile long currentBufferedMs;
    public long lastClockTime;
    public View rootView;
    public String emptyText = "";
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTask clockTask = new ActivityTask(this, 11);
    public final ActivityTask refreshTask = new ActivityTask(this, 17);
    public final SimpleDateFormat timeFormat;
    public float baseTextSize;
    public int layoutWidth;
    public int layoutHeight;
    public int layoutInset;
    public String pendingUrl;
    public final KeyInputHandler keyInputHandler;
    public final ActivityTask hideTask;
    public final ActivityTask retryTask;
    public int focusIndex;
    public int lastFocusIndex;
    public String downloadAction;
    public String downloadTitle;
    public String downloadMessage;
    public int epgGroupIndex;
    public int epgChannelIndex;
    public String epgUrl;
    public String errorTitle;
    public String cacheKey;
    public int sourceRetryCount;
    public int sourceRetryLimit;
    public long lastPosition;
    public long externalSpeed;
    // Ring buffers of downloaded byte counts and their sample times
    public final long[] byteSamples;
    public final long[] timeSamples;
    public long smoothedSpeed;
    public String cpuMetricSource;
    public final FocusTracker focusTracker;
    public CountDownLatch initLatch;
    public volatile String pendingSourceUrl;
    public volatile String pendingSourceTitle;
    public String lastManifestKey;
    public final PlaybackTimer loadTimer;
    public final ActivityTask slideEndTask;
    public final DelayedAction hideInfoAction;
    public String lastPlaylist2;
    // Session for which neighbouring sources were last preloaded, -1 when none
    public int preloadSession;
    public final DelayedAction hideSpeedAction;
    public final ActivityCallback activityCallback;

    public final void updatePlaybackInfo() {
        ProgressReporter reporter = progressReporter;
        if (reporter != null) {
            // Until the player is prepared, the reporter gets position 0 and a not-playing state.
            reporter.update(playerPrepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0L,
                    playerPrepared && mediaPlayer != null && mediaPlayer.isPlaying() && !paused);
        }
        if (followEnabled && followActive) {
            updateFollowPosition();
        }
        AudioArtworkView artwork = audioArtworkView;
        if (artwork != null && audioOnly2) {
            artwork.setPlaying(playerPrepared && mediaPlayer != null && mediaPlayer.isPlaying() && !paused);
        }
        // Stats, stall checks, hints and the overlays all run only when at least one info view
        // exists.
        if (streamSummaryView != null || infoView != null) {
            refreshClock();
            float fps;
            if (mediaPlayer != null && mediaPlayer instanceof IjkMediaPlayer) {
                fps = normalizeScale(PlayerUtils.fpsOf((IjkMediaPlayer) mediaPlayer));
            } else {
                fps = 0.0F;
            }
            if (playerPrepared && mediaPlayer != null) {
                long now = SystemClock.elapsedRealtime();
                // The negation also treats a NaN fps as "no frames". The stall checks run only
                // while the player claims to be playing, is not paused and is not audio-only. In
                // every other case the frame clock is refreshed below, so a pause is never counted
                // as a stall.
                if (!(fps > 0.1F) && mediaPlayer.isPlaying() && !paused && !audioOnly2) {
                    if (Build.VERSION.SDK_INT > 25 && hasVideo && isStreamingUrl(currentUrl2)) {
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
                    if (hasVideo && mediaPlayer instanceof IjkMediaPlayer) {
                        long frameTime = lastVideoFrameTime;
                        // Live video is recovered only after 10 s without frames, and only while
                        // its byte session is still open and at least 1 s is buffered. This means
                        // data is arriving but frames are not.
                        if (frameTime > 0L && now - frameTime >= 10000L && isLiveUrl(currentUrl2)
                                && this.activeSession != null && !this.activeSession.finished
                                && PlayerUtils.getBufferedSeconds((IjkMediaPlayer) mediaPlayer, 0.0F) >= 1.0F) {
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
                                    fallbackCount = 0;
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
                    if (!isStreamingUrl(currentUrl2) && hasPlayedOnce && !paused && lastPositionTime > 0L
                            && mediaPlayer.isPlaying() && now - lastPositionTime >= 10000L) {
                        recoverPlayback(currentSession, mediaPlayer,
                                "playback clock stopped for " + (now - lastPositionTime) + "ms", false);
                    }
                }
                if (mediaPlayer instanceof tv.danmaku.ijk.media.player.c_2 && !audioOnly2 && playerPrepared && !hasVideo
                        && hasPlayedOnce && !paused && mediaPlayer.isPlaying() && currentChannel2 != null) {
                    checkStreamHealth((tv.danmaku.ijk.media.player.c_2) mediaPlayer, currentChannel2, currentSession, false);
                }
            }
            refreshBufferState();
            PlaybackStats stats = buildStreamInfo(fps);
            int sdk = Build.VERSION.SDK_INT;
            String host = null;
            decodeHints: {
                if (sdk > 19 && playerPrepared && hasVideo && mediaPlayer != null && mediaPlayer.isPlaying() && !paused
                        && !audioOnly2 && !isPreviewing()) {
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
                        if (currentChannel2 != null && stats.videoHeight > 0) {
                            ColorInfo color = stats.colorInfo;
                            if (color.bitDepth > 0 && !"unknown".equals(color.scanType) && stats.fps > 0.0F) {
                                DecodeHintCache cache = this.decodeHintWorker;
                                String sourceKey = resolveSourceKey(currentChannel2, currentUrl2);
                                int width = stats.videoWidth;
                                int height = stats.videoHeight;
                                String codec = stats.codec;
                                ColorInfo colorInfo = stats.colorInfo;
                                float frameRate = stats.fps;
                                if (sourceKey != null) {
                                    if (!cache.closed) {
                                        DecodeHint hint = new DecodeHint(width, height, codec, colorInfo.bitDepth,
                                                colorInfo.scanType, frameRate, 1, System.currentTimeMillis());
                                        if (hint.isValid()) {
                                            String hintKey = ConfigKeys.cacheKey("decode_hint", sourceKey);
                                            DecodeHint saved = cache.get(hintKey);
                                            // A hint is posted only when none is stored, the
                                            // stored one has another kind, or the stored one
                                            // differs. A stable stream therefore does not post a
                                            // save on every refresh.
                                            if (saved == null || saved.kind != 1 || !hint.matches(saved)) {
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
                                this.decodeHintWorker.cancelPreload();
                            }
                            preloadSession = -1;
                        } else if (preloadSession != currentSession) {
                            preloadSession = currentSession;
                            // Collect up to five neighbouring sources in each direction for preloading
                            ArrayList<String> urls = new ArrayList<>();
                            HashSet<String> seen = new HashSet<>();
                            ChannelInfo2 channel = currentChannel2;
                            if (channel != null) {
                                seen.add(resolveSourceKey(channel, currentUrl2));
                            }
                            int[] groups = new int[2];
                            // There are two cursors: index 0 walks backwards (-1) and index 1
                            // forwards (+1). Each continues from where it last stopped, so step k
                            // reaches the k-th neighbour on each side. A null result leaves that
                            // cursor where it is.
                            groups[1] = groups[0] = channelGroupIndex;
                            int[] channels = new int[2];
                            channels[1] = channels[0] = channelIndex2;
                            for (int step = 0; step < 5; step++) {
                                for (int direction = 0; direction < 2; direction++) {
                                    int[] next = findAdjacentSource(groups[direction], channels[direction],
                                            direction == 0 ? -1 : 1);
                                    if (next != null) {
                                        groups[direction] = next[0];
                                        channels[direction] = next[1];
                                        // Only the first URL of each neighbouring channel is
                                        // considered.
                                        String url = ChannelGuide.groupList[next[0]].channels[next[1]].urlAt(0);
                                        // seen.add short-circuits repeats. Only http or https URLs
                                        // that are supported or cacheable are queued.
                                        if (url != null && seen.add(url) && ((url.startsWith("http://")
                                                || url.startsWith("https://"))
                                                && (SourceUtils.isSupported(url) || isCacheableUrl(url)))) {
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
                                if (cache.closed) {
                                    break decodeHints;
                                }
                                cache.cancelPreload();
                                generation = cache.generation.get();
                            }
                            // The LinkedHashSet drops duplicates and keeps the neighbour order.
                            // After that, a single remove call is enough to drop null and the
                            // empty string.
                            ArrayList<String> preloadUrls = new ArrayList<>(new LinkedHashSet<>(urls));
                            preloadUrls.remove(null);
                            preloadUrls.remove("");
                            cache.handler.post(new PreloadTask(cache, preloadUrls, generation, 0));
                        }
                    }
                } else {
                    hintWatchStart = 0L;
                    DecodeHintCache cache = this.decodeHintWorker;
                    if (cache != null && preloadSession >= 0) {
                        cache.cancelPreload();
                        preloadSession = -1;
                    }
                }
            }
            if (!shouldSkipInfoUpdate(stats)) {
                if (streamSummaryView != null && overlayView.getVisibility() == View.VISIBLE) {
                    TextView view = streamSummaryView;
                    String summary;
                    if (audioOnly2) {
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
                        if (stats.fps > 0.01F || stats.renderFps > 0.01F || stats.fpsEstimated) {
                            if (builder.length() > 0) {
                                builder.append(" \u00b7 ");
                            }
                            builder.append(formatFrameRate(stats));
                        }
                        String range = stats.colorInfo.range;
                        String hdrLabel = "HDR";
                        if ("HDR".equals(range)) {
                            if (builder.length() > 0) {
                                builder.append(" \u00b7 ");
                            }
                            builder.append(stats.colorInfo.dolbyVision ? "DV" : hdrLabel);
                        }
                        summary = builder.toString();
                    }
                    setTextOn(view, summary);
                }
                // While the overlay is visible, the title is refreshed at most once a minute after
                // it was last shown.
                if (overlayView.getVisibility() == View.VISIBLE && SystemClock.elapsedRealtime() - lastInfoShownAt >= 60000L) {
                    refreshTitle(titleView.getText().toString());
                }
                if (infoView != null && shouldShowDebugOverlay()) {
                    if (showDebugInfo) {
                        // CPU load is sampled only with debug info on. A negative load is printed
                        // as "--".
                        stats.cpuLoad = getCpuUsagePercent();
                    }
                    String resolution = stats.videoWidth > 0 && stats.videoHeight > 0
                            ? stats.videoWidth + "x" + stats.videoHeight : "--";
                    String frameRate = formatFrameRate(stats);
                    StringBuilder builder = new StringBuilder().append(resolution).append("\u2009").append(frameRate)
                            .append("\u2009");
                    String codec = stats.codec;
                    String codecLabel = "--";
                    if (codec != null && !"--".equals(codec)) {
                        codecLabel = stats.codec.replace("H.264", "H264").replace("H.265", "H265");
                        int decoderType = stats.decoderType;
                        if (decoderType == 2) {
                            codecLabel = codecLabel + "(\u786c\u89e3)";
                        } else if (decoderType == 1) {
                            codecLabel = codecLabel + "(\u8f6f\u89e3)";
                        }
                    }
                    StringBuilder withCpu = builder.append(codecLabel).append("\u2009").append(formatRate(stats.cacheBytes))
                            .append("\u2009").append(stats.bufferLevel).append("\u2009")
                            .append(formatRate(stats.downloadBytes)).append("\u2009")
                            .append("loadavg".equals(cpuMetricSource) ? "CPU\u8d1f\u8f7d" : "CPU");
                    float cpuLoad = stats.cpuLoad;
                    StringBuilder withIp = withCpu.append(cpuLoad >= 0.0F
                            ? String.format(Locale.US, "%.0f%%", Float.valueOf(cpuLoad)) : "--").append("\u2009IP");
                    ProxyServer proxy = proxyServer;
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
                        SourceEndpoint endpoint = sourceEndpoint;
                        if (endpoint != null) {
                            String address = endpoint.ip;
                            if (address != null) {
                                endpointIp = address;
                            }
                            if (endpointIp.length() > 0) {
                                ip = endpointIp;
                            } else {
                                String endpointUrl = sourceEndpoint.getUrl();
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
                    if (showDebugInfo && !audioOnly2 && !showColorDetails()) {
                        ColorInfo color = stats.colorInfo;
                        if (color.dolbyVision || "HDR".equals(color.range)) {
                            debugText = debugText + "\u2009" + getDisplayInfo().summary();
                        }
                    }
                    if (isStreamingUrl(currentUrl2)) {
                        StringBuilder latency = new StringBuilder().append(debugText).append("\u2009\u5ef6\u8fdf(ms):RTT")
                                .append(formatMillis(stats.rttMs)).append("\u2009\u7f16\u7801").append(formatMillis(stats.encodeMs))
                                .append("\u2009\u6392\u961f").append(formatMillis(stats.queueMs)).append("\u2009\u53d1\u9001")
                                .append(formatMillis(stats.sendMs)).append("\u2009\u63a5\u6536").append(formatMillis(stats.receiveMs))
                                .append("\u2009\u603b\u5ef6\u8fdf\u2248");
                        long rtt = stats.rttMs;
                        long total;
                        long encode;
                        long send;
                        long queue;
                        long receive;
                        // Half the round trip plus every one-way stage
                        if (rtt >= 0L && (encode = stats.encodeMs) >= 0L && (queue = stats.queueMs) >= 0L
                                && (send = stats.sendMs) >= 0L && (receive = stats.receiveMs) >= 0L) {
                            // Half the round trip is rounded up. For example, RTT 41, encode 5,
                            // queue 2, send 3 and receive 10 give 21 + 10 + 10 = 41 ms. If any
                            // stage is negative the total is -1.
                            total = (rtt + 1L) / 2L + (encode + queue + send) + receive;
                        } else {
                            total = -1L;
                        }
                        debugText = latency.append(formatMillis(total)).toString();
                        if (stats.note.length() > 0) {
                            debugText = debugText + "\u2009" + stats.note;
                        }
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) infoView.getLayoutParams();
                    // Before layout the root width can be 0. The width is kept at least 1 px, with
                    // 4 px of slack inside the margins.
                    int maxWidth = Math.max(1, this.rootView.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin - 4);
                    float textSize = infoView.getTextSize();
                    float baseSize = baseTextSize;
                    // The view is reset to the base size on every refresh, so each shrink factor
                    // is computed from the base size and never compounds.
                    if (textSize != baseSize) {
                        infoView.setTextSize(0, baseSize);
                    }
                    String timingText;
                    if (this.showLoadTiming) {
                        timingText = "\u8017\u65f6\uff1a" + loadTimer.summary(currentSession);
                    } else {
                        timingText = "";
                    }
                    // Shrink the text so the widest line fits the available width
                    if (UiSkinManager.currentUi == null) {
                        float widest = Math.max(showDebugInfo ? infoView.getPaint().measureText(debugText) : 0.0F,
                                infoView.getPaint().measureText(timingText));
                        float available = maxWidth;
                        if (widest > available) {
                            // Unit 0 is pixels. The scale fits the widest line. For example, a
                            // base of 20 px, 800 px of text and 600 px available give 15 px.
                            infoView.setTextSize(0, baseTextSize * available / widest);
                        }
                    }
                    // The URL is chosen in this order: the cast URL while casting, then a loaded
                    // web page, then the playlist entry, then the current channel's selected
                    // source. "--" is used when none applies.
                    String sourceUrl;
                    if (castSession != null && currentUrl2 != null) {
                        sourceUrl = currentUrl2;
                    } else {
                        WebSourceView web = webSourceView;
                        if (web != null && web.isLoaded()) {
                            sourceUrl = webSourceView.getCurrentUrl();
                        } else if (isPlaylistMode() && currentEntry != null) {
                            if (currentUrl2 != null) {
                                sourceUrl = currentUrl2;
                            } else {
                                sourceUrl = currentEntry.url;
                            }
                        } else {
                            int groupIndex = channelGroupIndex;
                            if (groupIndex >= 0 && groupIndex < ChannelGuide.groupList.length) {
                                ChannelInfo2[] channels = getCurrentGroup().channels;
                                if (channels != null && channels.length != 0) {
                                    String source = getCurrentChannel().urlAt(sourceIndex);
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
                        text.append(TextUtils.ellipsize(singleLineUrl, infoView.getPaint(), maxWidth, TextUtils.TruncateAt.MIDDLE));
                        text.append("\n");
                        text.append(debugText);
                    }
                    if (showColorDetails()) {
                        ColorInfo color = stats.colorInfo;
                        boolean hdr = color.dolbyVision || "HDR".equals(color.range);
                        StringBuilder details = new StringBuilder();
                        ColorInfo info = stats.colorInfo;
                        boolean dolbyVision = info.dolbyVision;
                        StringBuilder format = new StringBuilder(dolbyVision ? "Dolby Vision" : info.formatName());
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
                            String transfer = info.transfer;
                            if ("\u672a\u77e5".equals(transfer)) {
                                transfer = info.transferHint;
                            }
                            if (!"\u672a\u77e5".equals(transfer)) {
                                format.append(" \u00b7 ");
                                format.append(transfer);
                            }
                            String primaries = info.primaries;
                            if (!"\u672a\u77e5".equals(primaries)) {
                                format.append("/");
                                format.append(primaries);
                            }
                        }
                        // The " · " separators built above are collapsed to single spaces in this
                        // line.
                        StringBuilder withOutput = details.append(format.toString().replace(" \u00b7 ", " "))
                                .append(hdr
                                ? " " + getColorOutput().replace("Dolby Vision \u786c\u89e3\u76f4\u51fa", "DV\u76f4\u51fa") + " "
                                + getDisplayInfo().summary() : "");
                        String deinterlace;
                        if ("interlaced".equals(stats.colorInfo.scanType)) {
                            StringBuilder deinterlaceBuilder = new StringBuilder(" ");
                            String mode = stats.deinterlaceMode;
                            Method decodeMethod = PlayerUtils.decodeMethod;
                            deinterlace = deinterlaceBuilder.append("bwdif_field".equals(mode) ? "BWDIF\u9010\u573a"
                                    : "system_unverified".equals(mode)
                                    ? "\u7cfb\u7edf\u5904\u7406\uff08\u5f85\u9a8c\u8bc1\uff09"
                                    : "not_needed".equals(mode) ? "\u65e0\u9700" : "\u672a\u77e5").toString();
                        } else {
                            deinterlace = "";
                        }
                        String colorText = withOutput.append(deinterlace)
                                .append(!"\u672a\u77e5".equals(stats.audioFormat) ? " ".concat(stats.audioFormat) : "")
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
                    if (!TextUtils.equals(infoView.getText(), infoText)) {
                        infoView.setText(infoText);
                    }
                }
                if (speedView != null && showNetworkSpeed) {
                    ByteCounter session = this.activeSession;
                    long speed;
                    // Without a session the ring is cleared. Only URLs that use an external speed
                    // show a number; all others show "--".
                    if (session == null) {
                        resetPlaybackState();
                        if (usesExternalSpeed(currentUrl2)) {
                            speed = externalSpeed;
                        } else {
                            speed = -1L;
                        }
                    } else {
                        // A different byte session restarts the ring, so rates are never computed
                        // across two sessions' counters.
                        if (lastSampledPlayer != session) {
                            resetPlaybackState();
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
                                resetPlaybackState();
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
                    if (!TextUtils.equals(speedView.getText(), speedText)) {
                        speedView.setText(speedText);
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
            if (webSourceView.isLoaded()) {
                webSourceView.setTranslationX(0.0F);
                webSourceView.setTranslationY(0.0F);
                return;
            }
            webSourceView.setTranslationX(x);
            webSourceView.setTranslationY(y);
        }
    }

    public final void updateCpuMetricSource(String source, String detail) {
        // The source is logged only when it changes. source must not be null.
        if (!source.equals(cpuMetricSource)) {
            cpuMetricSource = source;
            Log.i("MainActivity", "System CPU metric source=".concat(source));
        }
    }

    public final void restoreSlidePosition() {
        if (!slideRestoring && !slideSuppressed) {
            slideRestoring = true;
            boolean artworkVisible = isArtworkVisible();
            OvershootInterpolator interpolator = OVERSHOOT;
            if (artworkVisible) {
                RadioUi radioUi = audioArtworkView.radioUi;
                if (radioUi != null) {
                    radioUi.restoreSlide(230L, interpolator);
                }
            }
            slideView(videoView, 0.0F, 0.0F, 230L, interpolator);
            slideView(webSourceView, 0.0F, 0.0F, 230L, interpolator);
            View view = overlayView;
            ActivityTask task = slideEndTask;
            view.removeCallbacks(task);
            // Any earlier pending end task is removed, so only one runs, 10 ms after the 230 ms
            // slide. Repeated calls are ignored while slideRestoring or slideSuppressed is set.
            overlayView.postDelayed(task, 240L);
        }
    }
}
