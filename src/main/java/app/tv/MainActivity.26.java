package app.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import xiao.bu.tv.radio.RadioUi;

/**
 * Main player screen, and also the remote host and overlay host and listener. The volatile fields
 * are the ones read or written outside the UI thread.
 */
public final class MainActivity extends Activity implements RemoteHost, overlay.Host, overlay.Listener {
    public View infoPanel;
    public boolean resumePending;
    public SourceManager sourceManager;
    public volatile String decoderMode;
    public long switchStartTime;
    public View menuPanel;
    public long lastInputTime;
    public TextView speedText;
    public WebSourceView webSourceView;
    public long sourceSerial;
    public volatile String statusMessage;
    public volatile LinkedHashSet failedSources;
    public TextView detailText;
    public volatile String selectedAudio;
    public TextView overlayText;
    public volatile AbstractMediaPlayer player;
    public long lastTick;
    public int retryCount;
    public long lastSeekTime;
    public long lastBufferTime;
    public int bufferPercent;
    public boolean decoderSwitchEnabled;
    public boolean videoReady;
    public volatile int playRequestId;
    public boolean seeking;
    public boolean decoderSwitched;
    public boolean timeshiftActive;
    public ListView groupList;
    public boolean userPaused;
    public ListView channelList;
    public Channel playingChannel;
    public int playbackGeneration;
    public boolean playbackStopped;
    public ListView entryList;
    public volatile String playingUrl;
    public int groupIndex;
    public boolean awaitingStart;
    public View entryPanel;
    public int channelIndex;
    public boolean stalled;
    public boolean entryPanelOpen;
    public int sourceIndex;
    public TextView entryHeader;
    public TextView menuTitle;
    public Toast toast;
    public long lastClickTime;
    public AudioArtworkView artworkView;
    public String directUrl;
    public int aspectMode;
    public volatile boolean released;
    public TextView emptyEntryText;
    public boolean infoPanelSuppressed;
    public long lastEpgUpdate;
    public volatile boolean recording;
    public GroupAdapter groupAdapter;
    public boolean started;
    public volatile boolean showSpeed;
    public EntryAdapter entryAdapter;
    public volatile boolean showStats;
    public float switchFrameRate;
    public ExtraGroup extraGroup;
    public int loadState;
    public String lastKey;
    public volatile String proxyHost;
    public boolean reverseOrder;
    public Channel[] channels;
    public EpgManager epgManager;
    public boolean closeWebPrompt;
    public View backPrompt;
    public boolean audioOnly;
    public long lastRefresh;
    public TextView backPromptText;
    public boolean nightMode;
    public volatile StreamSession streamSession;
    public long pauseTime;
    public Button backPromptButton;
    public DecoderSwitch pendingDecoderSwitch;
    public boolean entryFocused;
    public long firstFrameTime;
    public SleepTimer sleepTimer;
    public KeyMapper keyMapper;
    public Channel previousChannel;
    public boolean webChannelActive;
    public boolean menuLocked;
    public WebChannel webChannel;
    public IjkMediaPlayer primaryPlayer;
    public boolean keepScreenOn;
    public volatile long bytesLoaded;
    public SettingsPanel settingsPanel;
    public EpgLoader epgLoader;
    public WebChannel pendingWebChannel;
    public IjkMediaPlayer secondaryPlayer;
    public boolean webMode;
    public VideoInfo videoInfo;
    public boolean menuVisible;
    public int focusedGroup;
    public boolean firstStart;
    public View videoContainer;
    public overlay.Renderer renderer;
    public final ListPositionKeeper channelScroll = new ListPositionKeeper();
    public final ListPositionKeeper entryScroll = new ListPositionKeeper();
    public final LinkedHashMap channelPositions = new LinkedHashMap<>();
    public final LinkedHashMap entryPositions = new LinkedHashMap<>();
    public String channelPositionKey = "";
    public String entryPositionKey = "";
    public final ActivityTask infoPanelHider = new ActivityTask(this, 11);
    public final ActivityTask backPromptHider = new ActivityTask(this, 13);
    public final ActivityTask periodicTask = new ActivityTask(this, 17);
    public final ActivityTask statsRefresher = new ActivityTask(this, 26);
    public final SimpleDateFormat dateFormat;
    public final SimpleDateFormat timeFormat;
    public final SimpleDateFormat clockFormat;
    public volatile boolean extraGroupEnabled;
    public int textColor;
    public int accentColor;
    public String deviceName;
    public final Object playerLock;
    public final InputDispatcher inputDispatcher;
    public final ActivityTask keyRepeatTask;
    public final Scheduler scheduler;
    public final Object stateLock;
    public String userAgent;
    public String localAddress;
    public String deviceId;
    public final LinkedHashMap requestHeaders;
    public int screenWidth;
    public int screenHeight;
    public String webStartUrl;
    public String webChannelName;
    public String webUserAgent;
    public int[] keyBuffer;
    public String webGroupName;
    public String webChannelUrl;
    public int reconnectCount;
    public int readyRequestId;
    public int pendingSeek;
    public int aspectIndex;
    public long lastOverlayUpdate;
    public final EpgCache epgCache;
    public final long[] timestamps;
    public final Object epgLock;
    public final LinkedHashMap epgEntries;
    public CountDownLatch initLatch;
    public volatile String receiverUrl;
    public volatile long lastSpeedSample;
    public volatile int speedKbps;
    public float fontScale;
    public String channelNumberInput;
    public final Paint measurePaint;
    public int timedRequestId;
    public final StartupTimer startupTimer;
    public int firstFrameRequestId;
    public final FrameRateDetector stutterDetector;
    public int decoderSwitchRequestId;
    public String decoderPrefKey;
    public final FrameRateDetector confirmDetector;
    public final StallTracker stallTracker;
    public final BitrateMeter bitrateMeter;

