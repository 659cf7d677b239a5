package app.tv;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, skin.OnPlaybackListener, skin.OnKeyListener {
    public View overlayView;
    public boolean gestureLocked;
    public View overlayView2;
    public DirectVideoView videoView;
    public TextView clockView;
    public WebSourceView webSourceView;
    public float swipeStartX;
    public volatile boolean isAudioFocused;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile String webViewUserScripts;
    public float swipeStartY;
    public volatile boolean playbackStarted;
    public TextView bitrateView;
    public AudioManager audioManager;
    public PlaybackSession backHandler;
    public long lastSwitchTime;
    public JSONObject settingsJson;
    public boolean installing;
    public ChannelInfo2 currentChannel;
    public boolean renderScheduled;
    public boolean hasVideo;
    public ListView channelList;
    public ListView channelList2;
    public ChannelInfo2 currentEpisode;
    public boolean pausedByBackground;
    public ListView epgList;
    public volatile String currentUrl2;
    public int channelGroupIndex;
    public View epgColumn;
    public int channelIndex2;
    public boolean errorState;
    public boolean epgEnabled;
    public int sourceIndex;
    public float pendingScrollX;
    public DirectVideoView swipeVideoView;
    public ViewSwapHelper activityHelper;
    public TextView clockText;
    public float pendingScrollY;
    public volatile boolean showDebugInfo;
    public DirectVideoView previousVideoView;
    public TextView bitrateText;
    public boolean scrollPosted;
    public int groupIndex;
    public long lastBackTime;
    public boolean showDate;
    public volatile String rtspTransport;
    public volatile boolean showLoadTiming;
    public int errorCount;
    public int recoveryCount;
    public boolean overlayPinned;
    public AudioArtworkView audioArtworkView;
    public String lastError;
    public volatile boolean castReconnecting;
    public long lastPlayTime;
    public ChannelListAdapter categoryAdapter;
    public volatile boolean castMuted;
    public ChannelListAdapter channelAdapter;
    public boolean firstFrame;
    public volatile boolean castControlActive;
    public EpgProgramAdapter channelAdapter2;
    public long lastKeyTime;
    public int droppedCount;
    public String cacheKey;
    public int bufferRetries;
    public View channelPanelView;
    public TimeSpan activeRadio;
    public int retryCount2;
    public boolean audioOnly2;
    public long lastAttemptTime;
    public long seekStart;
    public volatile boolean autoSwitchSource;
    public boolean paused;
    public boolean forceSoftware;
    public PlaylistRepository permissionHelper;
    public volatile int autoSwitchSourceSeconds;
    public TimeoutRunnable cpuSourceHolder;
    public ChannelInfo2 currentChannel2;
    public boolean preferSoftware;
    public IjkMediaPlayer backupPlayer;
    public IjkMediaPlayer bandwidthPlayer;
    public boolean swipeInProgress;
    public int selectedIndex;
    public boolean hasPlayedOnce;
    public volatile long lastFrameTime;
    public View rootView;
    public boolean autoHideDisabled;
    public int channelListState = -1;
    public float lastRate = -1.0F;
    public final GestureRouter displayState = new GestureRouter();
    public final ListViewSelectionScroller listState = new ListViewSelectionScroller();
    public final ListViewSelectionScroller listState2 = new ListViewSelectionScroller();
    public final ListViewSelectionScroller listState3 = new ListViewSelectionScroller();
    public final ActivityTaskRunner hideRunnable = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner autoHideRunnable = new ActivityTaskRunner(this, 12);
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public final SimpleDateFormat dateFormat2;
    public final SimpleDateFormat timeFormat;
    public final Object sessionLock;
    public final CursorUpdateTask cursorUpdateTask;
    public final Object catalogLock;
    public final CursorUpdateTask castUpdateTask;
    public final ActivityTaskRunner channelHandler;
    public final ActivityTaskRunner decoderState;
    public String currentLabel;
    public String itemName;
    public int statusCode;
    public int playCount;
    public String artworkKey;
    public int[] cachedChannelIndexes;
    public String errorTitle;
    public int lastAudioIndex;
    public int cursorIndex;
    public int currentIndex;
    public int pendingSourceCount;
    public String loadingText;
    public int currentChannelIndex;
    public int currentChannelIndex2;
    public String currentGroupName2;
    public final LinkedHashMap sourceCache;
    public CountDownLatch initLatch;
    public volatile String uiScaleMode;
    public volatile String currentUrl3;
    public String errorDetailText;
    public volatile String[] epgUrls;
    public volatile String castHostUrl;
    public volatile String castSessionId;
    public float subtitleSizeFactor;
    public String defaultStatusText;
    public final LinkedHashSet favoriteChannelKeys;
    public int activeSourceIndex;
    public final AudioFocusListener audioFocusListener;
    public final StallDetector clockController;
    public final ActivityTaskRunner restoreRunnable;

    public final void updateSelectionKey() {
        // Example key "2:15:0" for group 2, channel 15, source 0; counters reset only when it
        // changes, so retries on one source keep counting.
        String group = channelGroupIndex + ":" + channelIndex2 + ":" + sourceIndex;
        if (!group.equals(currentGroupName2)) {
            currentGroupName2 = group;
            recoveryCount = 0;
            lastPlayTime = 0;
            currentChannelIndex2 = -1;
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
        String customUrl = permissionHelper == null
                ? "" : permissionHelper.prefs.getString("embedded_epg_url", "");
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

    public final void endSwipePreview() {
        // No-op unless a swipe is locked; a start point of exactly (0,0) counts as unset.
        if (!gestureLocked || swipeStartY == 0f && swipeStartX == 0f) return;
        // The pending restore is dropped first so it cannot undo the state set below.
        overlayView.removeCallbacks(restoreRunnable);
        DirectVideoView target = previousVideoView;
        if (target != null) {
            target.animate().cancel();
            // The views are swapped only when activeSourceIndex is negative.
            if (activeSourceIndex < 0) {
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
        swipeInProgress = false;
        gestureLocked = false;
        swipeStartX = 0f;
        swipeStartY = 0f;
        activeSourceIndex = -1;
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
        if (overlayView2.getVisibility() != View.VISIBLE
                || groupIndex != idx[0]
                || idx[1] < 0) return;
        String[] skinIds = UiSkinManager.skinIds;
        int itemHeight = measureListItemHeight(channelList2);
        int step = itemHeight + channelList2.getDividerHeight();
        // Centres the row, but never pushes it below its natural offset. Example: height 600, row
        // 56 plus divider 4 gives step 60 and target 270; row 2 gets min(270, 120) = 120.
        int target = Math.max(0, (channelList2.getHeight() - step) / 2);
        target = Math.min(target, idx[1] * step);
        channelList2.setSelectionFromTop(idx[1], target);
    }

    public final float scaledBaseSize() {
        // Example: density 2.0 and factor 14 give 28 px.
        return getResources().getDisplayMetrics().density * subtitleSizeFactor;
    }

    /**
     * Rebuilds both overlay containers for the current skin, keeping z-order, visibility,
     * selection and focus; a throwing skin falls back to the built-in layout.
     */
    public final void rebuildOverlayLayout() {
        saveSourceListPosition();
        clearSelection();

        listState.unbindList();
        listState2.unbindList();
        listState3.unbindList();

        retryCount2++;
        lastRate = computeVideoScale();
        displayState.reset();

        clearPendingPreDraw();
        overlayView2.removeCallbacks(autoHideRunnable);
        overlayView.removeCallbacks(hideRunnable);

        // Read before the views are swapped below.
        boolean wasInfoVisible = overlayView2.getVisibility() == View.VISIBLE;
        int channelListScroll = channelList2.getSelectedItemPosition();
        boolean leftListFocused = channelList.hasFocus();
        boolean categoryFocused = paused || epgList.hasFocus();

        ViewSwapHelper helper = activityHelper;
        if (helper == null) {
            helper = new ViewSwapHelper(overlayView2, overlayView);
            activityHelper = helper;
        }

        final View[] mergedChannel = {channelList, channelList2, clockText, epgColumn};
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

        UiSkin activeSkin = UiSkinManager.currentUi;
        skin.LayoutUtils overlay = UiSkinManager.layoutFactory();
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
                // Gravity 51 is TOP|LEFT and 81 is BOTTOM|CENTER_HORIZONTAL; -1 is MATCH_PARENT.
                helper.current.setLayoutParams(new FrameLayout.LayoutParams(1, -1, 51));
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
        overlayView2 = current[0];
        overlayView = current[1];

        ViewSwapHelper h = activityHelper;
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

        refreshOverlay();
        refreshPanels();
        refreshLists();
        categoryAdapter.notifyDataSetChanged();
        updateSidebarState();
        channelAdapter2.notifyDataSetChanged();
        refreshSelection();
        layoutColumns();
        updateOverlayLayout();
        refreshFrameState();

        // Selection and focus come back only if the info panel was showing; focus goes to the left
        // list, else the EPG path, else the channel list, and auto-hide restarts.
        if (wasInfoVisible) {
            channelList2.setSelection(Math.max(0, channelListScroll));
            if (leftListFocused) {
                channelList.requestFocus();
            } else if (categoryFocused && epgEnabled) {
                focusChannelList();
            } else {
                channelList2.requestFocus();
            }
            cancelAutoHide();
        }

        // The bar hides after 3 s unless pinned; the earlier removeCallbacks leaves only one
        // pending hide.
        if (overlayView.getVisibility() == View.VISIBLE && !overlayPinned) {
            overlayView.postDelayed(hideRunnable, 3000);
        }
    }

    public final void saveLastChannel(ChannelGroup group, ChannelInfo2 ch) {
        // Nothing is saved while currentChannel or a cast host is set, or once playback has
        // started.
        if (currentChannel != null || castHostUrl.length() > 0 || playbackStarted) {
            return;
        }
        // catalogSource is used when 0 or more, else the group type.
        int category = ch.catalogSource >= 0 ? ch.catalogSource : group.type;
        String favoriteKey = ch.favoriteKey;
        String groupTitle = group.title;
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
                    .putInt("last_channel_index_v2", channelIndex2)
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
        // non-empty artworkKey, then errorTitle.
        if (!isCurrentSource(failedUrl)) return failedUrl;
        if (webSourceView != null && webSourceView.hasCurrentUrl()) {
            return webSourceView.getCurrentUrl();
        }
        if (artworkKey.length() > 0) return artworkKey;
        return errorTitle;
    }

    public final void handleSessionMessage(JSONObject j) {
        PlaybackSession session = backHandler;
        // Accepted from the active playback session while audio focus is held, or when it matches
        // the cast session and a cast host is set; && binds tighter than ||.
        boolean fromBuddy = isAudioFocused && session != null
                && !session.sessionId.isEmpty() && session.sessionId.equals(j.optString("sessionId"));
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
        overlayView2.removeCallbacks(autoHideRunnable);
        if (!autoHideDisabled) {
            overlayView2.postDelayed(autoHideRunnable, 5000);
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
        String key = buildAdapterKey(activeGroup, target);
        String groupName = activeGroup.title;
        boolean added;
        if (favoriteChannelKeys.contains(key)) {
            favoriteChannelKeys.remove(key);
            added = false;
        } else {
            favoriteChannelKeys.add(key);
            added = true;
        }
        saveFavorites();
        refreshFavoriteState();
        // Refreshing favorites can rebuild groupList, so the group is found again by title; if it
        // is gone, channelGroupIndex is used.
        int restoredGroupIndex = findGroupIndex(ChannelGuide.groupList, groupName);
        groupIndex = restoredGroupIndex >= 0 ? restoredGroupIndex : channelGroupIndex;
        categoryAdapter.entries = ChannelGuide.groupList;
        categoryAdapter.selectedPosition = groupIndex;
        categoryAdapter.selectionChanged = true;
        categoryAdapter.cachedItemHeight = -1.0F;
        categoryAdapter.notifyDataSetChanged();
        // Type 4 groups are reselected so their channel list is rebuilt; other groups are only
        // redrawn.
        if (ChannelGuide.groupList[groupIndex].type == 4) {
            selectChannel2(groupIndex);
            setSubListVisible(true);
        } else {
            setSubListVisible(true);
            channelAdapter.notifyDataSetChanged();
        }
        showMessageOnUi(target.name, added ? "已添加到我的收藏" : "已取消收藏");
    }

    public final void applyTouchDelta(float dx, float dy) {
        if (rootView == null) return;
        // Deltas add up under catalogLock and are clamped on each add; only the first delta since
        // the last post schedules castUpdateTask.
        synchronized (catalogLock) {
            pendingScrollX = clampOffset(pendingScrollX + dx);
            pendingScrollY = clampOffset(pendingScrollY + dy);
            if (scrollPosted) return;
            scrollPosted = true;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            rootView.postOnAnimation(castUpdateTask);
        } else {
            rootView.postDelayed(castUpdateTask, 16L);
        }
    }

    public final boolean isCastActive() {
        return installing || isCastUrl(currentUrl2);
    }

    public final void scheduleAutoSwitch(ChannelInfo2 channel, int param) {
        // Any earlier timeout is cancelled first so at most one switch timer is pending.
        cancelTimeout();
        int seconds = autoSwitchSourceSeconds;
        // No timer when auto-switch is off, the delay is not positive, param equals
        // lastAudioIndex, the player state is not 3, or the channel has no second URL.
        if (!autoSwitchSource || seconds <= 0 || overlayView == null
                || lastAudioIndex == param || getPlayerState() != 3
                || channel.urls.length <= 1) {
            return;
        }
        cpuSourceHolder = new TimeoutRunnable(this, param, seconds, 0);
        // seconds * 1000L is computed as a long; an int product would overflow above 2,147,483
        // seconds.
        overlayView.postDelayed(cpuSourceHolder, seconds * 1000L);
    }

    public final void togglePlayback() {
        // A pending source switch is cancelled first so it cannot override this toggle.
        cancelPendingSwitch();
        ChannelInfo2 channel = getCurrentChannel();
        if (mediaPlayer != null && hasVideo) {
            // After a background pause the stream is rewound to 0 and paused through pausePlayback
            // instead of resumed.
            if (pausedByBackground) {
                seekTo(0L);
                pausePlayback();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (audioOnly2 && audioArtworkView != null) {
                    audioArtworkView.setPlaying(false);
                }
                showMessageOnUi(channel.name, "已暂停");
            } else {
                mediaPlayer.start();
                if (audioOnly2 && audioArtworkView != null) {
                    // Artwork shows as playing only when not in an error state.
                    audioArtworkView.setPlaying(!errorState);
                }
                showMessageOnUi(channel.name, "直播播放中");
            }
        } else if (activeRadio != null) {
            // Without a player that has video, activeRadio replays through playCatchupOrLive;
            // otherwise source 0 is selected.
            playCatchupOrLive(channelIndex2);
        } else {
            selectSource(channelIndex2, 0);
        }
    }

}
