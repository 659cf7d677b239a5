package app.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import channel.CardRenderer;
import app.channel.ErrorListener;
import app.channel.OnTouchListener;
import media.FileChooserState;
import app.tv.TrackInfo;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, OnTouchListener, ErrorListener {
    public boolean gestureLocked;
    public View overlayView2;
    public ChannelPluginHost channelPage;
    public ServerSession controller;
    public boolean firstFrame;
    public DirectVideoView videoView;
    public TextView clockView;
    public TextView detailText;
    public float swipeStartX;
    public volatile boolean isAudioFocused;
    public volatile AbstractMediaPlayer mediaPlayer;
    public float swipeStartY;
    public long lastKeyTime;
    public TextView channelName;
    public TextView infoText;
    public TextView channelEpg;
    public TextView infoView;
    public TextView subtitleText;
    public TextView infoView2;
    public volatile String epgUrl;
    public ListView channelList2;
    public boolean pausedByBackground;
    public ListView subListView;
    public int channelGroupIndex;
    public View epgColumn;
    public int channelIndex2;
    public int sourceIndex;
    public ActivityContainer activityHelper;
    public TextView currentLabel;
    public boolean dolbyVisionPassthrough;
    public volatile String clockLocation;
    public FrameLayout overlayContainer;
    public int videoWidth;
    public int recoveryCount;
    public View bufferView;
    public String cacheKey;
    public int videoHeight;
    public TextView favoriteButton;
    public volatile boolean showPlaybackPosition2;
    public boolean userSeeking;
    public ChannelListAdapter channelAdapter;
    public boolean preferSoftware;
    public FavoriteManager favoriteManager;
    public volatile boolean errorPending;
    public EpgProgramAdapter channelAdapter2;
    public long lastBackTime;
    public volatile boolean showPlaybackPosition;
    public long lastWebBackTime;
    public QrCodeView qrCodeView;
    public int channelIndex;
    public String currentChannelName;
    public int backPressCount;
    public View channelPanelView;
    public volatile String epgContent;
    public MediaSource[] sources;
    public EpgLoader epgLoader;
    public TrackGroups httpPlugin;
    public boolean overlayVisible;
    public View backNavigationPrompt;
    public int retryCount2;
    public boolean audioOnly;
    public boolean pendingRelease;
    public long seekStartTime;
    public TextView backPromptText;
    public boolean favoritesExpanded;
    public long currentPosition;
    public long lastWebMessageTime;
    public Button backPromptOk;
    public boolean epgPinned;
    public boolean showNetworkSpeed;
    public long lastSeekTime;
    public QrDisplay qrDisplay;
    public boolean backgroundMode;
    public boolean timelineHidden;
    public ManagementServer httpServer;
    public MediaSource currentEpisode;
    public DataState dataState;
    public IjkMediaPlayer bandwidthPlayer;
    public PlaybackOverlayView adBlockTask;
    public IjkMediaPlayer backupPlayer;
    public VideoStats videoStats;
    public boolean listMenuOpen;
    public boolean sourceMenuOpen;
    public View rootView;
    public boolean channelMenuOpen;
    public final GestureRouter displayState = new GestureRouter();
    public final ListViewSelectionScroller listState = new ListViewSelectionScroller();
    public final ListViewSelectionScroller groupSelection = new ListViewSelectionScroller();
    public final ListViewSelectionScroller channelListTracker = new ListViewSelectionScroller();
    public final ActivityTaskRunner controlsHideRunnable = new ActivityTaskRunner(this, 12);
    public final ActivityTaskRunner hideMenuRunnable = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public final SimpleDateFormat timeFormat;
    public final SimpleDateFormat dateFormat;
    public volatile boolean epgEnabled;
    public String lastError;
    public final GetData channelFetcher;
    public final ActivityTaskRunner configChangeRunner;
    public final CpuStatsPoller channelStore;
    public String regTemplate;
    public String downloadMessage;
    public int playerType;
    public int lastAudioIndex;
    public int selectedSubtitleIndex;
    public String pendingManifestType;
    public String lastManifestKey;
    public int guidedIndex;
    public int videoSarNum;
    public int videoSarDen;
    public long lastStatsTime;
    public String webViewBrowserVersion;
    public volatile String[] epgUrls;
    public String castRtspTransport;
    public final LinkedHashSet favoriteChannelKeys;
    public int activeSourceIndex;
    public int coveredSourceIndex;
    public final StallDetector clockController;
    public final StallDetector channelCounter;
    public final SeekState seekState;

    /**
     * Rebuilds the favorites group from favoriteChannelKeys, then tries to keep the same channel
     * selected. The group name, type and key are captured first because groupList is replaced
     * below and the old indices may point elsewhere.
     */
    public final void restoreChannelSelection() {
        ChannelGroup[] old = ChannelList.groupList;
        String activeSourceName = null;
        String activeSourceUrl = null;
        int activeKeyLine = -1;
        // An out-of-range group index, including -1, leaves activeSourceUrl null, so the method
        // falls through to the default selection.
        if (channelGroupIndex >= 0 && channelGroupIndex < old.length) {
            ChannelGroup og = old[channelGroupIndex];
            activeSourceName = og.name;
            activeKeyLine = og.type;
            if (og.channels.length > 0) {
                int i = ChannelList.clampIndex(
                        og.channels, channelIndex2);
                activeSourceUrl = buildAdapterKey(
                        og, og.channels[i]);
            }
        }

        // Favorites follow the insertion order of the LinkedHashSet. A key that matches no channel
        // is dropped, and only the first matching channel is used for each key.
        java.util.ArrayList<MediaSource> favs = new java.util.ArrayList<MediaSource>();
        for (String key : (LinkedHashSet<String>) favoriteChannelKeys) {
            boolean found = false;
            for (ChannelGroup g : old) {
                // Type-4 groups are never searched, so a favorite is always copied from a group of
                // another type.
                if (g.type == 4) {
                    continue;
                }
                for (MediaSource ch : g.channels) {
                    if (key.equals(buildAdapterKey(g, ch))) {

                        // A negative channel type means the channel takes its group's type; the
                        // copy carries that resolved type and the key.
                        int line = ch.type < 0
                                ? g.type
                                : ch.type;
                        favs.add(ch.copyWith(line, key));
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        MediaSource[] favArr = favs.toArray(new MediaSource[favs.size()]);
        // Both static fields are replaced inside one lock on ChannelList.class, so code that locks
        // on the same class never sees new favorites with an old group list.
        synchronized (ChannelList.class) {
            ChannelList.favoriteChannels = ChannelList.buildFavoriteGroup(favArr);
            ChannelList.groupList = ChannelList.buildGroups();
        }

        ChannelGroup[] rebuilt = ChannelList.groupList;
        // The first attempt matches the same group name and the same key; a renamed or vanished
        // group falls through.
        if (activeSourceUrl != null) {
            int g = findGroupIndex(rebuilt, activeSourceName);
            if (g >= 0) {
                int ch = findChannelIndex(rebuilt[g], activeSourceUrl);
                if (ch >= 0) {
                    channelGroupIndex = g;
                    channelIndex2 = ch;
                    return;
                }
            }
            if (activeKeyLine == 4) {
                // The active channel came from the favorites group: find it in any rebuilt group
                for (int gi = 0; gi < rebuilt.length; gi++) {
                    ChannelGroup group = rebuilt[gi];
                    for (int ci = 0; ci < group.channels.length; ci++) {
                        if (activeSourceUrl.equals(buildAdapterKey(group, group.channels[ci]))) {
                            channelGroupIndex = gi;
                            channelIndex2 = ci;
                            return;
                        }
                    }
                }
            }
        }

        // Fallback when nothing matched or nothing was selected: the first non-empty group and its
        // default channel.
        channelGroupIndex = ChannelList.firstNonEmptyGroup();
        channelIndex2 = ChannelList.defaultChannelIndex(
                getCurrentGroup());
    }

    /**
     * Index encodes the source: 1500000 up to 1999999 is an entry in httpPlugin.embeddedTracks,
     * any other value from 1000000 is an entry in externalTracks, a negative subtitle index turns
     * subtitles off, and anything else is a player track index. For example, 1500002 is embedded
     * entry 2 and 1000003 is external entry 3. Every failure, including the IOException messages,
     * leaves as an unchecked throw.
     */
    public final void selectTrackByIndex(IjkMediaPlayer m,
                                         int index,
                                         boolean audio) {
        try {
            // Indices from 1500000 address embedded subtitle entries, from 1000000 external ones
            if (!audio && index >= 1500000 && index < 2000000) {
                int ei = index - 1500000;
                if (httpPlugin != null && ei >= 0 && ei <
                        ((ArrayList) httpPlugin.embeddedTracks).size()) {
                    // Reselecting the current embedded entry skips the player change, and its
                    // preference is saved either way.
                    if (selectedSubtitleIndex != index) {
                        TrackEntry entry = (TrackEntry) ((ArrayList) httpPlugin.embeddedTracks).get(ei);
                        stopResolver();
                        selectedSubtitleIndex = index;
                        TrackInfo[] ti = m.getTrackInfo();
                        if (ti != null) {
                            for (int i = 0; i < ti.length; i++) {
                                TrackInfo t = ti[i];
                                if (t == null || t.trackType != 4 &&
                                        t.trackType != 3) {
                                    continue;
                                }
                                String lg = languageLabel(t.getLanguage());
                                // An entry with an empty language takes the first subtitle-type
                                // track (type 3 or 4).
                                if (entry.language.length() == 0 ||
                                        entry.language.equalsIgnoreCase(
                                                lg)) {
                                    m.selectTrack(i);
                                    break;
                                }
                            }
                        }
                        // Text from the previous subtitle is cleared so it doesn't stay on screen
                        // after the switch.
                        clearSubtitleText();
                    }
                    TrackEntry s = (TrackEntry) ((ArrayList) httpPlugin.embeddedTracks).get(ei);
                    saveSubtitlePreference(KeyHasher.subtitleKey(
                            s.language, s.info), false);
                    return;
                }
                throw new IOException("所选内嵌字幕不存在");
            }
            // Index minus 1000000 must be a valid externalTracks entry, because the preference is
            // read from that list after selectSubtitle.
            if (!audio && index >= 1000000) {
                selectSubtitle(m, index);
                TrackEntry sc = (TrackEntry) ((ArrayList) httpPlugin.externalTracks).get(
                        index - 1000000);
                saveSubtitlePreference(KeyHasher.subtitleKey(
                        sc.language, sc.info), false);
                return;
            }
            TrackInfo[] tracks = m.getTrackInfo();
            // Only subtitles treat a negative index as "off"; a negative audio index goes on to
            // the range check and throws.
            if (!audio && index < 0) {
                setSubtitleEnabled(false);
                return;
            }
            if (tracks == null || index < 0 || index >= tracks.length ||
                    tracks[index] == null) {
                throw new IOException(audio ? "所选音轨不存在" : "所选字幕不存在");
            }
            int type = tracks[index].trackType;
            if (audio && type != 2 || !audio && type != 4 && type != 3) {
                throw new IOException(audio ? "所选轨道不是音轨" : "所选轨道不是字幕");
            }
            // Picking the track that is already selected skips selectTrack and the position
            // restore, but still saves the preference.
            if (m.getSelectedTrack(type) == index) {
                if (!audio) {
                    stopResolver();
                }
                String lang = audio ? KeyHasher.audioKey(tracks[index].getLanguage(),
                        tracks[index].getInfoInline()) :
                        KeyHasher.subtitleKey(
                                tracks[index].getLanguage(),
                                tracks[index].getInfoInline());
                saveSubtitlePreference(lang, audio);
                return;
            }

            // Position and play state are read before selectTrack so applyPlaybackState can
            // restore them afterwards; -1 stands for "no position" when the player reports no
            // positive duration.
            long position =
                    m.getDuration() > 0 ? m.getCurrentPosition() : -1L;
            boolean play = m.isPlaying();
            m.selectTrack(index);
            // The switch is confirmed by reading the selection back; if the player kept the old
            // track, this throws and the state below is left untouched.
            boolean ok = m.getSelectedTrack(type) == index;
            if (!ok) {
                throw new IOException(audio ? "设备暂不支持此音轨，已保留原音轨" : "设备暂不支持此字幕，已保留原字幕");
            }
            backupPlayer = null;
            videoStats = null;
            if (!audio) {
                stopResolver();
            }
            applyPlaybackState(m, position, play);
            scheduleTrackCheck(m, play);
            String lang = audio ? KeyHasher.audioKey(tracks[index].getLanguage(),
                    tracks[index].getInfoInline()) :
                    KeyHasher.subtitleKey(tracks[index].getLanguage(),
                            tracks[index].getInfoInline());
            saveSubtitlePreference(lang, audio);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Posted to the UI thread, so this may be called from any thread.
     */
    public final void showStatusLine(String text) {
        runOnUiThread(new TaskDispatcher(this, text, 12));
    }

    public final void clearSubtitleText() {
        if (subtitleText != null) {
            subtitleText.setText("");
            subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * True for the covered index. It is also true during a locked gesture that has a nonzero start
     * point, when no source is active (negative index) or the active one is i.
     */
    public final boolean isSourceActive(int i) {
        if (coveredSourceIndex == i) {
            return true;
        }

        if (gestureLocked && (swipeStartY != 0 || swipeStartX != 0) &&
                (activeSourceIndex < 0 || activeSourceIndex == i)) {
            return true;
        }
        return false;
    }

    /**
     * Without a LAN address the label shows a notice and the QR code is cleared.
     */
    public final void updateLocalIpLabel() {
        if (httpServer == null) {
            return;
        }
        String url = httpServer.getLocalAddress();
        if (url == null) {
            infoView2.setText("未检测到局域网 IPv4 地址");
            qrCodeView.setText(null);
            return;
        }
        infoView2.setText(url);
        qrCodeView.setText(url);
    }

    /**
     * Text is only set when it differs. The first change under a skin posts one
     * ActivityActionTask; dolbyVisionPassthrough is never reset here, so later changes post
     * nothing.
     */
    public final void setTextIfChanged(TextView view,
                                       String text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
            if (activityHelper != null &&
                    UiSkinManager.currentUi != null &&
                    !dolbyVisionPassthrough) {
                dolbyVisionPassthrough = true;
                rootView.post(new ActivityActionTask(this, 8));
            }
        }
    }

    /**
     * Non-positive SAR parts become 1, so an unknown 0/0 ratio is treated as 1/1 square pixels.
     * Negative sizes are clamped to 0 before they reach the view.
     */
    public final void applyVideoSize(IMediaPlayer m) {
        videoWidth = m.getVideoWidth();
        videoHeight = m.getVideoHeight();
        videoSarNum = m.getVideoSarNum();
        videoSarDen = m.getVideoSarDen();
        if (videoSarNum <= 0) {
            videoSarNum = 1;
        }
        if (videoSarDen <= 0) {
            videoSarDen = 1;
        }

        videoView.setViewportBufferMode(
                backgroundMode && m instanceof IjkMediaPlayer &&
                        ((IjkMediaPlayer) m).getVideoDecoder() == 1);
        DirectVideoView view = videoView;
        int width = Math.max(0, videoWidth);
        int height = Math.max(0, videoHeight);
        int sarNum = videoSarNum > 0 ? videoSarNum : 1;
        int sarDen = videoSarDen > 0 ? videoSarDen : 1;
        // The view transform and layout are only redone when size, SAR or scale mode changed; a
        // scale mode change alone also counts.
        if (view.videoWidth != width || view.videoHeight != height || view.sarNum != sarNum
                || view.sarDen != sarDen || view.appliedScaleMode != view.scaleMode) {
            view.videoWidth = width;
            view.videoHeight = height;
            view.sarNum = sarNum;
            view.sarDen = sarDen;
            view.appliedScaleMode = view.scaleMode;
            view.updateTransform();
            view.requestLayout();
        }
        updatePlaybackStats();
        Log.i("MainActivity",
                "Video source=" + videoWidth + "x" + videoHeight +
                        " sar=" + videoSarNum + "/" + videoSarDen);
    }

    /**
     * Clears the back-press counters. If the prompt is showing, it is hidden, its pending hide is
     * cancelled and its default texts are restored.
     */
    public final void resetState() {
        backPressCount = 0;
        lastBackTime = 0;
        lastWebBackTime = 0;
        if (overlayVisible && backNavigationPrompt != null) {
            backNavigationPrompt.removeCallbacks(hideMenuRunnable);
            backNavigationPrompt.setVisibility(View.GONE);
            overlayVisible = false;
            if (backPromptText != null) {
                backPromptText.setText(app.tv.R.string.back_navigation_prompt);
            }
            if (backPromptOk != null) {
                backPromptOk.setText(app.tv.R.string.confirm);
            }
        }
    }

    /**
     * Lays out the "position/duration" label to the left of the clock. Any RuntimeException from
     * the player yields duration 0, which makes the label empty and GONE. While paused by
     * background, the full duration is shown as the position.
     */
    public final void updateSeekLabel() {
        if (detailText == null || clockView == null) {
            return;
        }
        long remainingMs;
        long durationMs;
        try {
            boolean hasVideoTimeline =
                    showPlaybackPosition && !pendingRelease && !timelineHidden;
            durationMs =
                    hasVideoTimeline ? getDuration() : 0;
            remainingMs = durationMs <= 0 || mediaPlayer == null
                    ? 0
                    : pausedByBackground
                            ? durationMs
                            : seekState.displayPosition(
                                    mediaPlayer.getCurrentPosition(),
                                    SystemClock.elapsedRealtime());
        } catch (RuntimeException ignored) {
            durationMs = 0;
            remainingMs = 0;
        }
        // Before the first layout the root width is 0, so the display width stands in.
        int viewportWidth = rootView.getWidth() > 0
                ? rootView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;

        FrameLayout.LayoutParams clocksLp =
                (FrameLayout.LayoutParams) clockView.getLayoutParams();
        boolean skinned = UiSkinManager.currentUi != null;

        int horizontalMargin = skinned
                ? Math.round(scaleFactor() * 12)
                : com.tencent.bugly.crashreport.a_2.a(viewportWidth, 0.01F, 6);
        TextView detailTextView = detailText;
        TextView clockViewText = clockView;
        // Position is clamped into [0, durationMs], so a 5000 ms position on a 4000 ms stream
        // prints as 4000/4000.
        String timelineText = durationMs <= 0
                ? ""
                : TimeText.formatDuration(
                Math.max(0, Math.min(remainingMs, durationMs))) + "/"
                + TimeText.formatDuration(durationMs);

        boolean limitCombinedWidth = errorPending;
        boolean clockOnRight = "right".equals(clockLocation);
        int detailTopMargin = clocksLp.topMargin;
        // Gap is 45% of the clock text size, at least 6 px; 24 px text gives round(10.8) = 11.
        int detailGap = Math.max(6,
                Math.round(
                        clockViewText.getTextSize() * 0.45f));
        boolean detailEmpty = timelineText.isEmpty();

        if (!TextUtils.equals(detailTextView.getText(), timelineText)) {
            detailTextView.setText(timelineText);
        }
        if (detailTextView.getVisibility() != (detailEmpty ? View.GONE : View.VISIBLE)) {
            detailTextView.setVisibility(
                    detailEmpty ? View.GONE : View.VISIBLE);
        }

        // Budget is the width between both margins, at least 1: 1920 px with a 24 px margin gives
        // 1872.
        int titleBudget = Math.max(1,
                viewportWidth - horizontalMargin * 2);
        int timelineBudget = detailEmpty
                ? titleBudget
                : limitCombinedWidth
                        ? Math.max(1,
                                titleBudget - detailGap - 1)
                        : titleBudget;
        int timelineDesiredTextWidth = (int) Math.ceil(
                detailTextView.getPaint().measureText(timelineText));
        int timelineWidth = Math.min(timelineBudget,
                timelineDesiredTextWidth + detailTextView.getPaddingLeft() +
                        detailTextView.getPaddingRight());
        UrlResolver.setMaxWidth(detailTextView,
                timelineWidth);
        detailTextView.setEllipsize(TextUtils.TruncateAt.END);
        int clockOffset = horizontalMargin;
        // Only when errorPending is set do the two labels share one line. The timeline keeps its
        // width, and the clock gets the rest: 1872 - 300 - 11 = 1561. The clock is ellipsized at
        // the start so its tail stays visible.
        if (!detailEmpty && limitCombinedWidth) {
            int clockBudget = Math.max(1, titleBudget -
                    timelineWidth - detailGap);
            String title = clockViewText.getText().toString();
            int desiredTextWidth = (int) Math.ceil(
                    clockViewText.getPaint().measureText(title));
            int clockWidth = Math.min(clockBudget,
                    desiredTextWidth + clockViewText.getPaddingLeft() +
                            clockViewText.getPaddingRight());
            UrlResolver.setMaxWidth(clockViewText,
                    clockWidth);
            clockViewText.setEllipsize(TextUtils.TruncateAt.START);
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) clockView.getLayoutParams();
            if (lp.width != FrameLayout.LayoutParams.WRAP_CONTENT) {
                lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                clockView.setLayoutParams(lp);
            }

            // With the clock on the right, the timeline's right margin moves past the clock and
            // the gap.
            if (clockOnRight) {
                clockOffset = horizontalMargin + clockWidth + detailGap;
            }
        } else {
            UrlResolver.setMaxWidth(clockView, Integer.MAX_VALUE);
        }

        FrameLayout.LayoutParams detailLp =
                (FrameLayout.LayoutParams) detailTextView.getLayoutParams();
        FrameLayout.LayoutParams clockLp =
                (FrameLayout.LayoutParams) clockView.getLayoutParams();
        // Layout params are written only when they differ, so repeated calls don't trigger a
        // relayout each time.
        if (detailLp.gravity != (Gravity.TOP | Gravity.RIGHT) ||
                detailLp.rightMargin != clockOffset ||
                detailLp.topMargin !=
                detailTopMargin ||
                detailLp.height != clockLp.height) {
            detailLp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            detailLp.height = clockLp.height;
            detailLp.gravity = Gravity.TOP | Gravity.RIGHT;
            detailLp.leftMargin = 0;
            detailLp.rightMargin = clockOffset;
            detailLp.topMargin = detailTopMargin;
            detailTextView.setLayoutParams(detailLp);
        }
    }

    /**
     * Hiding the column also unpins it, and it is shown only while epgEnabled is set.
     */
    public final void setEpgVisible(boolean visible) {
        if (!visible) {
            clearSelection();
        }
        boolean shown = visible && epgEnabled;
        if (!shown) {
            epgPinned = false;
        }
        int visibility = shown ? View.VISIBLE : View.GONE;
        boolean changed = epgColumn.getVisibility() != visibility;
        epgColumn.setVisibility(visibility);
        if (bufferView != null) {
            bufferView.setVisibility(visibility);
        }
        // If focus was inside the column being hidden, it moves to channelList2 so it doesn't stay
        // on a hidden view.
        if (!shown && (subListView.hasFocus() || currentLabel.hasFocus() || favoriteButton.hasFocus())) {
            setSubListVisible(false);
            channelList2.requestFocus();
        }
        // Columns are relaid only when visibility really changed and the overlay is on screen.
        if (changed && overlayView2 != null && overlayView2.getVisibility() == View.VISIBLE) {
            layoutColumns();
        }
    }

    /**
     * The panel is always hidden and its list trackers, timers and menu flags are reset first;
     * when visible is true, refreshOverlay builds it again. Focus returns to rootView in both
     * cases.
     */
    public final void setChannelPanelVisible(boolean visible) {
        saveSourceListPosition();
        clearSelection();
        retryCount2++;
        listState.unbindList();
        groupSelection.unbindList();
        channelListTracker.unbindList();
        overlayView2.removeCallbacks(controlsHideRunnable);
        channelMenuOpen = false;
        listMenuOpen = false;
        sourceMenuOpen = false;
        userSeeking = false;
        overlayView2.setVisibility(View.GONE);
        if (visible) {
            refreshOverlay();
        }
        rootView.requestFocus();
    }

    /**
     * Returns the first program starting at or after the parsed time, or the last program if none
     * does. Non-numeric input uses the fallback clamped into range, and an empty list gives 0.
     * With starts 100, 200, 300: "150" gives 1, "400" gives 2, and "x" with fallback 5 gives 2.
     */
    public final int indexForStartTime(int fallback, String startTime) {
        int index;
        try {
            long start = Long.parseLong(startTime);
            for (index = 0; index < channelAdapter2.programs.size(); index++) {
                if (channelAdapter2.getItem(index).startTime >= start) {
                    return index;
                }
            }
            return Math.max(0, channelAdapter2.programs.size() - 1);
        } catch (NumberFormatException e) {
            index = fallback;
        }
        return Math.max(0, Math.min(channelAdapter2.programs.size() - 1, index));
    }

    /**
     * True only when the channel page is visible and no gesture, overlay container, panel, back
     * prompt or player controls cover it.
     */
    public final boolean isWebPageActive2() {
        return channelPage != null && channelPage.isVisible() && !displayState.isActive() && overlayContainer == null &&
                (channelPanelView == null || channelPanelView.getVisibility() != View.VISIBLE) &&
                (overlayView2 == null || overlayView2.getVisibility() != View.VISIBLE) &&
                (backNavigationPrompt == null || backNavigationPrompt.getVisibility() != View.VISIBLE) &&
                (adBlockTask == null || !adBlockTask.isControlsVisible());
    }

    /**
     * Runs only under a skinned UI with a card host. Line numbers are one-based, like "线路 1/3",
     * the ui4 skin uses the date format, and "星期" is shortened to "周".
     */
    public final void sendChannelCardInfo() {
        if (activityHelper == null ||
                UiSkinManager.currentUi == null || channelName == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("title", channelName.getText().toString());
        b.putString("number", ((TextView) (activityHelper == null ? findViewById(app.tv.R.id.channel_card_number) :
                activityHelper.contentView.findViewById(app.tv.R.id.channel_card_number)))
                .getText().toString());
        b.putString("status", infoText.getText().toString());
        b.putString("epg", channelEpg.getVisibility() == View.VISIBLE ?
                channelEpg.getText().toString() : "");
        b.putString("info", infoView.getText().toString());
        MediaSource ch = getCurrentChannel();
        b.putString("line",
                ch != null ?
                        "线路 " + (sourceIndex + 1) + "/" +
                                ch.urls.length : "");
        b.putString("dateTime",
                ("ui4".equals(UiSkinManager.currentUi.name) ? dateFormat :
                        timeFormat)
                        .format(new Date()).replace("星期", "周"));
        ActivityContainer card = activityHelper;
        if (UiSkinManager.currentUi != null) {
            CardRenderer renderer = card.cardRenderer;
            if (renderer != null) {
                // A renderer failure, including a LinkageError, is reported instead of being
                // thrown out of the activity.
                try {
                    renderer.render(card.hostView, b);
                } catch (RuntimeException | LinkageError e) {
                    UiSkinManager.reportError(card.hostView.getContext(), e);
                }
            }
        }
    }

    /**
     * The chooser callback is cleared before delivery so one result is never delivered twice. The
     * callback gets null on cancel (RESULT_OK is -1), because WebView needs an answer before it
     * can open another chooser.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ChannelPluginHost page = channelPage;
        if (page != null) {
            FileChooserState chooser = page.fileChooser;
            // Result of the file chooser opened by the channel web page
            if (requestCode == 39671) {
                ValueCallback callback = (ValueCallback) chooser.pendingCallback;
                Uri[] uris = null;
                chooser.pendingCallback = null;
                if (callback != null) {
                    if (resultCode == -1 && intent != null) {
                        // Multi-select results arrive in ClipData, which exists from API 16; that
                        // takes priority over the single getData URI.
                        if (Build.VERSION.SDK_INT >= 16 && intent.getClipData() != null) {
                            int itemCount = intent.getClipData().getItemCount();
                            uris = new Uri[itemCount];
                            for (int i = 0; i < itemCount; i++) {
                                uris[i] = intent.getClipData().getItemAt(i).getUri();
                            }
                        } else if (intent.getData() != null) {
                            uris = new Uri[]{intent.getData()};
                        }
                    }
                    callback.onReceiveValue(uris);
                }
                return;
            }
        }
        // Any other request code, or no channel page, goes to the default handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