    public final void putWebChannelState(JSONObject object) throws JSONException {
        WebSourceView view = webSourceView;
        int webSourceShown;
        // The web source view takes precedence over the web channel. With neither showing, nothing
        // is written.
        if (view != null && view.isShowing()) {
            webSourceShown = 1;
        } else {
            webSourceShown = 0;
        }
        int webChannelShown = webSourceShown == 0 && webChannelActive && webChannel != null ? 1 : 0;
        if (webSourceShown == 0 && webChannelShown == 0) {
            return;
        }
        int[] position = getChannelPosition();
        // Web entries always report zero sources.
        object.put("name", webSourceShown != 0 ? webSourceView.getChannelName() : webChannelName)
                .put("group", webSourceShown != 0 ? webSourceView.getGroupName() : webGroupName)
                .put("channelUrl", webSourceShown != 0 ? webSourceView.getChannelUrl() : webChannelUrl)
                .put("channelType", "web").put("groupIndex", position[0])
                .put("channelIndex", position[1]).put("sourceCount", 0).put("sourceIndex", 0);
    }

    public final Paint textPaint(float sizeSp) {
        Paint paint = this.measurePaint;
        // Unit 2 is sp, scaled by fontScale. The same Paint object is returned each time, so its
        // size holds only until the next call.
        paint.setTextSize(TypedValue.applyDimension(2, sizeSp * fontScale, getResources().getDisplayMetrics()));
        return paint;
    }

