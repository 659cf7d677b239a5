package app.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import e.MediaFormatWrapper;

import channel.OnKeyListener;
import channel.OnPlaybackListener;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import xiao.bu.tv.jar.ChannelPlugin;
import xiao.bu.tv.radio.RadioUi;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {

    /**
     * Both executors are static and single-threaded, so releases from every instance of this
     * activity run one at a time, each queue in submit order.
     */
    public static final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService detachExecutor = Executors.newSingleThreadExecutor();
    public View overlayView;
    public ChannelPluginHost channelPage;
    public volatile String surfaceMode;
    public PlayerTask detachTask;
    public PlayerTask attachTask;
    public DirectVideoView videoView;
    public WebSourceView webSourceView;
    public TextView detailText;
    public FlyMouseCursorView cursorView;
    public Thread playbackThread;
    public volatile LinkedHashSet activeTrackKeys;
    public volatile String hdrMode;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String rtspTransport;
    public boolean releasePending;
    public TextView bitrateView;
    public int retryCount;
    public long startupTimer;
    public volatile String liveDelayMode;
    public MediaSessionHolder sessionHolder;
    public long firstExitTime;
    public TextView infoView;
    public int bufferedPercent;
    public CrashRecoveryConnection crashRecoveryConnection;
    public boolean hasVideo;
    public boolean crashRecoveryBound;
    public boolean castActive;
    public volatile int currentSession;
    public boolean backExitsApp;
    public TextView secondaryInfoView;
    public boolean audioOnly;
    public WifiManager.MulticastLock multicastLock;
    public boolean isLocked;
    public volatile String webViewBrowserVersion;
    public MediaSource currentChannel2;
    public int resetCount;
    public boolean channelMatched;
    public volatile String currentUrl2;
    public boolean fullscreen;
    public boolean errorState;
    public boolean pendingRelease;
    public int sourceIndex;
    public boolean muted;
    public int currentGroupIndex;
    public boolean groupListMode;
    public boolean hasPlayedOnce;
    public FrameLayout overlayContainer;
    public int errorCount;
    public int currentChannelIndex;
    public AudioArtworkView audioArtworkView;
    public int bufferPercent;
    public volatile boolean showColorDebugInfo;
    public volatile boolean showNetworkSpeed;
    public long lastResumeTime;
    public TvLifecycleController tvLifecycleController;
    public volatile boolean showDate;
    public UpdateManager updateManager;
    public int codecType;
    public String currentLabel;
    public volatile String currentUrl;
    public boolean autoUpdateChannelList;
    public ManagementServer managementServerHolder;
    public TrackGroups pluginSettings;
    public View backNavigationPrompt;
    public boolean inputLocked;
    public boolean audioOnly2;
    public volatile ByteCounter activeSession;
    public long lastAttemptTime;
    public OverlayTimeoutTask hideOverlayTask;
    public long lastVideoFrameTime;
    public volatile int selectedChannelIndex;
    public DecodeHintCache decodeHintWorker;
    public IjkMediaPlayer ijkPlayer;
    public ChannelManager channelController;
    public long healthCheckStart;
    public ByteCounter pendingSession;
    public boolean pausedByBackground;
    public boolean resumeAfterSeek;
    public CacheStore cacheStore;
    public volatile boolean epgEnabled;
    public int revision;
    public WifiDirectController epgInfo;
    public String cacheKey;
    public boolean webSourceActive;
    public PreferenceHelper pluginHost;
    public ScreenState activeSniff;
    public IjkMediaPlayer bandwidthPlayer;
    public volatile long dpCache;
    public IjkMediaPlayer backupPlayer;
    public VideoStats cachedStreamInfo2;
    public volatile long lastBandwidth;
    public volatile long encodeDelayTime;
    public volatile long lastInteractionTime;
    public View rootView;
    public volatile long lastProgressTime;
    public final GestureRouter displayState = new GestureRouter();
    public final ActionRunnable actionRunnable = new ActionRunnable(this, 17);
    public final CursorUpdateTask decoderState;
    public int hdrStatus;
    public int bufferedCount;
    public int lastErrorCode;
    public final Object sessionLock;
    public final DisplayMode displayMode;
    public final ActionRunnable configChangeRunner;
    public int channelStepDirection;
    public final CpuStatsPoller channelStore;
    public final Object downloadLock;
    public String lastUrl;
    public String lastManifestKey;
    public int channelIndex;
    public int lastAudioIndex;
    public String artworkKey;
    public String currentSourceKeyAlt;
    public String audioCoverSource;
    public String currentGroupName;
    public String errorTitle;
    public final LinkedHashMap epgCache;
    public int lastChannel;
    public int bufferRetries;
    public long lastPositionSample;
    public long videoBitrateEstimate;
    public long audioBitrateEstimate;
    public final BandwidthEstimator playbackStats;
    public long lastBytesSample;
    public final long[] bufferSamples;
    public final long[] timeSamples;
    public String pendingSubtitleKey;
    public String defaultStatusText;
    public int pendingChannelIndex;
    public int currentChannelIndex2;
    public CountDownLatch initLatch;
    public volatile String castHostUrl;
    public volatile String castSessionId;
    public volatile long networkDelayMs;
    public volatile long encodeDelayMs;
    public volatile long castVideoBitrate;
    public volatile long castAudioBitrate;
    public volatile String encodeDetail;
    public volatile long videoQueueDelayMs;
    public volatile long videoSendDelayMs;
    public volatile int catalogGeneration;
    public final AtomicInteger startupCounter;
    public String pendingUrl;
    public final PlaybackTimer switchState;
    public final ActionRunnable refreshTask;
    public final ControlOverlay clockController;
    public int lastHintState;
    public final MediaFormatWrapper networkLease;
    public final SeekState seekState;
    public final ProgressState progressState2;

    public final void resetSession() {
        resetMouseCursor(true);
        webSourceActive = false;
        clearSourceState();
        activeSniff = null;
        currentSourceKeyAlt = "";
        artworkKey = "";
        currentGroupName = "";
        errorTitle = "";
        clearPlaylist();
        if (webSourceView != null) webSourceView.reset();
        if (cursorView != null) cursorView.hide();
        resetState();
        // The video view is made visible last, after every source and overlay reset.
        if (videoView != null) videoView.setVisibility(View.VISIBLE);
    }

    public final ScreenState findChannel(String key) {
        // epgCache is guarded by its own monitor. Every access must lock it.
        synchronized (this.epgCache) {
            return (ScreenState) this.epgCache.get(key);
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
                && activeSession != null
                && ActivityUtils.isDolbyVision(activeSession.sourceUrl)
                && !activeSession.tvMode;
    }

    public final VideoStats buildStreamInfo(float fps) {
        VideoStats result = new VideoStats();
        result.videoWidth = errorCount;
        result.videoHeight = bufferPercent;
        result.frameRate = normalizeScale(fps);
        if (mediaPlayer instanceof tv.danmaku.ijk.media.player.c_2) {
            result.errorCode = 2;
            result.hasAudio = true;
            result.statusText = isDolbyVisionHardware()
                    ? "Dolby Vision \u7cfb\u7edf\u786c\u89e3"
                    : "\u7cfb\u7edf\u89e3\u7801\u5668\uff08\u540d\u79f0\u672a\u77e5\uff09";
        }
        if (activeSession != null && !isStreamingOrDirect()) {
            activeSession.probeDone = false;
        }
        // The system-player branch is skipped in audio-only mode, so no scan type or cache figures
        // are set then.
        boolean systemPlayer = mediaPlayer instanceof tv.danmaku.ijk.media.player.c_2;
        if (systemPlayer && !audioOnly2 && activeSession != null) {
            if (isStreamingOrDirect()) {
                activeSession.refresh();
            }
            result.state = activeSession.streamInfo.info;
            String deinterlaceStatus = "unknown";
            if ("interlaced".equals(result.state.scanType)) {
                deinterlaceStatus = "system_unverified";
            } else if ("progressive".equals(result.state.scanType)) {
                deinterlaceStatus = "not_needed";
            }
            result.sourceType = deinterlaceStatus;
            // On API 15 and below, a missing player size falls back to the session's size.
            if (Build.VERSION.SDK_INT <= 15 && (result.videoWidth <= 0 || result.videoHeight <= 0)) {
                result.videoWidth = activeSession.width;
                result.videoHeight = activeSession.height;
            }
            result.speedFactor = normalizeScale(activeSession.speed);
            result.hasAudio = true;
            result.resolution = activeSession.resolution;
            long videoCacheBytes = activeSession.cachedBytes(true);
            long audioCacheBytes = activeSession.cachedBytes(false);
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
            if (!audioOnly2) {
                try {
                    result.errorCode = ijkMediaPlayer.getVideoDecoder();
                    result.statusText = PlayerUtils.getCodec(ijkMediaPlayer);
                    result.state = PlayerUtils.getColorInfo(ijkMediaPlayer);
                    // Player colour info is merged with the session's probe only when it is
                    // incomplete, so known player values are kept.
                    if (activeSession != null && (!result.state.isKnown() || "unknown".equals(result.state.scanType))) {
                        if (isStreamingOrDirect()) {
                            activeSession.refresh();
                        }
                        result.state = result.state.merge(activeSession.streamInfo.info);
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
                if (backupPlayer != player) {
                    backupPlayer = player;
                    cachedStreamInfo2 = null;
                }
                VideoStats cachedInfo = cachedStreamInfo2;
                if (cachedInfo != null) {
                    mergeVideoStats(result, cachedInfo);
                } else {
                    try {
                        tv.danmaku.ijk.media.player.g metaData =
                                tv.danmaku.ijk.media.player.g.c(player.getMediaMeta());
                        if (metaData != null) {
                            VideoStats streamInfo = new VideoStats();
                            tv.danmaku.ijk.media.player.f_2 videoInfo = metaData.f;
                            // Width and height are copied only when both are positive, so a
                            // half-known size never replaces the values from errorCount and
                            // bufferPercent.
                            if (videoInfo != null && videoInfo.g > 0 && videoInfo.h > 0) {
                                streamInfo.videoWidth = videoInfo.g;
                                streamInfo.videoHeight = videoInfo.h;
                            }
                            if (videoInfo != null) {
                                streamInfo.codec = describeCodec(videoInfo.d);
                                streamInfo.cacheBytes = videoInfo.f;
                            }
                            tv.danmaku.ijk.media.player.f_2 audioInfo = metaData.g;
                            if (audioInfo != null) {
                                streamInfo.resolution = describeCodec(audioInfo.d);
                                streamInfo.downloadBytes = audioInfo.f;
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
            result.speedFactor = normalizeScale(PlayerUtils.getSpeedFactor(ijkMediaPlayer, 0f));
            IjkMediaPlayer player2 = mediaPlayer instanceof IjkMediaPlayer
                    ? (IjkMediaPlayer) mediaPlayer
                    : null;
            if (player2 != null) {
                try {
                    // The estimator and byte sample belong to one player instance. A new player
                    // resets them so samples from the old stream never mix into the new rate.
                    if (bandwidthPlayer != player2) {
                        playbackStats.reset();
                        bandwidthPlayer = player2;
                        lastBytesSample = -1L;
                    }
                    String urlLower = currentUrl2 == null ? "" : currentUrl2.toLowerCase(Locale.US);
                    boolean sourceStreaming = isStreamingUrl(currentUrl2)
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
                        lastBytesSample = downloadBps / 8L;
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
                    if (!sourceStreaming && activeSession != null) {
                        long activeVideoCacheBytes = activeSession.cachedBytes(true);
                        long activeAudioCacheBytes = activeSession.cachedBytes(false);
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
            if (isCastUrl(currentUrl2)) {
                // Cast bitrates are used only while a host is set and the last update is under
                // 3000 ms old. Otherwise the player-derived values stay. A value of 0 still counts
                // as a valid cast rate.
                if (castHostUrl.length() > 0
                        && SystemClock.elapsedRealtime() - dpCache < 3000L) {
                    if (castVideoBitrate >= 0L) {
                        result.cacheBytes = castVideoBitrate;
                    }
                    if (castAudioBitrate >= 0L) {
                        result.downloadBytes = castAudioBitrate;
                    }
                }
                long elapsedTime = SystemClock.elapsedRealtime();
                result.startTimeMs =
                        clampAge(elapsedTime, lastBandwidth, networkDelayMs);
                result.lastUpdateMs =
                        clampAge(elapsedTime, encodeDelayTime, encodeDelayMs);
                result.note = encodeDetail;
                result.bufferedMs =
                        clampAge(elapsedTime, lastInteractionTime, videoQueueDelayMs);
                result.elapsedMs =
                        clampAge(elapsedTime, lastProgressTime, videoSendDelayMs);
                result.endTimeMs = PlayerUtils.getLongOption(ijkMediaPlayer, 22002, -1L);
            }
        }
        return result;
    }

    public final void stopPlayback2() {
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
            if (mediaPlayer instanceof IjkMediaPlayer && this.hasVideo) {
                final IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
                deselectTrackType(ijkPlayer, 4);
                deselectTrackType(ijkPlayer, 3);
            }
        } else if (mediaPlayer instanceof IjkMediaPlayer && this.hasVideo) {
            final IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
            final int track = ijkPlayer.getSelectedTrack(3);
            // A live stream has no duration, so its position is recorded as -1.
            final long position = mediaPlayer.getDuration() > 0L ? mediaPlayer.getCurrentPosition() : -1L;
            final boolean playing = mediaPlayer.isPlaying();
            applySubtitleTrack(ijkPlayer, this.currentChannel2);
            final int track2 = ijkPlayer.getSelectedTrack(3);
            // Position and play state are restored only when a different, valid track is now
            // selected.
            if (track2 >= 0 && track2 != track) {
                applyPlaybackState(ijkPlayer, position, playing);
                scheduleTrackCheck(ijkPlayer, playing);
            }
        }
    }

    public final LinearLayout createButtonRow(Button primaryButton, Button secondaryButton) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL, and -2 below is WRAP_CONTENT.
        linearLayout.setGravity(21);
        linearLayout.setPadding(0, dpToPx(18), 0, 0);
        linearLayout.addView(primaryButton);
        if (secondaryButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = dpToPx(14);
            linearLayout.addView(secondaryButton, params);
        }
        return linearLayout;
    }

    /**
     * Auto refresh runs only with colour debug info shown and audio-only mode off.
     */
    public final boolean isAutoRefreshAllowed() {
        return showColorDebugInfo && !this.audioOnly2;
    }

    public final void showOverlay(LinearLayout container) {
        if (this.overlayContainer == null || !(this.rootView instanceof ViewGroup)) {
            return;
        }
        // Overlay width is the screen width minus 48 dp, capped at 680 dp but never below 300 dp.
        // With dpToPx(1) giving 2, a 1920 px screen gets 1360 px and a 720 px screen gets 624 px.
        final int metricsWidth = this.getResources().getDisplayMetrics().widthPixels;
        final int overlayWidth = dpToPx(300);
        final int maxOverlayWidth = dpToPx(680);
        final int possibleWidth = metricsWidth - dpToPx(48);
        final int expectedWidth = Math.min(maxOverlayWidth, possibleWidth);
        final int computedOverlayWidth = Math.max(overlayWidth, expectedWidth);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(computedOverlayWidth, -2, Gravity.CENTER);
        this.overlayContainer.addView(container, params);
        final ViewGroup root = (ViewGroup) this.rootView;
        // addView throws if overlayContainer already has a parent, so the overlay must be removed
        // before this is called again.
        root.addView(this.overlayContainer, new ViewGroup.LayoutParams(-1, -1));
        this.overlayContainer.bringToFront();
        // The cursor is raised after the overlay so it stays drawn above it.
        this.bringCursorToFront();
    }

    public final void startCatalogLoad(final boolean forceReload) {
        // Each load gets a new id, and the current catalogGeneration is read before the thread
        // starts.
        final int startupId = this.startupCounter.incrementAndGet();
        final int expectedGeneration = this.catalogGeneration;
        final Thread startupThread = new Thread(new CatalogStartupTask(this, forceReload, startupId, expectedGeneration), "channel-catalog-startup");
        startupThread.start();
    }

    public final void stopPlayback(boolean persistChannel) {
        MediaSource currentChannel;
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
        boolean shouldRestorePoster = persistChannel && currentChannel != null && this.matchesSource(currentChannel, this.sourceIndex);
        this.channelMatched = false;
        this.fullscreen = false;
        if (this.detailText != null) {
            this.detailText.setVisibility(View.GONE);
        }
        this.seekState.target = -1L;
        this.seekState.start = -1L;
        this.progressState2.end = -1L;
        this.progressState2.position = -1L;
        this.progressState2.duration = -1L;
        this.progressState2.active = false;
        this.progressState2.label = "";
        if (this.decodeHintWorker != null) {
            this.decodeHintWorker.cancel();
        }
        this.healthCheckStart = 0L;
        this.lastHintState = -1;
        if (this.hideOverlayTask != null) {
            this.rootView.removeCallbacks(this.hideOverlayTask);
            this.hideOverlayTask = null;
        }
        if (this.attachTask != null) {
            this.overlayView.removeCallbacks(this.attachTask);
            this.attachTask = null;
        }
        if (this.detachTask != null) {
            this.overlayView.removeCallbacks(this.detachTask);
            this.detachTask = null;
        }
        this.releaseMulticastLock();
        this.clearTracking();
        this.decoderState.lock = null;
        this.channelStore.stop();
        this.audioOnly2 = false;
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
        Thread savedPlaybackThread = this.playbackThread;
        this.playbackThread = null;
        if (savedPlaybackThread != null) {
            savedPlaybackThread.interrupt();
        }

        this.pendingSubtitleKey = "";
        // The lease target is cleared in finally, so a lock whose release throws is still dropped
        // and never released twice.
        MediaFormatWrapper lease = this.networkLease;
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

        ++this.revision;
        this.stopResolver();
        this.pluginSettings = null;
        this.ijkPlayer = null;
        this.hasVideo = false;
        this.castActive = false;
        this.currentChannelIndex2 = -1;
        this.audioOnly = false;
        this.errorState = false;
        this.muted = false;
        this.defaultStatusText = "";
        this.pendingChannelIndex = -1;
        ++this.resetCount;
        this.hasPlayedOnce = false;
        this.lastPositionSample = -1L;
        this.lastAttemptTime = 0L;
        this.lastVideoFrameTime = 0L;
        // -1 marks "no estimate", so the next positive sample is adopted directly rather than
        // smoothed.
        this.videoBitrateEstimate = -1L;
        this.audioBitrateEstimate = -1L;
        this.playbackStats.reset();
        this.bandwidthPlayer = null;
        this.backupPlayer = null;
        this.cachedStreamInfo2 = null;
        this.lastBytesSample = -1L;
        this.clearPlaybackCaches();
        this.clearHints();
        if (this.bitrateView != null && this.showNetworkSpeed) {
            this.bitrateView.setText("--");
        }
        if (this.infoView != null) {
            this.rootView.removeCallbacks(this.refreshTask);
            this.setTextSafely(this.infoView, "--");
        }
        // mediaPlayer is cleared before the release is queued, so nothing on this thread reaches a
        // player that is being released. Each release gets a fresh latch, stored in initLatch.
        if (this.mediaPlayer != null) {
            final AbstractMediaPlayer player = this.mediaPlayer;
            this.mediaPlayer = null;
            final long now = SystemClock.elapsedRealtime();
            final boolean systemPlayer = player instanceof tv.danmaku.ijk.media.player.c_2;
            if (systemPlayer) {
                final ByteCounter session = this.activeSession;
                if (session != null) {
                    session.release();
                }
            }
            final int session = this.currentSession;
            final CountDownLatch latch = this.initLatch = new CountDownLatch(1);
            final long releaseStart = SystemClock.elapsedRealtime();
            this.switchState.recordEvent(session, "release-begin", releaseStart);
            final PlayerTask r = new PlayerTask(this, player, latch, session, releaseStart);
            // System players are released on their own executor with a timeout check.
            if (systemPlayer) {
                // retryCount acts as the release generation. The 8000 ms check posted below
                // carries the same number, so a later release makes an earlier check stale.
                this.releasePending = true;
                ++this.retryCount;
                final int releaseGeneration = this.retryCount;
                detachExecutor.execute(new DeferredCallback(this, r, releaseGeneration, 1));
                this.overlayView.postDelayed(new HideDelayTask(this, releaseGeneration, 0), 8000L);
            } else {
                // Non-system players go to releaseExecutor. Being single-threaded, it releases
                // them one at a time in request order.
                releaseExecutor.execute(r);
            }
            Log.i("MainActivity", "Player detach request=" + session + " tookMs=" + (SystemClock.elapsedRealtime() - now));
        }
        this.currentChannel2 = null;
        this.currentUrl2 = null;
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
        if (this.sessionHolder != null) {
            ((MediaSession) this.sessionHolder.session).setActive(active);
        }
        if (this.webSourceView != null) {
            if (active) {
                if (this.webSourceView.session != null) {
                    // With a session present, activation is deferred by 300 ms. Deactivation with
                    // a session leaves the view unchanged.
                    this.webSourceView.postDelayed(new DeferredAction(this.webSourceView, 1), 300L);
                } else {
                    this.webSourceView.pageActive = true;
                    this.webSourceView.updatePageActivity();
                }
            } else if (this.webSourceView.session == null) {
                this.webSourceView.pageActive = false;
                this.webSourceView.updatePageActivity();
            }
        }
    }

    public final Button createButton(String label) {
        final Button button = new Button(this);
        button.setText(label);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text follows the user's font scale.
        button.setTextSize(2, 18.0f);
        button.setMinWidth(this.dpToPx(150));
        button.setMinHeight(this.dpToPx(58));
        button.setPadding(this.dpToPx(20), this.dpToPx(8), this.dpToPx(20), this.dpToPx(8));
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        return button;
    }
}
