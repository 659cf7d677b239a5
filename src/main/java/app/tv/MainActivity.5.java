package app.tv;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import channel.ChannelSource;
import channel.OnKeyListener;
import channel.OnPlaybackListener;
import app.tv.TrackInfo;
import xiao.bu.tv.radio.RadioUi;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {
    public static final DecelerateInterpolator DECELERATE_SLOW = new DecelerateInterpolator(1.6F);
    public View infoPanel;
    public boolean infoVisible;
    public volatile boolean autoStart;
    public boolean channelSwitching;
    public long lastKeyTime;
    public SourceResolver sourceResolver;
    public ChannelGroup[] channelGroups;
    public int sampleCount;
    public volatile String currentUrl;
    public View controlsPanel;
    public int sampleTotal;
    public volatile String currentReferer;
    public ByteCounter sampleCounter;
    public DirectVideoView videoView;
    public TextView channelTitleView;
    public WebSourceView webSourceView;
    public TextView channelInfoView;
    public boolean gestureLocked;
    public volatile String currentUserAgent;
    public volatile ChannelRef remoteChannel;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile CatalogTask catalogTask;
    public volatile boolean showNetworkSpeed;
    public volatile boolean hadCatalogTask;
    public TextView statsView;
    public int focusedPanel;
    public long lastBackPressAt;
    public volatile String qualityMode;
    public long lastInfoShownAt;
    public boolean userMuted;
    public boolean backgroundMuted;
    public volatile int catalogGeneration;
    public boolean settingsVisible;
    public boolean menuVisible;
    public ListView channelList;
    public boolean firstLaunch;
    public boolean activityResumed;
    public ListView channelList2;
    public ListView epgList;
    public int channelGroupIndex;
    public int channelIndex2;
    public boolean epgEnabled;
    public int urlIndex;
    public SettingsStore settings;
    public volatile boolean showDate;
    public int groupIndex;
    public boolean hasPendingOpen;
    public long lastTouchAt;
    public FrameLayout overlayContainer;
    public boolean swipeStarted;
    public AudioArtworkView audioArtworkView;
    public String errorTitle;
    public volatile boolean showStats;
    public ChannelAdapter channelAdapter;
    public boolean isLive;
    public volatile boolean h264SpsCompatibility;
    public ProgramAdapter channelAdapter2;
    public boolean swipeDragging;
    public boolean controlsVisible;
    public boolean swipeAborted;
    public int bufferedPercent;
    public int lastErrorCode;
    public boolean swipeCommitted;
    public ChannelInfo2[] sources;
    public boolean swipeHandled;
    public int retryCount;
    public boolean audioOnly2;
    public long lastBandwidth;
    public volatile boolean audioFocusLost;
    public boolean swipeHorizontal;
    public long lastFrameTime;
    public Button backPromptOk;
    public volatile boolean playbackStalled;
    public boolean paused;
    public boolean isLocked;
    public SubListController subListController;
    public boolean controlsLocked;
    public ByteCounter byteCounter;
    public CatalogStore catalogStore;
    public ChannelInfo2 currentChannel;
    public StatusPanel statusPanel;
    public IjkMediaPlayer backupPlayer;
    public volatile long remoteUpdatedAt;
    public int statusBarInset;
    public boolean hasPlayedOnce;
    public IjkMediaPlayer bandwidthPlayer;
    public int navigationBarInset;
    public boolean firstFrame;
    public volatile long remoteFailedAt;
    public long lastNetworkTime;
    public volatile long remoteAppliedAt;
    public boolean fullscreen;
    public volatile long remoteResponseAt;
    public boolean hovering;
    public View videoContainer;
    public ChannelSource channelSource;
    public volatile boolean networkAvailable;
    public volatile long remoteRequestAt;
    public int selectedIndex = -1;
    public final ListNavigator listState = new ListNavigator();
    public final ListNavigator groupSelection = new ListNavigator();
    public final ListNavigator channelListTracker = new ListNavigator();
    public final ActionRunnable hideControlsRunnable = new ActionRunnable(this, 12);
    public final ActionRunnable infoHideRunnable = new ActionRunnable(this, 17);
    public final SimpleDateFormat dateFormat;
    public final StallDetector stallDetector;
    public final ActionRunnable clockRunnable;
    public final ActionRunnable catalogRefreshRunnable;
    public int backPressCount;
    public final CpuStatsPoller artworkCache;
    public String lastManifestKey;
    public String cacheKey;
    public final LinkedHashMap sourceCache;
    public int lastAudioIndex;
    public int selectedSubtitleIndex;
    public String currentGroupName;
    public int channelStepDirection;
    public int[] savedPosition;
    public String lastError;
    public String downloadMessage;
    public int backgroundMode;
    public int pendingChannelIndex;
    public long videoQueueDelayMs;
    public final ViewSwapHelper viewSwapHelper;
    public final long[] frameTimes;
    public long sampleStartedAt;
    public final SyncedMap catalogCache;
    public final LinkedHashMap cache;
    public volatile String remoteCatalogUrl;
    public volatile String remoteCatalogId;
    public volatile long remoteRevision;
    public volatile long remoteChannelRevision;
    public volatile long remoteSourceRevision;
    public volatile long remoteVolumeRevision;
    public volatile long remotePlaybackRevision;
    public volatile long remoteSettingsRevision;
    public volatile int remoteGroupIndex;
    public volatile int remoteChannelIndex;
    public final AtomicInteger remoteGeneration;
    public volatile int lastCatalogVersion;
    public String lastGroupKey;
    public final Poller statsPoller;
    public final Poller clockPoller;

    /** Builds a stable lookup key for a channel inside its group. */
    public static String buildChannelKey(ChannelGroup group, ChannelInfo2 channel) {
        // Type-4 groups are keyed by the channel's own key when it has one; every other channel
        // gets a composite key.
        if (group.type == 4) {
            String key = channel.key;
            if (key != null) {
                return key;
            }
        }
        // The URL part prefers sourceUrl, then url, then rawUrl. rawUrl is taken even when it is
        // empty.
        String url = channel.sourceUrl;
        if (url == null || url.length() == 0) {
            url = channel.url;
        }
        if (url == null || url.length() == 0) {
            String rawUrl = channel.rawUrl;
            if (rawUrl != null) {
                url = rawUrl;
            }
        }
        return new StringBuilder().append(group.name).append("\u001f").append(channel.name).append("\u001f")
                .append(url == null ? "" : url).toString();
    }

    public static String getMediaTitle(MainActivity activity, IMediaPlayer mediaPlayer, boolean backupPlayback) {
        if (activity.audioOnly2) {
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
            activity.controlsPanel.removeCallbacks(activity.hideControlsRunnable);
            return;
        }
        activity.cancelAutoHide();
    }

    public static int findSourceIndex(int fallback, String key, ChannelInfo2[] channels) {
        for (int index = 0; index < channels.length; index++) {
            if (describeSource(channels[index]).equals(key)) {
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

    public static boolean needsHlsWorkaround(int sdkInt, String url) {
        // Applies only on API level 15 or lower.
        return sdkInt <= 15 && isHlsUrl(url);
    }

    /** Drops the remote catalog and falls back to the local one. */
    public static void abandonRemoteCatalog(MainActivity activity, String message) {
        // Returns early when no remote catalog is set, so repeated calls do nothing.
        // remoteCatalogUrl must be non-null here.
        if (activity.remoteCatalogUrl.length() == 0) {
            return;
        }
        // Record whether a catalog task existed before the state below is torn down.
        activity.hadCatalogTask = activity.catalogTask != null;
        // Capture the id before it is cleared, so the store entry removed below is the old
        // catalog's.
        String catalogId = activity.remoteCatalogId;
        activity.remoteCatalogUrl = "";
        SyncedMap catalogCache = activity.catalogCache;
        synchronized (catalogCache) {
            ((HashMap) catalogCache.map).clear();
        }
        StatusPanel panel = activity.statusPanel;
        if (panel != null) {
            int generation = panel.generation.get();
            // The update is posted with the panel's current generation value.
            panel.handler.post(new StatusPanelUpdate(panel, generation, 2));
        }
        activity.remoteCatalogId = "";
        CatalogStore store = activity.catalogStore;
        if (store != null) {
            store.remove(catalogId);
        }
        activity.videoContainer.removeCallbacks(activity.catalogRefreshRunnable);
        activity.resetMouseCursor(true);
        activity.hideMouseCursor();
        activity.remoteRequestAt = 0L;
        activity.remoteResponseAt = 0L;
        activity.remoteAppliedAt = 0L;
        activity.remoteFailedAt = 0L;
        // Revisions reset to -1 and timestamps to 0, the same values used for "nothing received".
        activity.remoteRevision = -1L;
        activity.remoteChannelRevision = -1L;
        activity.remoteSourceRevision = -1L;
        activity.remoteVolumeRevision = -1L;
        activity.remotePlaybackRevision = -1L;
        activity.remoteSettingsRevision = -1L;
        activity.remoteUpdatedAt = 0L;
        activity.remoteGroupIndex = -1;
        activity.remoteChannelIndex = -1;
        activity.remoteChannel = null;
        // Bumping both generation counters makes any value captured under the old generation
        // compare unequal.
        activity.remoteGeneration.incrementAndGet();
        // Removes the saved remote_catalog_url so it is no longer stored.
        activity.getSharedPreferences("tv_player", 0).edit().remove("remote_catalog_url").apply();
        activity.catalogGeneration++;
        // Playback is stopped and the error cleared before the local catalog load starts.
        activity.resetSession();
        activity.stopPlayback(false);
        activity.clearErrorOnUi();
        activity.startCatalogLoad(true);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, message, 1).show();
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
        return buildScriptsJson(array);
    }

    public static int findChannelIndex(ChannelGroup group, ChannelInfo2 channel) {
        if (group != null) {
            ChannelInfo2[] channels = group.channels;
            if (channels != null && channel != null) {
                // Matching tries identity of entry first, then a non-empty id, then the name.
                // channel.name must be non-null for the last pass.
                for (int index = 0; index < channels.length; index++) {
                    if (isSameEntry(channels[index], channel)) {
                        return index;
                    }
                }
                String id = channel.id;
                if (id != null && id.length() > 0) {
                    for (int index = 0; index < channels.length; index++) {
                        if (id.equals(channels[index].id)) {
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

    public static int findChannelByRef(ChannelGroup group, ChannelRef ref) {
        if (group != null) {
            ChannelInfo2[] channels = group.channels;
            if (channels != null) {
                // ref, ref.id and ref.name must be non-null. Id wins over name, and an empty id or
                // name skips that pass.
                if (ref.id.length() > 0) {
                    for (int index = 0; index < channels.length; index++) {
                        String id = channels[index].id;
                        if (ref.id.equals(id)) {
                            return index;
                        }
                    }
                }
                String name = ref.name;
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

    public static void mergeVideoStats(VideoStats target, VideoStats latest) {
        // The size is taken only while the target has none and the latest sample has both
        // dimensions positive. The codec fields below are always overwritten, even with empty
        // values.
        if (target.width <= 0 || target.height <= 0) {
            int width = latest.width;
            if (width > 0) {
                int height = latest.height;
                if (height > 0) {
                    target.width = width;
                    target.height = height;
                }
            }
        }
        target.codecName = latest.codecName;
        target.profile = latest.profile;
        target.level = latest.level;
        target.pixelFormat = latest.pixelFormat;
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

    public static String formatFps(VideoStats stats) {
        String none = "--";
        String decoded = stats.decodeFpsUnknown ? "--" : String.valueOf(Math.round(stats.decodeFps));
        float rendered = stats.renderFps;
        if ("interlaced".equals(stats.format.scanType)) {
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

    public static JSONObject buildTrackJson(TrackInfo track, int index, int number, String prefix, boolean selected)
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
        String fullLabel = info.length() > 0 && (language.length() == 0 || track.type == 1)
                ? label + " \u00b7 " + info : label;
        return new JSONObject().put("index", index).put("label", fullLabel).put("language", language).put("info", info)
                .put("selected", selected);
    }

    public final void applyStatsVisibility() {
        View view = statsView;
        if (view != null) {
            // 0 is VISIBLE and 8 is GONE.
            view.setVisibility(showStats ? 0 : 8);
            // Sizes are floored at 1 so a container that has not been laid out yet does not pass
            // 0.
            updateSubtitleLayout(Math.max(1, videoContainer.getWidth()), Math.max(1, videoContainer.getHeight()));
            if (showStats) {
                updatePlaybackStats();
            }
        }
    }

    public final void updateSystemBarInsets() {
        float density = getResources().getDisplayMetrics().density;
        // The fallbacks are 24dp and 40dp, each plus a 12dp margin. At density 2.0 the status bar
        // fallback gives 48 + 24 = 72px.
        int margin = Math.round(12.0F * density);
        statusBarInset = getSystemDimen(Math.round(24.0F * density), "status_bar_height") + margin;
        navigationBarInset = getSystemDimen(Math.round(density * 40.0F), "navigation_bar_height") + margin;
    }

    public final int qualityLevel() {
        // "low" and "auto" map to 0 and "balanced" to 1. Any other value, including null, maps to
        // 2.
        if (!"low".equals(qualityMode) && !"auto".equals(qualityMode)) {
            if ("balanced".equals(qualityMode)) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public final void moveSelection(int direction) {
        // retryCount is incremented on every call, whichever list moves.
        retryCount++;
        if (channelList.hasFocus()) {
            int next = listState.moveSelection(
                    channelList,
                    ChannelGuide.groupList.length,
                    groupIndex,
                    direction,
                    measureListItemHeight(channelList)
            );
            // The group only changes when the navigator returns a different valid index.
            if (next >= 0 && next != groupIndex) {
                selectChannel2(next);
                ListNavigator navigator = listState;
                int length = ChannelGuide.groupList.length;
                if (navigator.scrollPending && length > 0) {
                    navigator.scheduleScroll(length);
                }
            }
            return;
        }
        // The program list also takes navigation while paused with EPG enabled, even without
        // focus.
        if (epgList.hasFocus() || paused && epgEnabled) {
            int selectedIndex = Math.max(0, channelAdapter2.currentIndex());
            channelListTracker.moveSelection(
                    epgList,
                    channelAdapter2.programs.size(),
                    selectedIndex,
                    direction,
                    measureListItemHeight(epgList)
            );
            clearSelection();
            updateProgramTitle();
            return;
        }
        ChannelInfo2[] sourceArray = ChannelGuide.groupList[groupIndex].channels;
        setSubListVisible(false);
        int position = channelList2.getSelectedItemPosition();
        // With no selected item, fall back to the checked one, then to 0.
        if (position < 0) {
            position = channelList2.getCheckedItemPosition();
        }
        int selected = groupSelection.moveSelection(channelList2, sourceArray.length, Math.max(0, position), direction, measureListItemHeight(channelList2));
        if (selected >= 0) {
            channelAdapter.setSelectedPosition(selected);
            updateEpisodeList(selected);
            updateChannelHighlight();
            saveSourceListPosition();
        }
    }

    public final void resetSampling() {
        sampleCount = 0;
        sampleTotal = 0;
        // -1 marks "no sampling window started".
        sampleStartedAt = -1L;
        sampleCounter = null;
    }

    public final void showMessageAsync(String title, String message) {
        runOnUiThread(new MessageRunnable(this, title, message, 1));
    }

    public final void applyMuteState() {
        IMediaPlayer player = mediaPlayer;
        if (player != null) {
            float volume;
            // Either mute flag silences output.
            if (!userMuted && !backgroundMuted) {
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
        TextView view = channelInfoView;
        if (view == null) {
            return;
        }
        TextView title = channelTitleView;
        // Unit 0 is pixels, matching getTextSize.
        view.setTextSize(0, title.getTextSize());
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
        refreshTitleLayout();
    }

    /** Follows a swipe: previews the adjacent channel's artwork in radio mode, else moves the views. */
    public final void onSwipeDrag(float deltaX, float deltaY) {
        // In artwork mode only a purely vertical drag previews. Dragging up previews the next
        // channel, dragging down the previous one.
        if (isArtworkVisible() && deltaX == 0.0F) {
            int[] result = findAdjacentSource(channelGroupIndex, channelIndex2, deltaY < 0.0F ? 1 : -1);
            ChannelInfo2 adjacentSource;
            if (result == null) {
                adjacentSource = null;
            } else {
                adjacentSource = ChannelGuide.groupList[result[0]].channels[result[1]];
            }
            boolean hasSource = adjacentSource != null && canPlayChannel(adjacentSource, 0);
            // An empty artwork source tells the preview there is no playable neighbour.
            String artworkSource = hasSource ? adjacentSource.artworkUrl : "";
            AudioArtworkView artworkView = audioArtworkView;
            Bitmap bitmap = CpuStatsPoller.getBitmap(artworkSource);
            RadioUi radioUi = artworkView.radioUi;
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
        boolean restore = !swipeHandled && (swipeDragging && !swipeCommitted || swipeAborted);
        swipeStarted = false;
        swipeDragging = false;
        swipeAborted = false;
        swipeHandled = false;
        swipeHorizontal = false;
        if (!channelSwitching && !gestureLocked && restore) {
            if (isArtworkVisible()) {
                // A pending channel change or a running transition leaves the views where they
                // are, including the video views below.
                if (pendingChannelIndex >= 0) {
                    return;
                }
                RadioUi radioUi = audioArtworkView.radioUi;
                if (radioUi != null && radioUi.isTransitionRunning()) {
                    return;
                }
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                RadioUi slideUi = audioArtworkView.radioUi;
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
        if (urls.length > 1 && urlIndex < urls.length) {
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
        cancelTimeout();
        resetPendingSelection();
        stopPlayback(showAudioCover(channel));
        releasePlayer();
        clearErrorOnUi();
        showMessageOnUi(channel.name, "HTTP 403\uff1a\u670d\u52a1\u5668\u62d2\u7edd\u8bbf\u95ee\uff0c\u53ef\u80fd\u9700\u8981\u6388\u6743\u6216\u94fe\u63a5\u5df2\u8fc7\u671f");
        Toast.makeText(this,
                "\u8bf7\u66f4\u65b0\u6388\u6743\u5730\u5740\uff0c\u6216\u4ece\u539f\u7f51\u9875\u91cd\u65b0\u55c5\u63a2\u8d44\u6e90",
                1).show();
    }
}