    public final void focusEntryList() {
        if (entryPanelOpen && entryAdapter.entries.size() != 0) {
            entryFocused = true;
            setMenuFocus(false);
            entryList.requestFocusFromTouch();
            entryList.requestFocus();
            if (entryAdapter.entries.size() > 0) {
                int checkedItemPosition = entryList.getCheckedItemPosition();
                ListPositionKeeper keeper = entryScroll;
                // The position falls back from the keeper's selection to the checked item, then to
                // the adapter's current index, and is never below 0.
                int selected = keeper.selectedOr(checkedItemPosition);
                int position = selected < 0 ? Math.max(0, entryAdapter.currentIndex()) : selected;
                int firstVisiblePosition = entryList.getFirstVisiblePosition();
                // An active keeper's remembered first row is used instead of the list's.
                int first = keeper.active ? keeper.firstVisible : firstVisiblePosition;
                ListView view = entryList;
                int size = entryAdapter.entries.size();
                int inset = listTopInset(entryList);
                entryScroll.restore(view, size, position, first, inset);
                updateEntrySelection();
                return;
            }
            emptyEntryText.setFocusableInTouchMode(true);
            emptyEntryText.requestFocus();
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
            Channel[] channels = this.channels;
            if (channels != null && channels.length != 0) {
                View view = menuPanel;
                // The position is saved only while the menu is on screen, so a hidden list does
                // not overwrite it.
                if (view != null && view.isShown()) {
                    int selectedItemPosition = channelList.getSelectedItemPosition();
                    ListPositionKeeper keeper = this.channelScroll;
                    // The keeper's own selection wins, then the list's selected item, then the
                    // checked item.
                    int selected = keeper.selectedOr(selectedItemPosition);
                    if (selected < 0) {
                        selected = channelList.getCheckedItemPosition();
                    }
                    if (selected >= 0) {
                        Channel[] current = this.channels;
                        // An index past the current array is dropped.
                        if (selected < current.length) {
                            ListPosition position = new ListPosition();
                            position.selected = selected;
                            // The index and the channel key are both stored, so the position can
                            // still be found by key if the list changes.
                            position.selectedKey = channelKey(current[selected]);
                            int length = this.channels.length;
                            int firstVisiblePosition = channelList.getFirstVisiblePosition();
                            // first is clamped to 0..length-1. For example, length 10 and a first
                            // visible row of 12 give 9.
                            int first = position.first = Math.max(0, Math.min(length - 1, keeper.active ? keeper.firstVisible : firstVisiblePosition));
                            position.firstKey = channelKey(this.channels[first]);
                            View childAt = channelList.getChildAt(0);
                            // The offset is the top of the first visible child minus the top
                            // padding. It is negative when that row is scrolled partly out.
                            position.offset = childAt == null ? 0 : childAt.getTop() - channelList.getPaddingTop();
                            // hasSelection records only whether the keeper itself held a
                            // selection.
                            position.hasSelection = keeper.selectedOr(-1) >= 0;
                            storeListPosition(channelPositions, channelPositionKey, position);
                        }
                    }
                }
            }
        }
    }

    public final void showBackPrompt(boolean closeWebPrompt) {
        SettingsPanel panel = this.settingsPanel;
        if (panel != null) {
            panel.dismiss();
        }
        // The flag picks both the text and the button label; true means the prompt is about
        // closing the web view.
        this.closeWebPrompt = closeWebPrompt;
        backPromptText.setText(closeWebPrompt ? app.tv.R.string.press_back_again_to_close_web : app.tv.R.string.back_navigation_prompt);
        backPromptButton.setText(closeWebPrompt ? app.tv.R.string.cancel : app.tv.R.string.confirm);
        View prompt = backPrompt;
        ActivityTask hider = this.backPromptHider;
        // Removing the pending hider first restarts the 5 s timeout on every show.
        prompt.removeCallbacks(hider);
        backPrompt.setVisibility(0);
        backPrompt.bringToFront();
        hideOverlays();
        backPromptButton.requestFocus();
        backPrompt.postDelayed(hider, 5000L);
    }

