package app.tv;

import android.app.Activity;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import channel.ChannelHandler;
import channel.OnKeyListener;
import channel.OnPlaybackListener;
import java.util.LinkedHashMap;
import java.util.List;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {
    public boolean pendingRestore;
    public View controlsView;
    public PlaylistLoader playlistLoader;
    public WebSourceView localWebPage;
    public volatile String pendingUrl;
    public FlyMouseCursorView cursorView;
    public int retryCount;
    public TextView subtitleView;
    public TextView speedView;
    public AudioManager audioManager;
    public TextView clockView;
    public boolean audioFocusLost;
    public TextView infoView;
    public ListView groupList;
    public boolean firstFrameShown;
    public ListView channelList;
    public boolean hasPlayedOnce;
    public ChannelInfo2 playingChannel;
    public ListView epgList;
    public volatile String currentUrl;
    public boolean epgExpanded;
    public int sourceIndex;
    public TextView epgToggle;
    public TextView favoriteButton;
    public int groupIndex;
    public boolean controlsLocked;
    public long lastKeyTime;
    public FrameLayout overlayContainer;
    public AudioArtworkView audioArtworkView;
    public String lastError;
    public int bufferRetries;
    public TextView statusView;
    public ChannelListAdapter groupAdapter;
    public volatile boolean showNetworkSpeed;
    public boolean userSeeking;
    public ChannelListAdapter channelAdapter;
    public boolean fullscreenMode;
    public volatile boolean released;
    public EpgProgramAdapter epgAdapter;
    public EpisodeIndex epgStore;
    public ChannelInfo2[] channels;
    public boolean autoTrackSelectionApplied;
    public TextView backPromptText;
    public volatile boolean flyMouseEnabled;
    public boolean listFocusMode;
    public ChannelInfo2 currentChannel;
    public IjkMediaPlayer player;
    public IjkMediaPlayer standbyPlayer;
    public int bufferedCount;
    public boolean exitHintArmed;
    public volatile long lastInteractionTime;
    public View rootView;
    public ChannelHandler channelHandler;
    public volatile boolean webInputHasFocus;
    public final ListScrollHelper channelListScroll = new ListScrollHelper();
    public final ListScrollHelper epgListScroll = new ListScrollHelper();
    public final LinkedHashMap groupMemo = new LinkedHashMap<>();
    public final LinkedHashMap episodeMemo = new LinkedHashMap<>();
    public String groupKey = "";
    public String episodeKey = "";
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public float baseTextSize;
    public volatile boolean epgEnabled;
    public final Object catalogLock;
    public final StallDetector stallDetector;
    public final ActivityTaskRunner refreshRunnable;
    public String pendingSourceName;
    public final LinkedHashMap channelCache;
    public int surfaceWidth;
    public int surfaceHeight;
    public int[] cachedChannelIndexes;
    public int playingGroupIndex;
    public int playingChannelIndex;
    public int lastSeekPosition;
    public int seekStep;
    public long lastSeekTime;
    public final long[] keyTimes;
    public String hardwareDecoder;
    public volatile int bandwidthKbps;
    public float subtitleSizeFactor;
    public String lastSubtitle;
    public final AudioFocusHandler audioFocusListener;
    public final PlaybackCallbacks playbackCallbacks;

    public final void removeOverlayContainer() {
        View container = this.overlayContainer;
        if (container == null) {
            return;
        }
        ViewParent parent = container.getParent();
        // Detaches only from a ViewGroup parent. The field is cleared either way, so repeated
        // calls do nothing.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.overlayContainer);
        }
        this.overlayContainer = null;
    }

    public final void selectGroup(int index) {
        saveSourceListPosition();
        clearSelection();
        // Scroll helpers are unbound before the adapters switch data and are rebound only in the
        // centered branch below.
        this.channelListScroll.unbindList();
        epgListScroll.unbindList();
        int selectionTop = 0;
        userSeeking = false;
        // The raw index goes through wrapGroupIndex before it is used to index the groups array.
        this.groupIndex = ChannelGuide.wrapGroupIndex(index);
        ChannelGroup group = ChannelGuide.groups[this.groupIndex];
        // Index 0 of the result is compared with the group, 1 is the channel and 2 the source.
        int[] playing = playingPosition();
        boolean playingHere = this.groupIndex == playing[0];
        TrackMeta meta = (TrackMeta) this.groupMemo.get(groupKeyOf(group));
        int channelTop;
        // With no saved position, select the playing channel when it is in this group, otherwise
        // the first row. The max guards a -1 position.
        if (meta == null) {
            channelTop = playingHere ? Math.max(0, playing[1]) : 0;
        } else {
            channelTop = findChannelIndex(meta.selectedIndex, meta.selectedName, group.channels);
        }

        ChannelListAdapter groups = this.groupAdapter;
        groups.groups = ChannelGuide.groups;
        groups.selectedIndex = this.groupIndex;
        groups.groupMode = true;
        groups.highlightProgress = -1.0F;
        groups.notifyDataSetChanged();

        // -1 marks no row as playing when playback is in another group.
        int playingSubgroup = playingHere ? playing[1] : -1;
        ChannelListAdapter entries = this.channelAdapter;
        entries.groupIndex = this.groupIndex;
        entries.channels = group.channels;
        entries.selectedIndex = channelTop;
        entries.playingIndex = playingSubgroup;
        entries.playingSourceIndex = Math.max(0, playing[2]);
        entries.groupMode = false;
        entries.highlightProgress = -1.0F;
        entries.notifyDataSetChanged();

        this.groupList.setItemChecked(this.groupIndex, true);
        this.groupKey = groupKeyOf(group);
        ChannelInfo2[] shown = this.channels = group.channels;
        int topIndex = meta == null ? 0 : findChannelIndex(meta.topIndex, meta.topName, shown);
        if (meta != null && meta.centered) {
            this.channelListScroll.setSelectionAt(this.channelList, group.channels.length, channelTop, topIndex, measureListItemHeight(this.channelList));
        } else {
            if (meta != null) {
                // Restores the saved offset of the selected row. Example: topOffset 4, row 60,
                // divider 2, rows 7 and 5 give 4 + 62 * 2 = 128 px.
                selectionTop = meta.topOffset + (measureListItemHeight(this.channelList) + this.channelList.getDividerHeight()) * (channelTop - topIndex);
            }
            this.channelList.setSelectionFromTop(channelTop, selectionTop);
        }
        this.channelList.setItemChecked(channelTop, true);
        // The program list follows the newly selected channel before columns are laid out.
        updateEpisodeList(channelTop);
        updateChannelHighlight();
        layoutColumns();
        cancelAutoHide();
    }

    public final String formatLineTitle(String sourceName, String volume) {
        String baseTitle = volume == null ? "" : volume.trim();
        // The current source keeps its title unchanged apart from trimming.
        if (isCurrentSource(sourceName)) return baseTitle;
        ChannelInfo2 selectedChannel = getCurrentChannel();
        int syncedSourceIndex = this.sourceIndex;
        if (sourceName != null && (selectedChannel == null || !sourceName.equals(selectedChannel.name)) && this.playingGroupIndex >= 0 && this.playingChannelIndex >= 0) {
            ChannelInfo2[] leagueEntries = ChannelGuide.groups[ChannelGuide.wrapGroupIndex(this.playingGroupIndex)].channels;
            ChannelInfo2 leaguePivot = leagueEntries[ChannelGuide.findEntryIndex(leagueEntries, this.playingChannelIndex)];
            if (sourceName.equals(leaguePivot.name)) {
                syncedSourceIndex = 0;
                selectedChannel = leaguePivot;
            }
        }
        // Only the selected or playing channel gets a line suffix. Any other name returns the
        // trimmed title, and a null title becomes "".
        if (selectedChannel == null || sourceName == null || !sourceName.equals(selectedChannel.name)) return baseTitle;
        if ((baseTitle != null)) {
            // A title that already names a line as "线路 n/m" is returned unchanged.
            int start = baseTitle.indexOf("线路");
            while (start >= 0) {
                // Skips the two characters of "线路". Whitespace may sit around the number and the
                // slash, but digits must appear on both sides of the slash.
                start += 2;
                int j = start;
                while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j))) j++;
                int k = j;
                while (j < baseTitle.length() && Character.isDigit(baseTitle.charAt(j))) j++;
                if (j > k) {
                    while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j))) j++;
                    if (j < baseTitle.length() && baseTitle.charAt(j) == '/') {
                        do {
                            j++;
                        } while (j < baseTitle.length() && Character.isWhitespace(baseTitle.charAt(j)));
                        k = j;
                        while (j < baseTitle.length() && Character.isDigit(baseTitle.charAt(j))) j++;
                        if (j > k) return baseTitle;
                    }
                }
                // The search resumes after the previous match, so a later "线路 n/m" is still found.
                start = baseTitle.indexOf("线路", start);
            }
        }
        int lineTotal = Math.max(1, selectedChannel.lines.length);
        int lineIndex = syncedSourceIndex % lineTotal;
        // The double modulo keeps a negative source index in range. With 3 lines, index 5 gives 5
        // % 3 = 2, shown as "线路 3/3", and index -1 gives (-1 + 3) % 3 + 1 = 3. A channel with no
        // lines counts as 1 line.
        int lineIndex1 = (lineIndex + lineTotal) % lineTotal + 1;
        if (baseTitle.length() == 0) return "线路 " + lineIndex1 + "/" + lineTotal;
        return baseTitle + " · 线路 " + lineIndex1 + "/" + lineTotal;
    }

    public final void toggleCursorVisibility() {
        if (cursorView == null) return;
        boolean fly = this.flyMouseEnabled;
        // Disabling fly mouse resets the cursor and sends one cursor event before the view is
        // hidden.
        if (!fly) {
            resetMouseCursor(true);
            dispatchCursorEvent(10, SystemClock.uptimeMillis());
        }
        cursorView.setVisibility(fly ? View.VISIBLE : View.GONE);
        if (fly) {
            WebSourceView page = localWebPage;
            // Recentering happens only while the page reports an active pointer.
            if (page != null && page.isPointerActive()) cursorView.recenter();
            bringCursorToFront();
        }
    }

    public final void updateSubtitleLayout(int width, int height) {
        if (this.subtitleView == null) return;
        float stage = Math.min(width, height);
        // Example at 1080 px: min(48, 23.76) - 8 = 15.76 px before the size factor. Below about
        // 630 px the 10 px floor takes over; at 540 px the formula gives 7.88.
        float textSize = Math.max(10f, Math.min(48f, 0.022f * stage) - stage * 4f / 540f) * this.subtitleSizeFactor;
        baseTextSize = textSize;
        float shadowRadius = Math.max(1.5f, 0.09f * textSize);
        float shadowOffset = Math.max(1f, 0.045f * textSize);
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.subtitleView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, 0xE6000000);
        this.subtitleView.setIncludeFontPadding(false);
        this.subtitleView.setLineSpacing(0f, 1f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.subtitleView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.rightMargin = params.leftMargin = com.tencent.bugly.crashreport.a_2.a(width, 0.01F, 8);
        if (this.showNetworkSpeed) {
            // Keep the subtitle clear of the network speed label in the corner.
            View speed = this.speedView;
            if (speed != null) {
                FrameLayout.LayoutParams speedParams = (FrameLayout.LayoutParams) speed.getLayoutParams();
                // Measuring a fixed widest label keeps the margin steady while the speed value
                // changes.
                int textWidth = (int) Math.ceil(this.speedView.getPaint().measureText("999.9 MB/s"));
                int speedWidth = this.speedView.getPaddingRight() + (this.speedView.getPaddingLeft() + textWidth);
                int occupied = speedParams.rightMargin + speedWidth;
                // Reserves the speed label's width and right margin plus a gap of the text size,
                // at least 8 px.
                params.rightMargin = Math.max(params.rightMargin, Math.max(8, Math.round(textSize)) + occupied);
            }
        }
        params.topMargin = 0;
        params.bottomMargin = com.tencent.bugly.crashreport.a_2.a(height, 0.01F, 6);
        this.subtitleView.setGravity(Gravity.LEFT);
        this.subtitleView.setMaxLines(8);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setLayoutParams(params);
        updateOverlayBottomMargin();
        View speed = this.speedView;
        if (speed != null) {
            FrameLayout.LayoutParams bitrateParams = (FrameLayout.LayoutParams) speed.getLayoutParams();
            // The speed label shares the subtitle's bottom margin so both sit on one baseline
            // band.
            bitrateParams.bottomMargin = params.bottomMargin;
            this.speedView.setLayoutParams(bitrateParams);
            updateClockMargins();
        }
    }

    public final void requestAudioFocus() {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioManager manager = audioManager;
        // Without an audio service the call state is not updated.
        if (manager == null) return;
        try {
            // Focus counts as lost unless the request is granted, including when the audio service
            // throws.
            audioFocusLost = manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException error) {
            audioFocusLost = true;
            Log.w("MainActivity", "Audio service unavailable while requesting focus", error);
        }
        updateCallState();
    }

    public final void updateEpisodeList(int selectedIndex) {
        int selectionTop = 0;
        // With the program guide off, the toggle is hidden and the panel stays collapsed.
        if (!epgEnabled) {
            epgExpanded = false;
            epgToggle.setVisibility(View.GONE);
            setBackPromptVisible(false);
            return;
        }
        if (epgStore == null || epgAdapter == null) return;
        // Guards against a group index that no longer fits the current groups.
        if (groupIndex < 0 || groupIndex >= ChannelGuide.groups.length) return;
        boolean hasEpg = hasEpgForIndex(selectedIndex);
        epgToggle.setVisibility(View.VISIBLE);
        epgToggle.setEnabled(true);
        // Without programs for this channel the panel is forced collapsed.
        if (!hasEpg) epgExpanded = false;
        boolean skinMode = UiSkinManager.currentSkin != null && "ui6".equals(UiSkinManager.currentSkin.uiId);
        epgToggle.setText(skinMode ? (epgExpanded ? "节目单  ‹" : "节目单  ›") : (UiSkinManager.currentSkin != null ? "节\n目\n预\n告" : (epgExpanded ? "节\n目\n单\n‹" : "节\n目\n单\n›")));
        epgToggle.setContentDescription(epgExpanded ? "收起节目单" : "展开节目单");
        setBackPromptVisible(epgExpanded);
        // A refresh is requested only while the controls are shown and no load is running.
        if (controlsView.getVisibility() == View.VISIBLE && !epgStore.loading) refreshEpg();
        // Rows are filled only while the panel is expanded and the controls are shown.
        if (!epgExpanded || controlsView.getVisibility() != View.VISIBLE) return;
        ChannelInfo2[] groupChannels = ChannelGuide.groups[groupIndex].channels;
        if (groupChannels == null || groupChannels.length == 0) {
            epgAdapter.setData(null, null);
            statusView.setText("暂无频道");
            favoriteButton.setEnabled(false);
            return;
        }
        // An out-of-range index falls back to the current channel's index.
        if (selectedIndex < 0 || selectedIndex >= groupChannels.length) selectedIndex = currentChannelIndex();
        ChannelInfo2 channel = groupChannels[selectedIndex];
        if (channel.score() > 0.0 && !skinMode) epgToggle.setText("节\n目\n单");
        favoriteButton.setEnabled(true);
        favoriteButton.setText(isFavoriteChannel(selectedIndex) ? "★ 已收藏" : "☆ 收藏");
        List episodes = EpisodeIndex.programsFor(epgStore.entries, channel);
        clearSelection();
        epgListScroll.unbindList();
        String key = episodeKey = channelKeyOf(channel);
        TrackMeta meta = (TrackMeta) episodeMemo.get(key);
        epgAdapter.setData(episodes, channel);
        if (episodes.isEmpty() && !epgStore.loading) refreshEpg();
        if (episodes.isEmpty()) {
            // The error string is read without a null check. An empty string means no failure, so
            // the status shows loading, failed or no programs.
            String error = epgStore.error;
            statusView.setText(epgStore.loading
                    ? com.tencent.bugly.crashreport.a_2.e(new StringBuilder(), channel.name, " · 正在加载节目单")
                    : error.length() > 0
                    ? com.tencent.bugly.crashreport.a_2.e(new StringBuilder(), channel.name, " · 加载失败")
                    : com.tencent.bugly.crashreport.a_2.e(new StringBuilder(), channel.name, " · 暂无节目单"));
            epgList.clearChoices();
            epgList.setSelection(-1);
            // In list focus mode, focus moves to the status line because the empty list has no row
            // to take it.
            if (listFocusMode) {
                statusView.setFocusableInTouchMode(true);
                statusView.requestFocus();
            }
        } else {
            setBackPromptVisible(true);
            statusView.setText(channel.name);
            // Without a saved position, the adapter's current program is selected and may be -1.
            // With one, the saved index and name are matched against the programs.
            int episodeIndex = meta == null ? epgAdapter.currentIndex() : findProgramIndex(meta.selectedIndex, meta.selectedName);
            int variantIndex = meta == null ? Math.max(0, episodeIndex) : findProgramIndex(meta.topIndex, meta.topName);
            // A negative index leaves the list without a selection.
            if (episodeIndex >= 0) {
                if (meta != null && meta.centered) {
                    epgListScroll.setSelectionAt(epgList, epgAdapter.programs.size(), episodeIndex, variantIndex, measureListItemHeight(epgList));
                } else {
                    epgList.setItemChecked(episodeIndex, true);
                    if (meta != null) {
                        // Same restore formula as in selectGroup: row height plus divider, times
                        // the rows between the selected and top entries, plus the saved offset.
                        selectionTop = (measureListItemHeight(epgList) + epgList.getDividerHeight()) * (episodeIndex - variantIndex) + meta.topOffset;
                    }
                    epgList.setSelectionFromTop(episodeIndex, selectionTop);
                }
            }
            updateProgramTitle();
            if (listFocusMode && !epgList.hasFocus()) epgList.requestFocus();
        }
        if (controlsView != null && controlsView.getVisibility() == View.VISIBLE) layoutColumns();
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. It never returns; the return
     * type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T { throw (T) error; }
}
