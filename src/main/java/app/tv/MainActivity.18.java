package app.tv;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements ChannelHost, PlayerEvents.Listener, PlayerEvents.Handler {
    public static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator(1.7F);
    public View channelCard;
    public boolean suspendedSystemPlayer;
    public volatile boolean loadingSources;
    public long channelInfoShownAt;
    public boolean suspendedHasVideo;
    public long pendingResumePosition;
    public volatile String pendingMessage;
    public boolean pendingResumePaused;
    public OverlayController overlayController;
    public boolean pendingSeekToLive;
    public boolean pendingSystemPlayer;
    public boolean pendingHasVideo;
    public FlyMouseCursorView flyMouseCursor;
    public volatile boolean flyMouseForced;
    public volatile String pendingUrl;
    public TextView statsText;
    public volatile AbstractMediaPlayer player;
    public volatile String lastSourceUrl;
    public int playbackMode;
    public AudioManager audioManager;
    public Channel lastChannel;
    public TextView channelTitle;
    public String lastUrl;
    public long lastUpdateTime;
    public TextView programText;
    public boolean lastSoftwareDecode;
    public boolean inCall;
    public volatile boolean remoteConnected;
    public boolean prepared;
    public boolean videoRendered;
    public volatile int playbackSession;
    public boolean softwareDecode;
    public ListView channelList;
    public Channel playingChannel;
    public boolean atLiveEdge;
    public volatile String playingUrl;
    public int groupIndex;
    public int channelIndex;
    public boolean buffering;
    public boolean releasing;
    public int sourceIndex;
    public int sourceAttempt;
    public SkinLayout skinLayout;
    public boolean audioStarted;
    public volatile boolean showNetworkStats;
    public int errorCode;
    public int recoveryAttempts;
    public View loadingView;
    public AudioArtworkView audioArtwork;
    public String cachedStreamUrl;
    public int retryCount;
    public int backupSwitches;
    public volatile boolean showExtraLine;
    public TextView clockText;
    public boolean firstLaunch;
    public long lastRecoveryAt;
    public boolean initialized;
    public InputHandler inputHandler;
    public volatile boolean resolving;
    public int digitCount;
    public EpgGuide epgGuide;
    public volatile String epgUrl;
    public Channel[] channels;
    public EpgProgram replayProgram;
    public ChannelRepository channelRepository;
    public View overlayRoot;
    public boolean replayActive;
    public boolean audioOnly;
    public volatile boolean flyMouseVisible;
    public volatile HlsProxy hlsProxy;
    public long lastKeyTime;
    public boolean paused;
    public SourceStore sourceStore;
    public boolean inBackground;
    public Channel suspendedChannel;
    public int trackCheckGeneration;
    public String suspendedUrl;
    public boolean suspendedCachedUrl;
    public boolean suspendedSoftwareDecode;
    public boolean suspendedDirect;
    public long suspendedPosition;
    public boolean suspendedPaused;
    public View rootView;
    public boolean suspendedAtLiveEdge;
    public volatile long lastBytes;
    public int selectedIndex = -1;
    public final ActivityTask uiTask = new ActivityTask(this, 17);
    public final SimpleDateFormat timeFormat;
    public float lineHeight;
    public volatile boolean epgReady;
    public int panelMode;
    public String deviceName;
    public final RemoteControlServer remoteServer;
    public final ActivityTask noticeTask;
    public int focusIndex;
    public final AppSettings settings;
    public int pendingSession;
    public final Object lock;
    public String refererHeader;
    public String cookie;
    public int videoWidth;
    public int videoHeight;
    public int rotation;
    public final PreferenceWatcher preferenceWatcher;
    public final NetworkWatcher networkWatcher;
    public final long[] timestamps;
    public float textScale;
    public int handledFailureSession;
    public final LinkedHashMap urlCache;
    public volatile float downloadSpeed;
    public volatile String decoderName;
    public String lastErrorText;
    public volatile String noticeText;
    public String lastGroupName;
    public final ActivityTask refreshTask;
    public final PlayerEventRelay primaryRelay;
    public final PlayerEventRelay secondaryRelay;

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
                        this.suspendedChannel = playingChannel;
                        suspendedUrl = playingUrl;
                        suspendedSoftwareDecode = softwareDecode;
                        suspendedCachedUrl = playingUrl.equals(cachedStreamUrl);
                        this.suspendedDirect = false;
                        suspendedSystemPlayer = player instanceof AndroidMediaPlayer;
                        suspendedHasVideo = !audioOnly;
                        try {
                            // A position is saved only for a prepared stream with a positive
                            // duration. Anything else resumes from 0.
                            suspendedPosition = prepared && getPlaybackDuration() > 0L ? player.getCurrentPosition() : 0L;
                            if (suspendedAtLiveEdge && prepared) {
                                // At the live edge the resume point is 250 ms before the end. A
                                // 60000 ms duration resumes at 59750. The result is clamped at 0.
                                suspendedPosition = Math.max(0L, getPlaybackDuration() - 250L);
                            }
                            suspendedPaused = prepared && !player.isPlaying();
                        } catch (RuntimeException e) {
                            suspendedPosition = 0L;
                        }
                    } else {
                        // With nothing playing, the last requested channel and URL are kept so the
                        // load can be retried on return. Position and paused state are not
                        // refreshed here.
                        Channel channel = lastChannel;
                        if (channel != null) {
                            this.suspendedChannel = channel;
                            String url = lastUrl;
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
                    if (player != null) {
                        releasePlayer(true);
                    }
                    if (hlsProxy != null) {
                        // The proxy is suspended rather than dropped, so resolved HLS state
                        // survives until return.
                        hlsProxy.setSuspended(true);
                    }
                    updateKeepScreenOn();
                    Log.i("MainActivity", "Playback suspended in background; retaining resolved channel and HLS state");
                } else {
                    if (hlsProxy != null) {
                        hlsProxy.setSuspended(false);
                    }
                    Channel channel = this.suspendedChannel;
                    String url = suspendedUrl;
                    // The saved channel and URL are cleared before replay, so a second foreground
                    // transition cannot resume the same stream twice.
                    this.suspendedChannel = null;
                    suspendedUrl = null;
                    if (channel != null && url != null) {
                        pendingResumePosition = suspendedPosition;
                        pendingResumePaused = suspendedPaused;
                        pendingSeekToLive = suspendedAtLiveEdge;
                        // The pending resume records the session it belongs to.
                        pendingSession = playbackSession;
                        pendingSystemPlayer = suspendedSystemPlayer;
                        pendingHasVideo = suspendedHasVideo;
                        suspendedPosition = 0L;
                        suspendedPaused = false;
                        suspendedAtLiveEdge = false;
                        showLoading("\u6b63\u5728\u52a0\u8f7d");
                        Log.i("MainActivity", "Resuming resolved playback without URL resolution");
                        if (this.suspendedDirect) {
                            playResolved(channel, url, suspendedCachedUrl);
                            return;
                        }
                        Exception error;
                        try {
                            // Playback reopens with the same player kind and decode mode as before
                            // and skips URL resolution.
                            if (suspendedSystemPlayer) {
                                playWithSystemPlayer(channel, url, suspendedSoftwareDecode, suspendedHasVideo);
                                return;
                            }
                            playWithIjkPlayer(channel, url, suspendedSoftwareDecode, suspendedCachedUrl);
                            return;
                        } catch (IOException e) {
                            error = e;
                        } catch (RuntimeException e) {
                            error = e;
                        }
                        // A failure while reopening shows an error. There is no retry.
                        hideLoading();
                        showError(channel.name, "\u6062\u590d\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                        Log.w("MainActivity", "Unable to resume foreground playback", error);
                        return;
                    }
                }
            }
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
        Channel channel = playingChannel;
        String url = playingUrl;
        boolean software = softwareDecode;
        boolean cached = url != null && url.equals(cachedStreamUrl);
        int[] tracks = {ijkPlayer.getSelectedTrack(2), ijkPlayer.getSelectedTrack(1), ijkPlayer.getSelectedTrack(3)};
        long startedAt = SystemClock.elapsedRealtime();
        this.rootView.postDelayed(new TrackCheckTask(this, ijkPlayer, startedAt, generation, channel, url, tracks, software, cached), 800L);
    }

    // Keeps the channel card above the stats lines shown at the bottom.
    public final void layoutChannelCardMargin() {
        // Only the default layout is adjusted here. Skinned layouts set their own margin in
        // layoutChannelCard.
        if (channelCard != null && statsText != null && SkinManager.current == null) {
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) channelCard.getLayoutParams();
            FrameLayout.LayoutParams statsParams = (FrameLayout.LayoutParams) statsText.getLayoutParams();
            int gap = Math.max(8, Math.round(uiScale() * 12.0F));
            int measuredHeight = statsText.getMeasuredHeight();
            float height = lineHeight;
            int networkLines = showNetworkStats ? 2 : 0;
            int lines = (hasDebugLine() ? 1 : 0) + networkLines + (showExtraLine ? 1 : 0);
            // With three stats lines and lineHeight 20, this gives ceil(20 * (3 * 1.2 + 0.2)) = 76
            // px. The measured height wins if it is larger. With no lines it is 0.
            int statsHeight = Math.max(measuredHeight, (int) Math.ceil(height * (lines == 0 ? 0.0F : lines * 1.2F + 0.2F)));
            // The card keeps at least an 18-unit scaled margin, even while stats are hidden.
            int bottomMargin = Math.max(Math.round(uiScale() * 18.0F), isStatsVisible() ? statsParams.bottomMargin + statsHeight + gap : 0);
            // Layout params are set only on change, so no extra layout pass is requested.
            if (cardParams.bottomMargin != bottomMargin) {
                cardParams.bottomMargin = bottomMargin;
                channelCard.setLayoutParams(cardParams);
            }
        }
    }

    public final boolean isPlaybackNotReady() {
        // Audio-only streams are ready once audio starts. Video streams need a rendered frame.
        return player == null || !prepared || buffering || (audioOnly ? !audioStarted : !videoRendered);
    }

    public final void raiseFlyMouseCursor() {
        if (flyMouseVisible || flyMouseForced) {
            View cursor = flyMouseCursor;
            if (cursor != null) {
                ViewParent parent = cursor.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) parent;
                    // bringToFront is called only when the cursor is not already the last child,
                    // since it reorders the parent.
                    View topChild = group.getChildAt(group.getChildCount() - 1);
                    View current = flyMouseCursor;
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
        if (session == playbackSession && player == failedPlayer && handledFailureSession != session) {
            handledFailureSession = session;
            if (!handOffToWebPage("\u8d44\u6e90\u64ad\u653e\u4e2d\u65ad\uff0c\u8bf7\u5728\u7f51\u9875\u4e2d\u91cd\u8bd5")) {
                // Cast URLs are retried after 500 ms. This path does not use or increase
                // recoveryAttempts.
                if (isCastUrl(playingUrl)) {
                    Channel channel = playingChannel;
                    String url = playingUrl;
                    boolean software = softwareDecode;
                    Log.w("MainActivity", "Recovering interrupted cast reason=" + reason + " sdk=" + Build.VERSION.SDK_INT);
                    showRecoveryStatus(currentChannel().name, "\u6295\u5c4f\u8fde\u63a5\u4e2d\u65ad\uff0c\u6b63\u5728\u91cd\u8fde");
                    channelCard.postDelayed(new CastReconnectTask(this, session, failedPlayer, channel, url, software), 500L);
                    return;
                }
                cancelStallWatch();
                // Decoder death is recognised only by this reason prefix, so whoever reports it
                // must keep the exact text.
                boolean decoderDied = reason.startsWith("system decoder died ");
                boolean decoderProblem = decoderFailure || decoderDied;
                boolean systemPlayer = failedPlayer instanceof AndroidMediaPlayer;
                boolean legacyHls = systemPlayer && needsLegacyHls(Build.VERSION.SDK_INT, playingUrl);
                // A legacy HLS error on the system player stops playback at once, with no
                // automatic retry.
                if (legacyHls && reason.startsWith("system HLS error ")) {
                    Log.w("MainActivity",
                            "Stopping failed legacy HLS player without automatic retry channel=" + currentChannel().name + " reason="
                            + reason);
                    cancelPlaybackTimers();
                    releasePlayer(true);
                    hideLoading();
                    showError(currentChannel().name, lastErrorText + "\uff0c\u8bf7\u91cd\u8bd5\u6216\u5207\u6362\u7ebf\u8def");
                    Toast.makeText(this, lastErrorText + "\uff0c\u8bf7\u91cd\u8bd5\u6216\u5207\u6362\u7ebf\u8def", 1).show();
                    return;
                }
                // Legacy HLS gets 2 attempts and everything else gets 5. In this method the
                // counter goes back to 0 only when attempts run out.
                int maxAttempts = legacyHls ? 2 : 5;
                int attempts = this.recoveryAttempts;
                if (attempts < maxAttempts) {
                    this.recoveryAttempts = attempts + 1;
                    lastRecoveryAt = SystemClock.elapsedRealtime();
                    Channel channel = playingChannel;
                    String url = playingUrl;
                    boolean software = softwareDecode;
                    Log.w("MainActivity", "Recovering stalled playback attempt=" + this.recoveryAttempts + "/" + maxAttempts + " reason=" + reason);
                    boolean networkDown = isNetworkDown();
                    String message = (decoderDied ? "\u7cfb\u7edf\u89e3\u7801\u5668\u5d29\u6e83\uff0c\u6b63\u5728\u6062\u590d"
                            : networkDown ? "\u7f51\u7edc\u5df2\u65ad\u5f00\uff0c\u6b63\u5728\u91cd\u8fde"
                            : decoderFailure && !software
                            ? "\u7cfb\u7edf\u89e3\u7801\u5668\u5f02\u5e38\uff0c\u6b63\u5728\u6062\u590d\u786c\u89e3"
                            : "\u64ad\u653e\u5f02\u5e38\uff0c\u6b63\u5728\u91cd\u8bd5") + "\uff08" + this.recoveryAttempts + "/" + maxAttempts
                            + "\uff09";
                    if (decoderProblem) {
                        Toast.makeText(this, message, 0).show();
                    }
                    showRecoveryStatus(currentChannel().name, message);
                    if (channel != null && url != null && url.length() > 0) {
                        if (systemPlayer) {
                            // The delay grows by 300 ms per attempt, up to 1500 ms: attempt 1
                            // waits 300, attempt 3 waits 900, attempt 5 waits 1500.
                            long delay = Math.min(1500L, this.recoveryAttempts * 300L);
                            channelCard.postDelayed(new StreamRestartTask(this, session, failedPlayer, channel, url, software), delay);
                            return;
                        }
                        // Other players restart at once. An IOException falls through to a full
                        // replay of the channel.
                        try {
                            restartStream(channel, url, software);
                            return;
                        } catch (IOException e) {
                            Log.w("MainActivity", "Unable to restart stalled stream", e);
                        }
                    }
                    // A missing channel or URL, or a failed restart, replays the channel from the
                    // start.
                    playChannel(channelIndex);
                    return;
                }
                this.recoveryAttempts = 0;
                Channel channel = currentChannel();
                // Decoder failures end with an error. They never switch source or channel.
                if (decoderProblem) {
                    cancelPlaybackTimers();
                    releasePlayer(true);
                    hideLoading();
                    showError(channel.name, "\u7cfb\u7edf\u89e3\u7801\u5668\u591a\u6b21\u6062\u590d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u8c03\u6574\u89e3\u7801\u6a21\u5f0f");
                    return;
                }
                // Zero sources count as one, so the modulo below never divides by zero.
                int sourceCount = Math.max(1, channel.sources.length);
                if (sourceCount > 1) {
                    int switches = backupSwitches;
                    // At most sourceCount - 1 switches, so each backup is tried once. With 3
                    // sources starting at index 0, sources 1 and 2 are tried. backupSwitches is
                    // not reset here.
                    if (switches < sourceCount - 1) {
                        backupSwitches = switches + 1;
                        sourceIndex = (sourceIndex + 1) % sourceCount;
                        sourceAttempt = 1;
                        cancelStallWatch();
                        Log.w("MainActivity",
                                "Playback recovery exhausted; using backup source " + (sourceIndex + 1) + "/" + sourceCount);
                        playChannel(channelIndex);
                        showError(channel.name, "\u5f53\u524d\u7ebf\u8def\u65e0\u6cd5\u6062\u590d\uff0c\u5207\u6362\u81f3\u7ebf\u8def "
                                + (sourceIndex + 1) + "/" + sourceCount);
                        return;
                    }
                }
                if (legacyHls) {
                    cancelPlaybackTimers();
                    hideLoading();
                    String selected = hlsProxy == null ? "unknown" : hlsProxy.selectedVariant();
                    Log.w("MainActivity",
                            "Legacy HLS playback abandoned channel=" + channel.name + " selected=" + selected + " reason=" + reason);
                    releasePlayer(true);
                    showError(channel.name, isNetworkDown() ? "\u7f51\u7edc\u5df2\u65ad\u5f00\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5"
                            : "\u6b64\u7ebf\u8def\u65e0\u6cd5\u5728\u5f53\u524d\u8bbe\u5907\u64ad\u653e\uff0c\u8bf7\u5207\u6362\u7ebf\u8def");
                    return;
                }
                // If stepping returns the same position, there is no other channel to try, so this
                // stops with an error instead of looping.
                int[] next = stepChannel(groupIndex, channelIndex, 1);
                if (next[0] == groupIndex && next[1] == channelIndex) {
                    cancelPlaybackTimers();
                    hideLoading();
                    showError(channel.name, isNetworkDown()
                            ? "\u7f51\u7edc\u8fde\u63a5\u5c1a\u672a\u6062\u590d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            : "\u64ad\u653e\u6682\u65f6\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    return;
                }
                Log.w("MainActivity",
                        "Playback recovery exhausted; moving to next channel group=" + next[0] + " channel=" + next[1]);
                // The group is set before selectChannel so the selection uses the new group.
                groupIndex = next[0];
                selectChannel(next[1], 0);
                Toast.makeText(this,
                        "\u5f53\u524d\u9891\u9053\u65e0\u6cd5\u6062\u590d\uff0c\u5df2\u5207\u6362\u5230\u4e0b\u4e00\u9891\u9053",
                        1).show();
            }
        }
    }

    public final void scheduleNoticeRefresh() {
        View root = this.rootView;
        if (root != null) {
            // Removing first keeps at most one pending notice task.
            root.removeCallbacks(noticeTask);
            // noticeText must be non-null. Empty text leaves nothing posted, which stops the
            // refresh cycle.
            if (noticeText.length() > 0) {
                this.rootView.postDelayed(noticeTask, 3000L);
            }
        }
    }

    public final void layoutChannelCard() {
        // Skinned cards wrap their content, with a bottom margin of 36 for "ui4" and 28 otherwise,
        // scaled. This returns without the stats margin step.
        if (SkinManager.current != null && skinLayout != null) {
            String skinName = SkinManager.current.name;
            float scale = SkinLayout.scaleOf(rootView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) channelCard.getLayoutParams();
            layoutParams.width = -2;
            layoutParams.height = -2;
            layoutParams.bottomMargin = Math.round(("ui4".equals(skinName) ? 36 : 28) * scale);
            channelCard.setLayoutParams(layoutParams);
            return;
        }
        // Before the first layout the root width is 0, so the display width is used instead.
        int width = rootView.getWidth() > 0 ? rootView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        float scale = uiScale();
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

    public final String refererHost(Channel channel, int type) {
        // Type 0 maps to the CCTV host and types 1 and 2 to yangshipin. Type 3 is derived from the
        // current source URL. Any other type gives an empty string.
        if (type != 0) {
            if (type != 1 && type != 2) {
                if (type == 3 && channel != null) {
                    String url = channel.sourceAt(sourceIndex);
                    try {
                        url = UrlUtils.unwrap(url);
                    } catch (Exception e) {
                        // keep the url as stored when it cannot be unwrapped
                    }
                    // The first match wins, in this order: yangshipin id, CCTV URL or channel,
                    // then the host of a generic web URL.
                    if (extractYangshipinId(url) != null) {
                        return "yangshipin.cn";
                    }
                    if (isCctvUrl(url) || findCctvChannel(url) != null) {
                        return "tv.cctv.com";
                    }
                    if (isWebUrl(url)) {
                        Uri uri = parseHttpUri(url);
                        String normalized;
                        // Only URLs that parse with a host are used. Otherwise the result is
                        // empty.
                        if (uri != null && uri.getHost() != null) {
                            normalized = uri.toString();
                        } else {
                            normalized = null;
                        }
                        if (normalized != null) {
                            return UrlUtils.hostOf(normalized);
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
        if (Build.VERSION.SDK_INT >= 23 && StoragePermission.check(this) != 0 && array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Disabled entries are skipped. "enabled" defaults to true when absent.
                if (object != null && object.optBoolean("enabled", true) && sourceStore.isLocalPath(object.optString("location", ""))) {
                    // The permission request is posted to the UI thread and the save is aborted,
                    // so the caller saves again after access is granted. This stops at the first
                    // local entry.
                    runOnUiThread(new ActivityTask(this, 29));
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
            applyCallState();
        }
    }

    public final void postRefresh() {
        View root = this.rootView;
        ActivityTask task = refreshTask;
        // Removing first merges repeated calls into one pending refresh. rootView must be
        // non-null.
        root.removeCallbacks(task);
        this.rootView.post(task);
    }

    // Fills the channel card with the number, replay info or the current and next programmes.
    public final void updateChannelCard(String title) {
        if (programText != null && epgGuide != null && title != null) {
            try {
                Channel channel = currentChannel();
                channelInfoShownAt = SystemClock.elapsedRealtime();
                SkinLayout skin = skinLayout;
                TextView numberView = (TextView) (skin == null ? findViewById(app.tv.R.id.channel_card_number)
                        : skin.root.findViewById(app.tv.R.id.channel_card_number));
                // Placeholder titles clear the number and the programme text and hide the
                // programme line.
                boolean placeholder = isPlaceholderTitle(title);
                String empty = "";
                if (placeholder) {
                    setTextIfChanged(numberView, "");
                    setTextIfChanged(programText, "");
                    programText.setVisibility(4);
                    channelTitle.setVisibility(0);
                    return;
                }
                // The channel number is shown only when the title is the current channel's name.
                setTextIfChanged(numberView, channel != null && title.equals(channel.name) ? ChannelNumbers.format(groupIndex, channelIndex) + " |" : empty);
                if (channel != null && title.equals(channel.name)) {
                    // Replay information takes precedence over the EPG lines.
                    if (replayProgram != null) {
                        DateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                        setTextIfChanged(programText, new StringBuilder().append(replayActive ? "\u56de\u770b\uff1a" : "\u8bf7\u6c42\u56de\u770b\uff1a")
                                .append(format.format(new Date(replayProgram.start))).append("  ").append(replayProgram.title).toString());
                        programText.setVisibility(0);
                        channelTitle.setVisibility(0);
                        return;
                    }
                    long now = System.currentTimeMillis();
                    List list;
                    // Until the EPG is ready the list is empty, so the programme line is hidden.
                    if (epgReady) {
                        list = EpgGuide.programsFor(epgGuide.programs, channel);
                    } else {
                        list = Collections.EMPTY_LIST;
                    }
                    int i = 0;
                    // The first airing entry is shown, and the entry after it in the list is shown
                    // as next. List order is therefore taken as time order.
                    while (i < list.size()) {
                        EpgProgram program = (EpgProgram) list.get(i);
                        if (!program.isAiring(now)) {
                            i++;
                            continue;
                        }
                        String text = timeFormat.format(new Date(program.start)) + "\u2013" + timeFormat.format(new Date(program.end)) + "  " + program.title;
                        i++;
                        if (i < list.size()) {
                            EpgProgram next = (EpgProgram) list.get(i);
                            text = text + "\n" + timeFormat.format(new Date(next.start)) + "\u2013" + timeFormat.format(new Date(next.end)) + "  "
                                    + next.title;
                        }
                        setTextIfChanged(programText, text);
                        channelTitle.setVisibility(0);
                        programText.setVisibility(0);
                        return;
                    }
                    programText.setVisibility(4);
                    channelTitle.setVisibility(0);
                    return;
                }
                channelTitle.setVisibility(0);
                programText.setVisibility(4);
            } finally {
                // The overlay layout is refreshed on every path, including the early returns.
                refreshOverlayLayout();
            }
        }
    }
}