    public final int dp(int value) {
        // For example, 10 at density 1.5 gives 15.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void jumpToChannelNumber() {
        if (channelNumberInput.length() != 0) {
            String input = channelNumberInput;
            // The input is cleared before the search, so a number that is not found does not stay
            // in the buffer.
            clearChannelNumber();
            Channel[] allChannels = Catalog.channels;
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
                groups: for (; group < Catalog.groups.length; group++) {
                    ChannelGroup channelGroup = Catalog.groups[group];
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
            groupIndex = position[0];
            selectChannel(position[1], 0);
        }
    }

    public final void onVideoReady(tv.danmaku.ijk.media.player.c_2 source, Channel channel, int requestId, boolean firstFrame) {
        // Callbacks from a replaced player or an older request are ignored.
        if (player == source && requestId == playRequestId) {
            // first-frame is logged once per request, even if the player reports it again.
            if (firstFrame && this.firstFrameRequestId != requestId) {
                this.firstFrameRequestId = requestId;
                logSwitchStage(requestId, "first-frame");
            }
            // Ready handling runs once until videoReady is cleared.
            if (!videoReady) {
                // Readiness reported without a first-frame event is logged as inferred.
                if (!firstFrame) {
                    logSwitchStage(requestId, "video-ready-inferred");
                }
                videoReady = true;
                firstFrameTime = SystemClock.elapsedRealtime();
                readyRequestId = requestId;
                onLoadReady(requestId);
                updateLoadingState();
                onRequestReady(requestId);
                onChannelPlaying(channel, requestId);
                updateStatus();
                scheduleEpgRefresh();
            }
        }
    }

    public final void saveEntryListPosition() {
        if (entryList != null) {
            EntryAdapter adapter = this.entryAdapter;
            // Nothing is saved for an empty adapter, an empty key, or a list not on screen.
            if (adapter != null && adapter.entries.size() != 0 && entryPositionKey.length() != 0 && entryList.isShown()) {
                int selectedItemPosition = entryList.getSelectedItemPosition();
                ListPositionKeeper keeper = entryScroll;
                int selected = keeper.selectedOr(selectedItemPosition);
                if (selected < 0) {
                    selected = entryList.getCheckedItemPosition();
                }
                ListEntry item = this.entryAdapter.getItem(selected);
                // Nothing is saved when getItem gives null for the resolved position.
                if (item != null) {
                    ListPosition position = new ListPosition();
                    position.selected = selected;
                    // Entries are keyed by their id as a string.
                    position.selectedKey = Long.toString(item.id);
                    int size = this.entryAdapter.entries.size();
                    int firstVisiblePosition = entryList.getFirstVisiblePosition();
                    int first = position.first = Math.max(0, Math.min(size - 1, keeper.active ? keeper.firstVisible : firstVisiblePosition));
                    position.firstKey = Long.toString(this.entryAdapter.getItem(first).id);
                    View childAt = entryList.getChildAt(0);
                    position.offset = childAt == null ? 0 : childAt.getTop() - entryList.getPaddingTop();
                    position.hasSelection = keeper.selectedOr(-1) >= 0;
                    storeListPosition(entryPositions, entryPositionKey, position);
                }
            }
        }
    }

    public final void showToast(String text) {
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
        }
        (this.toast = Toast.makeText(this, text, 1)).show();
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
        videoContainer.removeCallbacks(statsRefresher);
        layoutVideo(videoContainer.getWidth(), videoContainer.getHeight());
        speedText.setVisibility(showSpeed ? 0 : 8);
        detailText.setVisibility(8);
        updateRendering();
        refreshStats();
        // The refresher is posted only while speed or stats are shown.
        if (!showSpeed && !showStats) {
            return;
        }
        videoContainer.post(statsRefresher);
    }

    public final void onLoadReady(int requestId) {
        // Timing is logged only for the current request, and only when it is the one being timed.
        if (requestId == playRequestId && requestId == timedRequestId && switchStartTime > 0L) {
            StartupTimer timer = startupTimer;
            int alreadyReady;
            // The timer is checked under its own lock. A readyTime of 0 or more for this request
            // means load-ready was already logged, so it is logged once.
            synchronized (timer) {
                alreadyReady = requestId == timer.requestId && timer.readyTime >= 0L ? 1 : 0;
            }
            if (alreadyReady == 0) {
                logSwitchStage(requestId, "load-ready");
                Log.i("MainActivity", "Channel startup timing request=" + requestId + " " + startupTimer.summary(requestId));
                if (isOverlayEnabled()) {
                    updateOverlay();
                    return;
                }
            }
        }
    }

