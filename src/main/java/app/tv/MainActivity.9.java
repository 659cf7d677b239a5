package app.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.json.JSONException;
import org.json.JSONObject;

import channel.OnKeyListener;
import channel.OnPlaybackListener;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public final class MainActivity extends Activity
        implements PlayerCallbacks, OnPlaybackListener, OnKeyListener {
    public static final DecelerateInterpolator SWIPE_INTERPOLATOR = new DecelerateInterpolator(1.7F);
    public View overlayView;
    public boolean swipeInProgress;
    public OverlayController overlayController;
    public long switchStartTime;
    public long pendingSeekMs;
    public boolean pendingPause;
    public StreamWatchdog streamWatchdog;
    public boolean pauseOnPrepared;
    public String switchTrace;
    public DirectVideoView videoView;
    public TextView titleText;
    public WebSourceView webSourceView;
    public long lastInputTime;
    public long switchDelayMs;
    public Thread loaderThread;
    public volatile LinkedHashSet attemptedSources;
    public boolean swipeCommitted;
    public TextView programText;
    public volatile boolean closing;
    public int retryCount;
    public Thread refreshThread;
    public volatile String pendingRemoteUrl;
    public float swipeX;
    public TextView clockText;
    public volatile boolean resumed;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String pendingRemoteTitle;
    public float swipeY;
    public volatile float volumeLevel;
    public long lastRefreshTime;
    public volatile boolean remoteCommandPending;
    public boolean awaitingCodecRelease;
    public volatile String remoteSessionId;
    public int menuIndex;
    public long lastMenuTime;
    public TextView sourceText;
    public volatile String liveDelayMode;
    public long lastOverlayTime;
    public long lastSeekTime;
    public boolean surfaceReady;
    public boolean activityVisible;
    public volatile int currentSession;
    public boolean firstFrameShown;
    public boolean statsVisible;
    public ListView groupList;
    public volatile String statusMessage;
    public ListView channelList;
    public ChannelInfo2 channelInfo;
    public volatile String currentUrl;
    public int groupIndex;
    public int channelIndex;
    public int sourceIndex;
    public DirectVideoView swipeVideoView;
    public ActivityHelper activityHelper;
    public TextView timeText;
    public DirectVideoView previousVideoView;
    public int listGroupIndex;
    public boolean tvMode;
    public boolean initialized;
    public long lastClockUpdate;
    public FrameLayout contentFrame;
    public volatile boolean hdrVideo;
    public int videoWidth;
    public View loadingView;
    public AudioArtworkView audioArtworkView;
    public String previousUrl;
    public int videoHeight;
    public volatile boolean hdrDisplay;
    public InputHandler inputHandler;
    public boolean listVisible;
    public long menuHideAt;
    public volatile boolean stopped;
    public boolean pipMode;
    public QrCodeView qrCodeView;
    public EpgStore epgStore;
    public int focusedColumn;
    public String pendingUrl;
    public int lastListPosition;
    public View qrPanel;
    public volatile String remoteDeviceName;
    public Programme catchupProgramme;
    public SubtitleList subtitleList;
    public View menuPanel;
    public int scrollOffset;
    public boolean menuOpen;
    public boolean backgrounded;
    public long lastTick;
    public boolean nightMode;
    public volatile StreamProxy streamProxy;
    public CatchupPreloader catchupPreloader;
    public int catchupGeneration;
    public boolean splitScreen;
    public boolean destroyed;
    public ManagementServer managementServer;
    public volatile boolean remoteConnected;
    public ChannelInfo2 pendingChannel;
    public boolean webMode;
    public SourceProbe primaryProbe;
    public IjkMediaPlayer primaryIjkPlayer;
    public ScreensaverController screensaver;
    public boolean autoPlay;
    public SourceProbe secondaryProbe;
    public IjkMediaPlayer preloadIjkPlayer;
    public ClockTicker clockTicker;
    public boolean localNetworkPermissionRequested;
    public boolean swipeAnimating;
    public boolean managementPending;
    public View rootView;
    public volatile long lastHeartbeat;
    public final PanelNavigator panelNavigator = new PanelNavigator();
    public final ListScroller listScroller = new ListScroller();
    public String inputDigits = "";
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTaskRunner hideOverlayRunnable = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner hideMenuRunnable = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner refreshRunnable = new ActivityTaskRunner(this, 17);
    public float textScale;
    public volatile boolean epgLoaded;
    public String epgUrl;
    public int catchupGroupIndex;
    public int catchupChannelIndex;
    public int overlayMode;
    public final Object playerLock;
    public final Object surfaceLock;
    public final KeyRepeatTracker keyRepeatTracker;
    public final ActivityTaskRunner statusRunnable;
    public final StatusReporter statusReporter;
    public int pendingStateSession;
    public int fallbackSession;
    public String lastAudioTrack;
    public String lastSubtitleTrack;
    public int audioTrackIndex;
    public int selectedSubtitleIndex;
    public int[] gridSizes;
    public int decoderRetries;
    public String decoderName;
    public final LinkedHashMap audioTrackCache;
    public final LinkedHashMap subtitleCache;
    public int sourceCount;
    public int sarNum;
    public int sarDen;
    public long bytesLoaded;
    public long bitrate;
    public long lastStatsTime;
    public final LatencyMonitor latencyMonitor;
    public final DisplayInfoCache displayInfoCache;
    public final long[] frameTimes;
    public String lastError;
    public final LinkedHashMap positionCache;
    public CountDownLatch surfaceLatch;
    public volatile String remoteAction;
    public volatile String remoteArgs;
    public volatile int remoteVolume;
    public volatile float playbackSpeed;
    public String pendingToast;
    public int switchRequestId;
    public final SwitchTimer switchTimer;
    public int swipeTarget;
    public final ActivityTaskRunner swipeHintRunnable;
    public final DelayedTask bufferingTask;
    public final DelayedTask stallTask;
    public final ActivityTaskRunner swipeFinishRunnable;

    /**
     * An active remote menu takes precedence over everything else. Without local network access,
     * the request is remembered in managementPending. The permission prompt is requested only if
     * the flag shows it has not been asked for yet.
     */
    public final void openManagement() {
        if (MenuState.active != null) {
            showRemoteMenu();
            return;
        }
        closePanels();
        if (!hasLocalNetworkAccess()) {
            if (hasLocalNetworkAccess()) {
                openManagement();
                return;
            }
            managementPending = true;
            if (!localNetworkPermissionRequested) {
                // The flag is set before the request, so a repeat call while the prompt is open
                // does not ask again.
                localNetworkPermissionRequested = true;
                PermissionHelper.request(this, new String[]{"android.permission.ACCESS_LOCAL_NETWORK"});
            }
            return;
        }
        if (tvMode) {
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
        if (pendingStateSession == currentSession) {
            if (seek) {
                long position = pendingSeekMs;
                // A position of 0 means no seek, so a start at the very beginning is never sent as
                // a seek.
                if (position > 0L) {
                    player.seekTo(position);
                }
            }
            if (pendingPause || pauseOnPrepared) {
                player.pause();
            }
            // pauseOnPrepared is read before all pending fields are cleared. That way
            // onPlaybackPaused runs once, and a re-entrant call finds nothing left to apply.
            boolean notifyPaused = pauseOnPrepared;
            pendingSeekMs = 0L;
            pendingPause = false;
            pendingStateSession = -1;
            pauseOnPrepared = false;
            if (notifyPaused) {
                onPlaybackPaused();
            }
        }
    }

    /**
     * A negative latency estimate counts as unknown and disqualifies. 49.9 qualifies; 50.0 does
     * not.
     */
    public final boolean isFastStartEligible() {
        if (!destroyed && surfaceReady && activityVisible && !backgrounded && (hdrVideo || hdrDisplay)) {
            float latency = getLatencyEstimate();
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
    public final void startCatchup(int group, int channel, int source, Programme programme, String url) {
        hideChannelInfo();
        cancelSwitchTimers();
        int generation = this.catchupGeneration;
        int session = currentSession;
        CatchupTemplate template = ChannelCatalog.groups[group].channels[channel].source(source);
        String sessionId = currentSessionId();
        hideMenus(true);
        showChannelStatus(getCurrentChannel().name, "\u6b63\u5728\u52a0\u8f7d\u56de\u770b\uff0c\u5f53\u524d\u8282\u76ee\u7ee7\u7eed\u64ad\u653e");
        CatchupPreloader preloader = new CatchupPreloader(new SessionCallback(this, sessionId), url, programme.start,
                programme.end, template != null && template.supportsCatchup(), isDirectMediaUrl(url),
                new CatchupCallback(this, generation, session, group, source, channel, programme, url));
        // The preloader is stored before the time check, so it stays reachable for cancellation
        // even when it fails at once.
        catchupPreloader = preloader;
        // With neither a start time nor an end time, the preload fails on the calling thread, and
        // no timeout or thread is created.
        if (preloader.noStartTime && preloader.noEndTime) {
            preloader.fail("\u6b64\u7ebf\u8def\u672a\u63d0\u4f9b\u53ef\u6838\u9a8c\u7684\u56de\u770b\u65f6\u95f4");
            return;
        }
        // The 25 s timeout is posted before the thread starts, so a preload that never returns is
        // still ended.
        preloader.handler.postDelayed(preloader.timeoutRunnable, 25000L);
        (preloader.thread = new Thread(new PreloadTask(preloader, 0), "catchup-preload")).start();
    }

    /**
     * Capabilities are NONE unless a player exists, the activity is visible, in the foreground and
     * not destroyed, the SDK is 34 or higher, and a video view exists.
     */
    public final DisplayCapabilities getDisplayCapabilities() {
        if (mediaPlayer != null && !backgrounded && activityVisible && !destroyed) {
            DisplayInfoCache cache = displayInfoCache;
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
        if (epgLoaded && this.epgStore != null) {
            int group = listGroupIndex;
            if (group >= 0 && group < ChannelCatalog.groups.length) {
                ChannelInfo2[] channels = ChannelCatalog.groups[listGroupIndex].channels;
                if (channels.length == 0) {
                    return false;
                }
                // A position outside the group falls back to the selected channel, clamped into
                // range. With 5 channels, a selection of 7 gives 4 and a selection of -1 gives 0.
                int index = position < 0 || position >= channels.length
                        ? Math.max(0, Math.min(channels.length - 1, getSelectedChannelPosition()))
                        : position;
                EpgStore store = this.epgStore;
                ChannelInfo2 channel = channels[index];
                return !EpgStore.programmesFor(store.entries, channel).isEmpty();
            }
        }
        return false;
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
                Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u7ba1\u7406\u7f51\u9875", 0).show();
                return;
            }
        }
        Toast.makeText(this, "\u7ba1\u7406\u670d\u52a1\u5c1a\u672a\u542f\u52a8", 0).show();
    }

    public final void restoreGroupSelection(boolean focus) {
        int position = ChannelCatalog.groupListPosition(listGroupIndex);
        // While a scroll is pending, it is finished rather than overridden by a new selection, and
        // only when the list has groups.
        if (this.listScroller.pending(-1) >= 0) {
            ListScroller scroller = this.listScroller;
            int length = ChannelCatalog.groups.length;
            if (scroller.active && length > 0) {
                scroller.finish(length);
            }
            if (focus) {
                groupList.requestFocus();
                return;
            }
        } else {
            // In touch mode the selection is set right away. The offset captured here is reapplied
            // by the posted task after layout.
            if (!tvMode) {
                int offset = this.scrollOffset;
                groupList.setSelection(position);
                groupList.setItemChecked(position, true);
                if (focus) {
                    groupList.requestFocus();
                }
                groupList.post(new ListSelectionTask(this, offset, position, 1));
                return;
            }
            // In TV mode the scroller moves to the position within the visible rows.
            this.listScroller.scrollTo(groupList, ChannelCatalog.groups.length, position, 0, visibleRowCount(groupList));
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
                queuePlayback(channel, url, fromUser);
                showLoadingStatus("\u7b49\u5f85\u89c6\u9891\u8f93\u51fa\u754c\u9762");
                return;
            }
            cancelPendingPlayback();
            releasePlayer(true);
            if (awaitingCodecRelease) {
                queuePlayback(channel, url, fromUser);
                showLoadingStatus("\u7b49\u5f85\u7cfb\u7edf\u89e3\u7801\u5668\u91ca\u653e");
                return;
            }
            if (streamProxy != null) {
                streamProxy.reset();
                if (hls && video && isFastStartEligible()) {
                    streamProxy.enableFastStart();
                }
            }
            this.videoWidth = 0;
            videoHeight = 0;
            sarNum = 1;
            sarDen = 1;
            resetStats();
            // The surface is checked a second time because the release and proxy reset run between
            // the two checks; if it is gone now, the request is queued and no player is created.
            if (!videoView.isSurfaceReady()) {
                queuePlayback(channel, url, fromUser);
                return;
            }
            AndroidMediaPlayer player = new AndroidMediaPlayer();
            int session = currentSession;
            boolean passthrough = getDecoderMode() == 3;
            boolean radio = channel.isRadio;
            // This one-slot holder is shared by ArtworkCallback and PreparedListener, so artwork
            // that loads before or after preparation reaches the same array.
            Bitmap[] artwork = new Bitmap[1];
            // mediaPlayer is set before any listener is attached, so callbacks that compare a
            // player against mediaPlayer already see this one. Each listener also carries the
            // session number, so events from a superseded player can be told apart.
            mediaPlayer = player;
            player.setOnSeekCompleteListener(new SessionCallback(this, player));
            if (channel.logoUrl.length() > 0) {
                Programme.loadImage(this, null, null, channel.logoUrl,
                        new ArtworkCallback(this, player, session, artwork, 0));
            }
            channelInfo = channel;
            currentUrl = url;
            firstFrameShown = false;
            playbackSpeed = 1.0F;
            // Stream type 3 is AudioManager.STREAM_MUSIC.
            player.getInternalMediaPlayer().setAudioStreamType(3);
            player.setScreenOnWhilePlaying(true);
            player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            player.setOnPreparedListener(
                    new PreparedListener(this, session, radio, video, url, channel, artwork, player, passthrough));
            player.setOnInfoListener(new InfoListener(this, session, player, hls, video, channel));
            player.setOnCompletionListener(new CompletionListener(this, session, hls, video));
            player.setOnErrorListener(new ErrorListener(this, session, channel, hls));
            Exception failure;
            try {
                logSessionEvent(session, "player-open-requested");
                // With no proxy the raw URL is used. Otherwise HLS goes through hlsUrl, video
                // through mediaUrl, and audio through mediaUrl with ".mp3" appended.
                player.setDataSource(streamProxy == null ? url
                        : hls ? streamProxy.hlsUrl(url)
                        : video ? streamProxy.mediaUrl(url) : streamProxy.mediaUrl(url) + ".mp3");
                showChannelStatus(channel.name, "\u7cfb\u7edf\u64ad\u653e\u5668\u64ad\u653e\u4e2d");
                CountDownLatch latch = surfaceLatch;
                long deadline = SystemClock.elapsedRealtime() + 2000L;
                new StartupMonitor(this, player, session, latch, deadline, 3).run();
                Log.i("MainActivity",
                        new StringBuilder("Android MediaPlayer ").append(hls ? "HLS" : video ? "MP4" : "MP3")
                        .append(isDolbyVisionPassthrough()
                                ? " Dolby Vision passthrough codecs=" + streamProxy.dolbyVisionCodecs : "")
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
                fallbackSession = session;
                Log.w("MainActivity", "Android MP3 player unavailable; retrying with IJK", failure);
                playWithIjk(channel, url, fromUser, url.equals(previousUrl));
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
            throw sneakyThrow(thrown);
        }
    }

    public final void animateChannelSwipe(float dx, float dy) {
        overlayView.removeCallbacks(swipeHintRunnable);
        swipeCommitted = false;
        swipeInProgress = true;
        swipeAnimating = false;
        swipeX = dx;
        swipeY = dy;
        swipeTarget = -1;
        int sdk = Build.VERSION.SDK_INT;
        DecelerateInterpolator interpolator = SWIPE_INTERPOLATOR;
        ActivityTaskRunner finishRunnable = this.swipeFinishRunnable;
        // Slide a second video view in on small screens; otherwise just nudge the current views.
        if (sdk >= 24 && !splitScreen && !isInPictureInPicture()
                && getResources().getConfiguration().smallestScreenWidthDp < 600
                && videoView.getVisibility() == 0 && videoView.isSurfaceReady() && !backgrounded
                && !webSourceView.isInteracting()) {
            if (swipeVideoView == null) {
                swipeVideoView = new DirectVideoView(this, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, 17);
                // The view is placed at least 1 px off the left edge, so it stays off-screen even
                // before layout, when the width is 0.
                swipeVideoView.setTranslationX(-Math.max(1, rootView.getWidth()));
                ((FrameLayout) rootView).addView(swipeVideoView, 1, params);
                swipeVideoView.setOnClickListener(new ActivityClickListener(this, 0));
                DirectVideoView created = swipeVideoView;
                created.setSurfaceCallback(new PanelNavigator(this, created));
            }
            // The two video views swap roles on each swipe. The incoming view becomes videoView,
            // and the outgoing one becomes the spare swipeVideoView for next time.
            DirectVideoView incoming = swipeVideoView;
            prepareSwipeView(incoming);
            DirectVideoView outgoing = videoView;
            previousVideoView = outgoing;
            swipeVideoView = outgoing;
            float translationX = outgoing.getTranslationX();
            float translationY = previousVideoView.getTranslationY();
            incoming.animate().cancel();
            incoming.setVisibility(0);
            incoming.setFrameCovered(true);
            incoming.setTranslationX(translationX - rootView.getWidth() * dx);
            incoming.setTranslationY(translationY - rootView.getHeight() * dy);
            videoView = incoming;
            previousVideoView.animate().translationX(dx * rootView.getWidth()).translationY(dy * rootView.getHeight())
                    .setDuration(200L).setInterpolator(interpolator).start();
            incoming.animate().translationX(0.0F).translationY(0.0F).setDuration(200L).setInterpolator(interpolator)
                    .start();
            swipeAnimating = true;
            // The finish task runs 10 ms after the 200 ms animation, so both views have settled.
            // The other path below uses 160 ms and 170 ms.
            overlayView.postDelayed(finishRunnable, 210L);
            return;
        }
        float offsetX = dx * rootView.getWidth();
        float offsetY = dy * rootView.getHeight();
        animateTranslation(videoView, offsetX, offsetY, 160L, interpolator);
        animateTranslation(webSourceView, offsetX, offsetY, 160L, interpolator);
        // Any earlier finish task is removed first, so only one is pending on this path.
        overlayView.removeCallbacks(finishRunnable);
        overlayView.postDelayed(finishRunnable, 170L);
    }

    /**
     * An invalid group index reloads the catalog under the class lock and then validates again.
     * The channel index is clamped only when the group has channels.
     */
    public final ChannelGroup getCurrentGroup() {
        ChannelGroup[] groups = ChannelCatalog.groups;
        int index = ChannelCatalog.validGroupIndex(groups, groupIndex);
        if (index < 0) {
            synchronized (ChannelCatalog.class) {
                ChannelCatalog.groups = ChannelCatalog.load();
                groups = ChannelCatalog.groups;
            }
            index = ChannelCatalog.validGroupIndex(groups, groupIndex);
        }
        groupIndex = index;
        ChannelGroup group = groups[index];
        ChannelInfo2[] channels = group.channels;
        if (channels != null && channels.length > 0) {
            channelIndex = ChannelCatalog.validChannelIndex(channels, channelIndex);
        }
        return group;
    }

    public final boolean hasLocalNetworkAccess() {
        int sdk = Build.VERSION.SDK_INT;
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // The permission is enforced only when both the device SDK and the target SDK are 37 or
        // higher. A status of 0 counts as granted.
        return sdk < 37 || targetSdkVersion < 37 || PermissionHelper.localNetworkStatus(this) == 0;
    }

    public final void showManagementQrCode() {
        ScreensaverController screensaver = this.screensaver;
        if (screensaver != null) {
            screensaver.stop();
        }
        hideMenus(true);
        // The pending menu-hide task is cancelled and menuHideAt reset, so a stale hide cannot act
        // on the panel. The root takes focus so keys reach the activity. 8 is GONE and 0 is
        // VISIBLE.
        menuPanel.removeCallbacks(hideMenuRunnable);
        menuPanel.setVisibility(8);
        menuHideAt = 0L;
        hideSettingsPanel();
        qrPanel.setVisibility(0);
        qrPanel.bringToFront();
        updateQrCode();
        rootView.requestFocus();
    }

    public final void restoreSubtitleTrack(IjkMediaPlayer player, ChannelInfo2 channel) {
        // Nothing is done unless this player is still the current one.
        if (player != null && channel != null && mediaPlayer == player) {
            if (!getSharedPreferences("tv_player", 0).getBoolean("media_subtitle_enabled", true)) {
                clearSubtitleOverlay();
                deselectTrack(player, 4);
                deselectTrack(player, 3);
                return;
            }
            SubtitleList subtitles = this.subtitleList;
            if (subtitles != null && !((ArrayList) subtitles.tracks).isEmpty()) {
                // Automatic selection runs only while no subtitle is selected, so a user's choice
                // is not overridden. A failure to start the subtitle is only logged.
                if (selectedSubtitleIndex < 0) {
                    String preferred = getSharedPreferences("tv_player", 0).getString("media_subtitle_global", "");
                    if (!"__disabled__".equals(preferred)) {
                        // The default is the last track flagged isDefault, or index 0. A match
                        // score replaces it only when it is positive and higher; on a tie the
                        // earlier track stays.
                        int best = 0;
                        for (int i = 0; i < ((ArrayList) this.subtitleList.tracks).size(); i++) {
                            if (((SubtitleTrack) ((ArrayList) this.subtitleList.tracks).get(i)).isDefault) {
                                best = i;
                            }
                        }
                        int bestScore = 0;
                        for (int i = 0; i < ((ArrayList) this.subtitleList.tracks).size(); i++) {
                            SubtitleTrack track = (SubtitleTrack) ((ArrayList) this.subtitleList.tracks).get(i);
                            int score = TrackPrefs.matchScore(preferred, track.language, track.title);
                            if (score > bestScore) {
                                best = i;
                                bestScore = score;
                            }
                        }
                        // The chosen index is offset by 1000000 before being passed on; for
                        // example, index 2 becomes 1000002.
                        int trackId = best + 1000000;
                        try {
                            startHlsSubtitle(player, trackId);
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
        if (this.catchupProgramme != null && catchupGroupIndex == groupIndex && channel == catchupChannelIndex) {
            ChannelInfo2 current = getCurrentChannel();
            int source = catchupSourceIndex(current, this.catchupProgramme, sourceIndex, 1);
            String name = current.name;
            if (source < 0) {
                cancelCatchup();
                showChannelStatus(name, "\u8282\u76ee\u5df2\u8d85\u51fa\u56de\u770b\u671f\u9650\uff0c\u6309\u8fd4\u56de\u952e\u56de\u5230\u76f4\u64ad");
                return;
            }
            try {
                CatchupTemplate template = current.source(source);
                String sourceUrl = current.sourceUrl(source);
                Programme programme = this.catchupProgramme;
                // The URL is built against the current time. An IOException cancels the catchup
                // and shows its message.
                String url = template.buildUrl(sourceUrl, programme.start, programme.end, System.currentTimeMillis(),
                        this.catchupProgramme.id);
                startCatchup(groupIndex, channel, source, this.catchupProgramme, url);
                return;
            } catch (IOException e) {
                cancelCatchup();
                showChannelStatus(name, "\u56de\u770b\u91cd\u8bd5\u5931\u8d25\uff1a" + e.getMessage());
                return;
            }
        }
        playChannel(channel, null, null);
    }

    public final void beginChannelSwitch(int request, long startTime) {
        switchRequestId = request;
        switchStartTime = startTime;
        SwitchTimer timer = switchTimer;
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
        switchTimer.start(request, switchDelayMs);
        switchTrace = null;
        switchDelayMs = 0L;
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
        ChannelGroup[] groups = ChannelCatalog.groups;
        int index = groupIndex;
        if (index >= 0 && index < groups.length) {
            ChannelGroup group = groups[index];
            object.put("groupName", group.name);
            ChannelInfo2[] channels = group.channels;
            if (channels.length != 0) {
                int channel = ChannelCatalog.validChannelIndex(channels, channelIndex);
                object = object.put("channelName", group.channels[channel].name).put("source", sourceIndex);
            }
        }
        return object;
    }

    public final boolean isWebVideoActive() {
        if (webMode) {
            WebSourceView view = webSourceView;
            if (view != null && view.hasVideo()) {
                return true;
            }
        }
        return false;
    }

    public final void showRemoteMenu() {
        ScreensaverController screensaver = this.screensaver;
        if (screensaver != null) {
            screensaver.stop();
        }
        hideMenus(true);
        menuPanel.setVisibility(8);
        // The pending overlay-hide task is cancelled before the overlay is hidden, so it cannot
        // fire while the menu is open.
        overlayView.removeCallbacks(hideOverlayRunnable);
        overlayView.setVisibility(8);
        PanelNavigator navigator = this.panelNavigator;
        MenuScreen screen = new MenuScreen(new MenuActions(this), navigator);
        View root = this.rootView;
        Bundle bundle = new Bundle();
        bundle.putStringArray("categories", MenuScreen.CATEGORIES);
        navigator.open(root, "menu", bundle, screen);
    }

    public final void restoreMediaTrack(IjkMediaPlayer player, boolean audio) {
        String remembered = getSharedPreferences("tv_player", 0)
                .getString(audio ? TrackPrefs.prefKey("audio", currentUrl) : "media_subtitle_global", "");
        if (!audio || remembered.length() != 0) {
            if (!audio && "__disabled__".equals(remembered)) {
                deselectTrack(player, 4);
                deselectTrack(player, 3);
                hideSubtitles();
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
                            ? remembered.equals(TrackPrefs.trackKey(info.getLanguage(), info.getInfoInline()))
                            : remembered.isEmpty()
                                    || TrackPrefs.matchScore(remembered, info.getLanguage(), info.getInfoInline()) != 0)) {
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
