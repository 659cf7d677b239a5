package app.tv;
import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {
    public View rootView;
    public View controlsView;
    public OverlayCoordinator overlayCoordinator;
    public boolean menuOpen;
    public DirectVideoView videoView;
    public WebSourceView webSourceView;
    public FlyMouseCursorView cursorView;
    public volatile boolean stopRequested;
    public volatile boolean castPending;
    public volatile AbstractMediaPlayer mediaPlayer;
    public boolean fullscreen;
    public JSONArray epgData;
    public long lastAttemptTime;
    public TextView channelName;
    public ChannelInfo2 currentSource;
    public TextView infoText;
    public String currentUrl;
    public boolean autoPlay;
    public TextView hintBanner;
    public boolean hasVideo;
    public boolean castActive;
    public volatile int currentSession;
    public ListView channelList;
    public volatile String pendingSourceUrl;
    public ListView channelList2;
    public boolean releasePending;
    public ListView epgList;
    public volatile String currentUrl2;
    public int channelGroupIndex;
    public boolean isPreparing;
    public View epgColumn;
    public int channelIndex;
    public int sourceIndex;
    public ActivityHelper activityHelper;
    public TextView clockText;
    public TextView favoriteButton;
    public int groupIndex;
    public long lastClockUpdate;
    public long lastFrameTime2;
    public FrameLayout overlayContainer;
    public int errorCount;
    public boolean overlayHidden;
    public View bufferView;
    public int bufferPercent;
    public TextView statusView;
    public ChannelListAdapter categoryAdapter;
    public volatile boolean isPlaying;
    public boolean userSeeking;
    public ChannelListAdapter channelAdapter;
    public boolean fullscreen2;
    public long lastAdTime;
    public InputHandler inputHandler;
    public volatile boolean errorPending2;
    public EpgListAdapter adapter;
    public SourceUpdater sourceUpdater;
    public boolean errorPending;
    public boolean pausedByBackground;
    public long firstExitTime;
    public QrCodeView qrCodeView;
    public volatile String webViewBrowserVersion;
    public EpgRepository cacheStore;
    public int lastChannel;
    public String currentLabel;
    public ChannelInfo2[] recentChannels;
    public TrackGroups subtitleTracks;
    public View channelCardFirst;
    public boolean audioOnly2;
    public SubtitleLoader subtitleLoader;
    public volatile boolean flyMouseEnabled;
    public volatile ResolverSession resolverSession;
    public long lastInteractionTime;
    public Button backPromptOk;
    public int brightnessStart;
    public boolean paused;
    public long bufferStartTime;
    public SettingsPanel settingsPanel;
    public Toast toast;
    public ChannelInfo2 currentEpisode;
    public int seekGeneration;
    public PlayerState currentEpg;
    public int droppedCount;
    public volatile long lastVideoFrameTime;
    public View container;
    public volatile boolean showNetworkSpeed;
    public final GestureRouter displayState = new GestureRouter();
    public final ScreenWatcher groupSelection = new ScreenWatcher();
    public final ScreenWatcher channelListTracker = new ScreenWatcher();
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActionRunnable hideRunnable = new ActionRunnable(this, 11);
    public final ActionRunnable actionRunnable = new ActionRunnable(this, 17);
    public final SimpleDateFormat dateTimeFormat;
    public volatile boolean epgEnabled2;
    public final CursorUpdateTask overlayTimeoutTask;
    public int episodePlayingIndex;
    public long lastBackTime;
    public String currentTitle2;
    public final Object mediaLock;
    public final Object sessionLock;
    public final CursorUpdateTask decoderState;
    public final ActionRunnable channelHandler;
    public final ActionRunnable configChangeRunner;
    public final LruCache playableCache;
    public final NetworkStats networkStats;
    public final Object catalogLock;
    public String currentGroupName;
    public final LinkedHashMap cache;
    public int bufferedPercent;
    public int qrRetryCount;
    public String lastPlaylist;
    public int[] cachedChannelIndexes;
    public final LinkedHashMap epgCache;
    public final LinkedHashMap channelCache;
    public String currentTitle;
    public int currentSurfaceGeneration;
    public int channelStepDirection;
    public int revision;
    public String activeStreamKey;
    public int sessionMarker;
    public String lastSourceUrl;
    public volatile int subtitleSizePercent;
    public float fontScale;
    public String cacheKey;
    public int brightnessLevel;
    public final HintTaskQueue hintQueue;
    public final PlaybackWatchdog playbackWatchdog;
    public final SeekState seekState;
    public final ProgressState progressState2;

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

        userSeeking = false;
        paused = false;
        ChannelListAdapter listAdapter = channelAdapter;
        // The adapter is notified only when the highlight actually changes, which avoids redundant
        // full list refreshes.
        if (listAdapter.highlightedPosition != -1) {
            listAdapter.highlightedPosition = -1;
            listAdapter.notifyDataSetChanged();
        }
        // requestFocusFromTouch leaves touch mode first, so the checked row shows as focused on
        // remote input.
        channelList2.requestFocusFromTouch();
        channelList2.requestFocus();
        channelList2.setItemChecked(selectedPosition, true);
        channelAdapter.setSelectedPosition(selectedPosition);

        if (restorePlaying) {
            groupSelection.setSelectionAt(channelList2, channels.length, selectedPosition, selectedPosition, measureListItemHeight(channelList2));
        } else if (groupSelection.selectionOr(-1) >= 0) {
            if (groupSelection.pendingScroll && channels.length > 0) {
                groupSelection.applyScrollPosition(channels.length);
            }
        } else {
            groupSelection.setSelectionAt(channelList2, channels.length, selectedPosition, channelList2.getFirstVisiblePosition(), measureListItemHeight(channelList2));
        }

        updateEpisodeList(selectedPosition);
        updateChannelHighlight();
        categoryAdapter.refreshVisibleItems(channelList);
        channelAdapter.refreshVisibleItems(channelList2);
    }

    public final boolean isCachedSource(String url) {
        // HLS URLs always count as cached. Otherwise the session's loaded map is checked under its
        // own lock.
        if (isHlsUrl(url)) return true;
        if (this.resolverSession != null) {
            ResolverSession session = this.resolverSession;
            boolean loaded;
            synchronized (session.loadedSources) {
                loaded = session.loadedSources.containsKey(url);
            }
            if (loaded) return true;
        }
        return false;
    }

    public final void refreshInfoText() {
        // Only updates when no channel switch is pending, the session marker matches the current
        // session, and a stream key is set.
        if (!hasPendingChannel() && sessionMarker == currentSession && activeStreamKey.length() != 0) {
            ChannelInfo2 channel = getCurrentChannel();
            if (channel == null) return;
            String text = formatLineTitle(channel.name, getStatusText());
            // While playback is idle, a buffering message is left in place rather than
            // overwritten.
            if (isPlaybackIdle() && infoText.getText().toString().startsWith("缓冲中")) return;
            if (text.equals(infoText.getText().toString())) return;

            setTextIfChanged(infoText, text);
            updateChannelCard(titleFor(channel.name));
            // The 3-second auto-hide restarts on every text change, but only while the overlay is
            // shown, playing and visible.
            rootView.removeCallbacks(hideRunnable);
            if (!overlayHidden && !isPlaybackIdle() && rootView.getVisibility() == View.VISIBLE) {
                rootView.postDelayed(hideRunnable, 3000L);
            }
        }
    }

    /**
     * Seeks only when a positive duration is known, so live and unknown-length streams ignore seek
     * requests. Each call clears the prepare and release flags and bumps seekGeneration before
     * anything reaches the player.
     */
    public final void seekTo(long requestedMs) {
        long duration = getDuration();
        if (duration <= 0L || mediaPlayer == null) return;

        // Read before clearing, because start() after seekTo is wanted only when a release was
        // pending at the moment of this seek.
        boolean keepPlaying = releasePending;
        releasePending = false;
        isPreparing = false;

        // Clamped to one millisecond before the end, so a seek never lands exactly on the
        // duration. With duration 60000, a request of 75000 becomes 59999 and -500 becomes 0.
        long seekTarget = Math.max(0L, Math.min(duration - 1L, requestedMs));
        seekGeneration++;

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
        if (UiSkinManager.currentUi != null && activityHelper != null) {
            float s = ActivityHelper.scaleFor(container);
            String uiId = UiSkinManager.currentUi.uiId;
            int gap = "ui4".equals(uiId) ? 0 : Math.round(("ui2".equals(uiId) ? 24 : 22) * s);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) controlsView.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            int bottomGap = "ui2".equals(uiId) ? 24 : ("ui3".equals(uiId) ? 20 : ("ui4".equals(uiId) ? 0 : 22));
            lp.setMargins(gap, gap, 0, Math.round(bottomGap * s));
            controlsView.setLayoutParams(lp);
            controlsView.requestLayout();
            return;
        }

        int root = container.getWidth() > 0 ? container.getWidth() : getResources().getDisplayMetrics().widthPixels;
        float density = getDensityScale();
        float padding = 24.0F * density;
        // Kept at 1px or more so that very narrow screens still produce a positive width.
        int maxControlsWidth = Math.max(1, root - Math.round(padding));

        // The clock slot collapses to zero width when the EPG is off. Its height is only ever
        // raised, never lowered.
        int spokenClockWidth = epgEnabled2 ? Math.max(1, (int) Math.ceil(density * 28.0F)) : 0;
        setViewWidth(clockText, spokenClockWidth);
        ViewGroup.LayoutParams clockLp = clockText.getLayoutParams();
        if (clockLp.height < spokenClockWidth) {
            clockLp.height = spokenClockWidth;
            clockText.setLayoutParams(clockLp);
        }

        int idealLeftWidth;
        // Old platforms get a fixed estimate from font scale and density instead of measuring text
        // with a Paint.
        if (Build.VERSION.SDK_INT <= 15) {
            idealLeftWidth = (int) Math.ceil(101.0F * density + Math.max(getResources().getDisplayMetrics().scaledDensity,
                    getResources().getConfiguration().fontScale * density) * 14.0F * 5.0F);
        } else {
            Paint paint = scaleTextSize(14.0F);
            float sampleWidth = paint.measureText("频道分组八字名称");
            float nameWidth = paint.measureText("频道分类名");
            int maxCount = 1;
            for (ChannelGroup group : ChannelGuide.groupList) {
                nameWidth = Math.max(nameWidth, paint.measureText(group.name));
                maxCount = Math.max(maxCount, group.channels.length);
            }
            Paint countPaint = scaleTextSize(11.0F);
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
            idealChannelWidth = Math.round((fontScale * 14.0F * 7.0F + 111.0F) * density);
        } else {
            Paint paint = scaleTextSize(14.0F);
            int minWidth = Math.round(density * 180.0F);
            float maxChars = ChannelNameMetrics.maxNameChars;
            if (maxChars < 0.0F) {
                // The name length in characters is cached in a static field, with a negative value
                // meaning not yet computed. It is clamped to 0..7, so very long names do not widen
                // the column past seven characters.
                ChannelNameMetrics.maxNameChars = Math.max(0.0F, Math.min(7.0F, ChannelNameMetrics.computeMaxNameChars(ChannelGuide.groupList)));
                maxChars = ChannelNameMetrics.maxNameChars;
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
                Paint paint = scaleTextSize(13.0F);
                TextView epgTV = this.statusView;
                if (epgTV != null && epgTV.getText() != null) {
                    statusWd = paint.measureText(this.statusView.getText().toString());
                }
                Paint itemPaint = scaleTextSize(14.0F);
                if (adapter != null) {
                    for (int i = 0; i < adapter.programs.size(); i++) {
                        TimeSpan entry = adapter.getItem(i);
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
            int decoration = getColumnDecorationWidth();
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
            setViewWidth(channelList, widths[0]);
            setViewWidth(channelList2, widths[1]);
            setViewWidth(epgColumn, widths[2]);
            ViewGroup.LayoutParams lp = controlsView.getLayoutParams();
            // Layout params are set only when the width changes, because setLayoutParams requests
            // another layout pass.
            if (lp.width != total) {
                lp.width = total;
                controlsView.setLayoutParams(lp);
            }
        } else {
            int decoration = getColumnDecorationWidth();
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
            setViewWidth(channelList, widths[0]);
            setViewWidth(channelList2, widths[1]);
            ViewGroup.LayoutParams lp = controlsView.getLayoutParams();
            if (lp.width != total) {
                lp.width = total;
                controlsView.setLayoutParams(lp);
            }
        }
    }

    public final void clearChannelInput() {
        if (rootView != null) rootView.removeCallbacks(actionRunnable);
        cacheKey = "";
        if (hintBanner != null) hintBanner.setVisibility(View.GONE);
    }

    public final void scheduleHideOverlay() {
        if (container == null || !epgEnabled2) return;
        // lastFrameTime2 is only set when it is zero. Repeated calls restart the 1.5s timer but
        // keep the first timestamp.
        if (lastFrameTime2 == 0L) lastFrameTime2 = SystemClock.uptimeMillis();
        container.removeCallbacks(overlayTimeoutTask);
        lastClockUpdate = 0L;
        container.postDelayed(overlayTimeoutTask, 1500L);
    }

    /**
     * A zero result makes seekTo ignore requests, and that is how live or unready streams are
     * treated as unseekable.
     */
    public final long getDuration() {
        if (!hasVideo || mediaPlayer == null) return 0L;
        if (webSourceView != null && webSourceView.isLiveSource()) return 0L;
        if (resolverSession != null && isCachedSource(currentUrl2)
                && !resolverSession.isLive) return 0L;
        return Math.max(0L, mediaPlayer.getDuration());
    }

    public final void updateProgramTitle() {
        int position = channelListTracker.selectionOr(epgList.getSelectedItemPosition());
        // When neither the tracker nor the list has a selection, this falls back to the checked
        // row.
        if (position < 0) position = epgList.getCheckedItemPosition();
        TimeSpan entry = adapter.getItem(position);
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
        autoPlay = false;
        // -1 marks that no surface generation is bound to the pending selection.
        currentSurfaceGeneration = -1;
    }

    public final void refreshEpg() {
        if (cacheStore == null || !epgEnabled2) return;
        EpgRepository store = this.cacheStore;
        String[] names = collectEpgNames();
        RemoteControlApi callback = new RemoteControlApi(this);
        ArrayList list = EpgRepository.normalizeNames(names);
        String key = EpgRepository.joinKey(list);
        // Breaking out skips starting a new thread, but the loading check below still runs.
        refresh: {
            int generation;
            synchronized (store) {
                // The day uses wall-clock time, while the retry window uses elapsed realtime, so
                // changing the system clock does not shorten or extend the 5-minute window.
                long day = EpgRepository.dayStart(System.currentTimeMillis());
                long now = SystemClock.elapsedRealtime();
                // Skip when the same request for today is running, succeeded, or failed only recently.
                if (key.equals(store.requestKey) && store.requestDay == day && (store.loading || store.lastError.length() == 0
                        || !((HashMap) store.programCache.entries).isEmpty() || now - store.requestedAt < 300000L)) {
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
            new Thread(new EpgRefreshTask(store, list, generation, callback, 0), "epg-refresh").start();
        }
        // While loading, the overlay timeout is cancelled and lastFrameTime2 is zeroed, so the
        // next scheduleHideOverlay restarts its timing.
        if (this.cacheStore.loading) {
            container.removeCallbacks(overlayTimeoutTask);
            lastFrameTime2 = 0L;
        }
    }

    public final void selectDefaults() {
        int groupIndex = findGroupIndex(ChannelGuide.groupList, "央视频道");
        // If the named group is missing or empty, the first non-empty group is used. The first
        // channel matching either identifier wins, and channel 0 is the default.
        this.channelGroupIndex = (groupIndex < 0 || ChannelGuide.groupList[groupIndex].channels.length == 0)
                ? ChannelGuide.firstNonEmptyGroup() : groupIndex;
        ChannelInfo2[] channels = getCurrentGroup().channels;
        channelIndex = 0;
        for (int i = 0; i < channels.length; i++) {
            ChannelInfo2 channel = channels[i];
            if ("600001859".equals(channel.assetId) || "1".equals(channel.number)) {
                channelIndex = i;
                break;
            }
        }
        sourceIndex = 0;
    }

    public final void updateChannelHighlight() {
        if (channelAdapter == null || groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length) return;
        if (UiSkinManager.currentUi != null) {
            channelList2.setSelector(new ColorDrawable(0));
        } else {
            channelList2.setSelector(new ColorDrawable(0));
        }
        channelList2.invalidate();
        ChannelGroup group = ChannelGuide.groupList[groupIndex];
        int playing = currentChannelIndex();
        ChannelInfo2[] channels = group.channels;
        if (channels.length == 0 || playing == -1 || playing >= channels.length) {
            userSeeking = false;
            ChannelListAdapter listAdapter = channelAdapter;
            if (listAdapter.highlightedPosition != -1) {
                listAdapter.highlightedPosition = -1;
                listAdapter.notifyDataSetChanged();
            }
            return;
        }
        favoriteButton.setText(isFavorite(playing) ? "★ 已收藏" : "☆ 收藏");
        favoriteButton.setSelected(false);
        ChannelListAdapter listAdapter = channelAdapter;
        // A row is highlighted only while userSeeking is set. Otherwise any highlight is cleared.
        int highlighted = userSeeking ? playing : -1;
        if (listAdapter.highlightedPosition != highlighted) {
            listAdapter.highlightedPosition = highlighted;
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
        if (!stopRequested) return;
        stopRequested = false;
        lastBackTime = -1L;
        currentTitle2 = "";
        if (cursorView != null) {
            cursorView.updateCursor(0f, 0f, 1f, false);
            cursorView.setCastVisualScale(1f);
            // The cursor stays visible when fly-mouse mode is on and is only reset to the origin
            // at scale 1.
            if (!flyMouseEnabled) cursorView.setVisibility(View.GONE);
        }
    }

    public final boolean isTvDevice() {
        if (isLeanbackDevice()) {
            return true;
        }
        // Lowercased with Locale.US so that the match does not depend on the device language's
        // case rules.
        return (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT).toLowerCase(Locale.US).contains("tv");
    }

    public final void refreshSelection() {
        updateViews();
        int selected = channelList2 == null ? channelIndex : groupSelection.selectionOr(currentChannelIndex());
        // -1 means there is no usable selection. It falls back to the stored channel in its own
        // group, otherwise the first row.
        if (selected == -1) {
            selected = groupIndex == channelGroupIndex ? channelIndex : 0;
        }
        updateEpisodeList(selected);
        if (controlsView.getVisibility() == View.VISIBLE) {
            channelAdapter.notifyDataSetChanged();
        }
        updateChannelCard(channelName.getText().toString());
        updateStatusLine();
    }

    public final void selectSubtitle(IjkMediaPlayer player, int trackId) throws IOException {
        // Subtitle track ids are offset by 1000000, so id 1000002 selects list entry 2. Ids
        // outside the list throw instead of being clamped.
        int trackIndex = trackId - 1000000;
        TrackGroups settings = this.subtitleTracks;
        if (settings == null || trackIndex < 0 || trackIndex >= ((ArrayList) settings.tracks).size()) {
            throw new IOException("所选字幕不存在");
        }
        // Choosing the already active id returns early, without stopping the resolver or reloading
        // subtitles.
        if (this.qrRetryCount == trackId) return;
        stopResolver();
        deselectTrackType(player, 4);
        deselectTrackType(player, 3);
        this.qrRetryCount = trackId;
        subtitleLoader = new SubtitleLoader(((SubtitleTrack) ((ArrayList) this.subtitleTracks.tracks).get(trackIndex)).url,
                currentLabel, new GestureRouter(this, player));
    }

    public final void adjustBrightness(float deltaY) {
        int length = container.getHeight();
        // A drag over 70% of the view height spans 100 points, and dragging up raises the value.
        // With height 1000, deltaY -350 adds 50. The result is clamped to 1..100, and Math.max(1f,
        // ...) avoids dividing by zero before layout.
        int brightnessAdj = Math.max(1, Math.min(100, brightnessStart + Math.round(-deltaY / Math.max(1f, length * 0.7f) * 100f)));
        if (brightnessAdj == brightnessLevel) return;
        brightnessLevel = brightnessAdj;
        BrightnessHelper.apply(this, brightnessAdj);
        // One Toast is reused, so rapid changes replace its text instead of queueing new toasts.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText("亮度 " + brightnessAdj + "%");
        toast.show();
    }

    public final void clearPlaylist() {
        currentEpg = null;
        lastPlaylist = "";
        // The hint queue and the caches are cleared together under the epgCache lock, so readers
        // holding that lock never see them half cleared.
        synchronized (epgCache) {
            hintQueue.clear();
            epgCache.clear();
            channelCache.clear();
            currentTitle = "";
            epgData = null;
        }
    }

    public final boolean isScreenshotAvailable() {
        // Below API 24, the resolver's output surface must also be ready. On newer versions only
        // the player and view checks apply.
        if (Build.VERSION.SDK_INT < 24) {
            if (this.resolverSession == null) return false;
            ResolverSession session = this.resolverSession;
            if ((session.outputReady ? session.outputSurface : null) == null) return false;
        }
        if (mediaPlayer != null && hasVideo && castActive && !audioOnly2) {
            DirectVideoView view = videoView;
            if (view != null && view.hasSurface() && errorCount > 0 && bufferPercent > 0) {
                return true;
            }
        }
        return false;
    }

}