    // Switches decoders for 1080i streams near 25 fps; on live HLS the switch waits for the next segment.
    public final boolean maybeSwitchDecoder(VideoInfo info) {
        // Checks run only above API 19, once video is ready, with an IjkMediaPlayer and no switch
        // already pending.
        if (Build.VERSION.SDK_INT > 19 && decoderSwitchEnabled && videoReady && player instanceof IjkMediaPlayer && pendingDecoderSwitch == null) {
            boolean confirming;
            // Confirming means this request already switched at a known frame rate and the result
            // is being verified. Otherwise a request that already switched is not checked again.
            if (decoderSwitchRequestId == playRequestId && switchFrameRate > 0.0F && decoderSwitched) {
                confirming = true;
            } else {
                confirming = false;
            }
            int hardwareDecoder;
            if (info.decoderKind == 2) {
                hardwareDecoder = 1;
            } else {
                hardwareDecoder = 0;
            }
            if (confirming || decoderSwitchRequestId != playRequestId) {
                int interlaced1080;
                float frameRate;
                // Only auto mode qualifies, and only on the hardware decoder unless confirming.
                // Audio-only, stalled, paused and timeshifted playback are excluded, as are rates
                // outside 24 to 26 fps.
                if ("auto".equals(decoderMode) && (confirming || hardwareDecoder != 0) && !audioOnly && !stalled && player.isPlaying() && !isTimeshifting() && info.height == 1080
                        && "interlaced".equals(info.format.scanType) && (frameRate = info.frameRate) >= 24.0F && frameRate <= 26.0F) {
                    interlaced1080 = 1;
                } else {
                    interlaced1080 = 0;
                }
                float rememberedRate;
                if (interlaced1080 != 0 && hardwareDecoder != 0) {
                    // The remembered rate is read only on the hardware decoder with a 1080i stream
                    // near 25 fps. Any stored value above zero skips stutter detection.
                    this.decoderPrefKey = buildDecoderPrefKey(info);
                    rememberedRate = getSharedPreferences("tv_player", 0).getFloat(this.decoderPrefKey, 0.0F);
                } else {
                    rememberedRate = 0.0F;
                }
                long cachedDuration;
                long currentPosition;
                if (interlaced1080 != 0) {
                    IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) player;
                    currentPosition = ijkPlayer.getCurrentPosition();
                    cachedDuration = ijkPlayer.getVideoCachedDuration();
                } else {
                    cachedDuration = 0L;
                    currentPosition = 0L;
                }
                // While confirming, the expected rate comes from the measured display rate: below
                // 95% of the rate used for the switch it is 25, otherwise 50. With switchFrameRate
                // 50 the cutoff is 47.5, so a display rate of 25 expects 25.
                float targetRate = confirming ? info.displayRate < switchFrameRate * 0.95F ? 25.0F : 50.0F : info.displayRate;
                // A confirmed switch is stored under the per-stream key, so later plays of the
                // same stream can switch without waiting for stutter. The detector is fed only
                // once at least 300 ms of video is cached.
                if (confirming && this.confirmDetector.check(player, SystemClock.elapsedRealtime(), currentPosition,
                        interlaced1080 != 0 && cachedDuration >= 300L, info.displayRate >= 40.0F ? 25.0F : 50.0F)) {
                    getSharedPreferences("tv_player", 0).edit().putFloat(this.decoderPrefKey, switchFrameRate).apply();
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
                if (useRemembered || this.stutterDetector.check(player, SystemClock.elapsedRealtime(), currentPosition,
                        interlaced1080 != 0 && cachedDuration >= 300L && info.displayRate >= 1.0F, targetRate)) {
                    Channel channel = playingChannel;
                    String url = playingUrl;
                    if (channel != null && url != null) {
                        AbstractMediaPlayer currentPlayer = player;
                        int requestId = playRequestId;
                        StreamSession session = this.streamSession;
                        long duration = player.getDuration();
                        String noPlaylist = null;
                        long[] switchPoint;
                        // On a live HLS stream (duration not positive), the switch waits for the
                        // next segment boundary. Segment durations are added up from firstSequence
                        // until they pass the current position. For example, three 6000 ms
                        // segments and a position of 13000 reach 18000 at the third, so the switch
                        // lands on firstSequence+3 with 5000 ms left.
                        if (duration <= 0L && this.streamSession != null && isHlsUrl(url)) {
                            SegmentTimeline timeline = this.streamSession.timeline;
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
                                                Long segmentDuration = (Long) timeline.durations.get(sequence);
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
                        String playlistUrl = switchPoint != null ? this.streamSession.timeline.playlistUrl() : noPlaylist;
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
                        float rate = useRemembered ? rememberedRate : info.displayRate;
                        DecoderSwitch decoderSwitch = new DecoderSwitch(this, currentPlayer, requestId, session, switchPosition, deadline, confirming, rate, info, useRemembered, switchSequence, playlistUrl, channel, url);
                        // A scheduled switch is held in pendingDecoderSwitch, which blocks every
                        // later check at the top of this method until it is cleared.
                        if (switchPoint != null) {
                            pendingDecoderSwitch = decoderSwitch;
                            Log.i("MainActivity",
                                    "Scheduling decoder change at next HLS sequence=" + switchSequence + " remainingMs=" + switchPoint[1]);
                            this.videoContainer.postDelayed(decoderSwitch, switchPoint[1]);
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
        SharedPreferences.Editor editor = getSharedPreferences("tv_player", 0).edit()
                .putString(audio ? PrefKeys.forUrl("audio", playingUrl) : "media_subtitle_global", value);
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
        StreamSession session = this.streamSession;
        int visible = 0;
        // Rendering is off when the overlay cannot render. It stays on only while the player is a
        // c_2.
        if (session != null && !canRenderOverlay()) {
            this.streamSession.renderEnabled = false;
        } else if (this.streamSession != null) {
            if (player instanceof tv.danmaku.ijk.media.player.c_2) {
                this.streamSession.enableRendering();
            } else {
                this.streamSession.renderEnabled = false;
            }
        }
        View view = overlayText;
        if (view != null) {
            view.setVisibility(!isOverlayEnabled() ? 8 : visible);
            // The size is kept at least 1, so a container not yet laid out never gives zero.
            resizeRenderer(Math.max(1, videoContainer.getWidth()), Math.max(1, videoContainer.getHeight()));
            if (isOverlayEnabled()) {
                layoutVideo(videoContainer.getWidth(), videoContainer.getHeight());
                updateOverlay();
            }
        }
    }

    public final void onPlaybackStopped() {
        playbackStopped = true;
        awaitingStart = true;
        stalled = false;
        // playbackGeneration changes on every stop.
        playbackGeneration++;
        StallTracker tracker = this.stallTracker;
        // A value of -1 means no sample, so both meters start over on the next playback.
        tracker.lastSample = -1L;
        tracker.firstSample = -1L;
        BitrateMeter meter = this.bitrateMeter;
        meter.lastValue = -1L;
        meter.lastTime = -1L;
        meter.startTime = -1L;
        meter.measured = false;
        meter.text = "";
        updateLoadingState();
        AudioArtworkView artwork = artworkView;
        if (artwork != null) {
            artwork.setPlaying(false);
        }
        updateStatus();
        updateOverlay();
        updateControls();
    }

    public final String artworkKey() {
        // Returns the empty string unless audio-only playback has a cover. The key includes
        // playbackKey, so it changes with the request, channel and source.
        if (audioOnly) {
            AudioArtworkView artwork = artworkView;
            if (artwork != null) {
                RadioUi radioUi = artwork.radioUi;
                if ((radioUi != null ? radioUi.cover() : artwork.cover) != null) {
                    return playbackKey() + ":" + artworkView.coverId;
                }
            }
        }
        return "";
    }

    public final JSONObject recordingInfo(Channel channel) throws JSONException {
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
                    if (isLocalAddress(lower) || isMulticastAddress(lower) || lower.startsWith("udp://") || lower.startsWith("rtp://")) {
                        direct = 1;
                        break check;
                    }
                }
                // Other URLs are direct only when they equal directUrl for the playing channel.
                if (playingChannel != channel || !url.equals(directUrl)) {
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
        return new JSONObject().put("available", hasUrl != 0 && (direct != 0 || streamSession != null) ? true : fallback).put("sourceIndex", sourceIndex)
                .put("sourceMode", direct != 0 ? "direct" : "proxy").put("sourceUrl", direct == 0 ? "" : url)
                .put("playlistPath", "/api/recording/playlist");
    }

    public final void showInfoPanel() {
        refreshInfoState();
        if (isWebSourceShown()) {
            infoPanel.setVisibility(8);
            return;
        }
        AudioArtworkView artwork = artworkView;
        if (artwork != null) {
            RadioUi radioUi = artwork.radioUi;
            // The panel stays hidden during a radio transition, or while paused with a pending
            // seek; infoPanelSuppressed records this.
            if (radioUi != null && radioUi.isTransitionRunning() || isPlaybackPaused() && pendingSeek >= 0) {
                infoPanelSuppressed = true;
                infoPanel.removeCallbacks(infoPanelHider);
                infoPanel.setVisibility(8);
                return;
            }
        }
        infoPanelSuppressed = false;
        // The panel is not shown over the menu or an open settings panel.
        if (menuPanel.getVisibility() != 0) {
            SettingsPanel panel = this.settingsPanel;
            if (panel == null || !panel.isShowing()) {
                updateInfoPanel();
                // Alpha and translation are reset so the panel appears fully in place when made
                // visible.
                if (infoPanel.getVisibility() != 0) {
                    infoPanel.setAlpha(1.0F);
                    infoPanel.setTranslationY(0.0F);
                    infoPanel.setVisibility(0);
                }
            }
        }
    }

    public final void applyExtraGroupState() {
        boolean enabled = extraGroupEnabled;
        boolean fallback = false;
        // Disabling the extra group also closes its panel, so enabling it again starts with the
        // panel closed.
        if (!enabled) {
            entryPanelOpen = false;
        }
        View header = this.entryHeader;
        if (header != null) {
            header.setVisibility(extraGroupEnabled ? 0 : 8);
        }
        if (entryPanel != null) {
            setEntryPanelVisible(extraGroupEnabled && entryPanelOpen ? true : fallback);
        }
        GroupAdapter adapter = groupAdapter;
        if (adapter != null) {
            // The adapter drops the extra group while it is disabled.
            adapter.extraGroup = extraGroupEnabled ? extraGroup : null;
            groupAdapter.notifyDataSetChanged();
        }
        View view = menuPanel;
        // The group list is rebuilt only when the menu is visible.
        if (view != null && view.getVisibility() == 0) {
            refreshGroupList();
        }
    }

    public final void setupListListeners() {
        // Without a theme selector, the lists get a transparent one.
        if (UiTheme.listSelector == null) {
            groupList.setSelector(new ColorDrawable(0));
            channelList.setSelector(new ColorDrawable(0));
            entryList.setSelector(new ColorDrawable(0));
        }
        TouchHandler touchHandler = new TouchHandler(this);
        HoverHandler hoverHandler = new HoverHandler(this, 0);
        menuPanel.setOnTouchListener(touchHandler);
        groupList.setOnTouchListener(touchHandler);
        channelList.setOnTouchListener(touchHandler);
        entryList.setOnTouchListener(touchHandler);
        entryHeader.setOnTouchListener(touchHandler);
        menuTitle.setOnTouchListener(touchHandler);
        menuPanel.setOnHoverListener(hoverHandler);
        entryList.setOnHoverListener(hoverHandler);
        // The group and channel lists get their own hover handlers; the other views share one.
        groupList.setOnHoverListener(new HoverHandler(this, 1));
        channelList.setOnHoverListener(new HoverHandler(this, 2));
    }

    public final void forwardKey(int keyCode) {
        String receiver = this.receiverUrl;
        // An empty receiverUrl turns forwarding off. The send runs on its own thread, off the UI
        // thread.
        if (receiver.length() != 0 && isForwardableKey(keyCode)) {
            new Thread(new KeyForwardTask(this, keyCode, receiver), "receiver-key-forward").start();
        }
    }

    public final String playbackKey() {
        // The key changes when the request, group, channel or source serial changes.
        return playRequestId + ":" + groupIndex + ":" + channelIndex + ":" + sourceSerial;
    }
}
