package app.tv;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import channel.ErrorListener;
import app.channel.FocusChangeDispatcher;
import app.channel.ItemClickDispatcher;
import app.channel.ProgramListener;
import channel.SelectionListener;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import web.ScriptBridge;

import xiao.bu.tv.jar.ChannelPlugin;

/**
 * Main playback screen. It routes remote keys and touches across the session, overlay, popup,
 * channel page, cast and list layers. It also builds the group, channel and programme lists.
 */
public final class MainActivity extends Activity implements PlaybackHost, ProgramListener, ErrorListener {
    public View overlayView;
    public boolean gestureLocked;
    public View listPanel;
    public ChannelPluginHost channelPage;
    public long savedTimestamp;
    public StallDetector stallDetector;
    public PlaylistRepository playlistRepository;
    public boolean firstFrame;
    public WebSourceView webSourceView;
    public long durationMs;
    public boolean autoHidePending;
    public Thread preloadThread;
    public volatile boolean sessionActive;
    public volatile AbstractMediaPlayer mediaPlayer;
    public TextView channelName;
    public PlaybackSession playbackSession;
    public long lastSeekTime;
    public TextView numberText;
    public boolean resumeWasPlaying;
    public volatile int currentSession;
    public ListView groupList;
    public boolean hasPlayedOnce;
    public ListView channelList;
    public boolean playPauseOnEnter;
    public ListView epgList;
    public View epgColumn;
    public boolean epgEnabled;
    public boolean restartPending;
    public volatile boolean autoPlayPending;
    public Thread manifestThread;
    public int groupIndex;
    public boolean defaultFocusPending;
    public volatile String pendingUrl;
    public FrameLayout overlayContainer;
    public volatile boolean stopRequested;
    public boolean dragging;
    public AudioArtworkView audioArtworkView;
    public ChannelListAdapter groupAdapter;
    public boolean mergedListMode;
    public ChannelListAdapter channelAdapter;
    public boolean controlsVisible;
    public InfoPanel infoPanel;
    public volatile boolean isRecordingPending;
    public EpgProgramAdapter epgAdapter;
    public boolean verticalSwipe;
    public boolean listsInitialized;
    public boolean horizontalSwipe;
    public int channelTextSize;
    public String currentChannelName;
    public View menuPanel;
    public boolean leftHalfTouch;
    public View promptPanel;
    public boolean seekGestureAllowed;
    public boolean liveMode;
    public boolean gestureActive;
    public long lastKeyTime;
    public int horizontalSlop;
    public boolean epgListActive;
    public PanelController panelController;
    public KeyMouseMapper keyMapper;
    public EpgLoader epgLoader;
    public float downX;
    public float downY;
    public ChannelInfo currentChannel;
    public boolean muted;
    public int topEdge;
    public PlaybackOverlayView seekOverlay;
    public MediaResolver mediaResolver;
    public IjkMediaPlayer ijkPlayer;
    public int bottomEdge;
    public boolean edgeTouchActive;
    public int lastListPosition;
    public boolean showDebugInfo;
    public View rootView;
    public volatile boolean invertChannelKeys;
    public volatile long lastProgressTime;
    public final PopupHost keyPopup = new PopupHost();
    public final PositionMapper positionMapper = new PositionMapper();
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTaskRunner numberInputTimeout = new ActivityTaskRunner(this, 17);
    public final SimpleDateFormat timeFormat;
    public final RetryScheduler primaryScheduler;
    public String lastSourceUrl;
    public final RetryScheduler secondaryScheduler;
    public final ActivityTaskRunner refreshTask;
    public final LruCache playableCache;
    public int retryCount;
    public String lastCatalogUrl;
    public final LinkedHashMap recentChannels;
    public int lastCatalogVersion;
    public String hybridManifestUrl;
    public int qrRetryCount;
    public int lastErrorCode;
    public final long[] bufferSamples;
    public int bufferCursor;
    public CountDownLatch initLatch;
    public volatile String castHostUrl;
    public String channelNumberInput;
    public int verticalSlop;
    public final ActivityTaskRunner hideControlsRunnable;
    public final PlaybackWatchdog watchdog;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // While a session runs, only the volume keys (24, 25, 164) reach the system. Back stops
        // the session on release, and every other key is swallowed.
        if (sessionActive) {
            int keyCode = event.getKeyCode();
            if (keyCode == 24 || keyCode == 25 || keyCode == 164) {
                return super.dispatchKeyEvent(event);
            }
            if (keyCode == 4 && event.getAction() == 1) {
                playbackSession.stop();
                return true;
            }
        } else {
            if (overlayContainer != null) {
                // Codes are normalized before they are compared, so a remote's alternate back or
                // menu code still closes the overlay.
                int key = mapKeyCode(event.getKeyCode());
                if (event.getAction() == 0 && (key == 4 || key == 82)) {
                    closeOverlay(true);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            PopupHost popupHost = this.keyPopup;
            if (popupHost.isShowing() && popupHost.listener != null) {
                int keyCode = event.getKeyCode();
                // Volume keys stay with the system; everything else goes to the popup.
                if (keyCode != 24 && keyCode != 25 && keyCode != 164) {
                    // Back reaches the listener only on the first key-down. Repeats and the
                    // release are still consumed, so the popup is never closed twice and the key
                    // never reaches the player behind it.
                    if (keyCode == 4) {
                        if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                            if (popupHost.isShowing()) {
                                SelectionListener listener = (SelectionListener) popupHost.listener;
                                if (listener != null) {
                                    listener.onSelectionChanged(-1, 1);
                                }
                            }
                            return true;
                        }
                        return true;
                    }
                    ((PopupWindow) popupHost.popup).getContentView().dispatchKeyEvent(event);
                    return true;
                }
            }
            ChannelPluginHost host = channelPage;
            if (host != null) {
                boolean consumed;
                decided: {
                    // A visible native plugin page receives the raw key first. Other pages only
                    // have their tagged media view checked for media keys.
                    if (!host.isVisible() || !(host.plugin instanceof ChannelPlugin.NativePage)) {
                        mediaKeys: {
                            if (host.isVisible()) {
                                View mediaView = host.mediaView;
                                if (mediaView != null && "ntv-channel-media".equals(mediaView.getTag())) {
                                    int keyCode = event.getKeyCode();
                                    String command;
                                    // Maps play (126), pause (127), play/pause (85), stop (86),
                                    // next (87) and previous (88) to the page script's media
                                    // commands. Any other key leaves the chain with consumed
                                    // false.
                                    if (keyCode != 126) {
                                        if (keyCode != 127) {
                                            switch (keyCode) {
                                                case 85:
                                                    command = "toggle";
                                                    break;
                                                case 86:
                                                    command = "stop";
                                                    break;
                                                case 87:
                                                    command = "nexttrack";
                                                    break;
                                                case 88:
                                                    command = "previoustrack";
                                                    break;
                                                default:
                                                    break mediaKeys;
                                            }
                                        } else {
                                            command = "pause";
                                        }
                                    } else {
                                        command = "play";
                                    }
                                    // Media keys are forwarded to the page's player script.
                                    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                                        ScriptBridge.evaluate(host.mediaView,
                                                "window.__NTV_FOLIA_FULL__&&window.__NTV_FOLIA_FULL__.media('" + command
                                                + "')");
                                    }
                                    consumed = true;
                                    break decided;
                                }
                            }
                        }
                        consumed = false;
                    } else {
                        try {
                            consumed = host.pluginView.dispatchKeyEvent(event);
                        } catch (RuntimeException | LinkageError error) {
                            host.reportError("key", error);
                            consumed = true;
                        }
                    }
                }
                if (consumed) {
                    return true;
                }
            }
            // Next and previous track (87, 88) skip all panel handling and step the media track
            // once per press at the end.
            if (event.getKeyCode() != 88 && event.getKeyCode() != 87) {
                int keyCode = event.getKeyCode();
                int key = mapKeyCode(keyCode);
                ChannelPluginHost pageHost = channelPage;
                // With the channel page visible and no prompt, menu or list open, D-pad, center
                // and enter go to the page's media view, which is focused first. The page's plugin
                // view receives them only when there is no media view. The original event is
                // forwarded, not the normalized code.
                if (pageHost != null && pageHost.isVisible() && promptPanel.getVisibility() != 0 && menuPanel.getVisibility() != 0
                        && listPanel.getVisibility() != 0
                        && (key == 19 || key == 20 || key == 21 || key == 22 || key == 23 || key == 66)) {
                    ChannelPluginHost visibleHost = channelPage;
                    if (visibleHost.isVisible()) {
                        View mediaView = visibleHost.mediaView;
                        if (mediaView != null) {
                            mediaView.requestFocus();
                            visibleHost.mediaView.dispatchKeyEvent(event);
                        } else {
                            visibleHost.pluginView.dispatchKeyEvent(event);
                        }
                    }
                } else if ((key == 21 || key == 22 || key == 89 || key == 90) && menuPanel.getVisibility() != 0
                        && listPanel.getVisibility() != 0 && getPlaybackDuration() > 0L) {
                    // Left/right and rewind/fast-forward seek by 10 seconds.
                    if (event.getAction() == 0) {
                        mediaPlayer.getCurrentPosition();
                        if (getPlaybackDuration() > 0L) {
                            pausePlayback();
                        }
                        PlaybackOverlayView overlay = this.seekOverlay;
                        if (overlay != null) {
                            // The target is clamped to [0, duration - 1]. With a 60000 ms duration
                            // at 55000 ms, a +10000 step lands on 59999. At 4000 ms, a -10000 step
                            // lands on 0.
                            long step = key != 21 && key != 89 ? 10000L : -10000L;
                            PlaybackClock clock = overlay.clock;
                            long duration = clock.getDuration();
                            if (duration > 0L) {
                                long target = Math.max(0L, Math.min(duration - 1L, clock.getPosition() + step));
                                clock.player.seekTo(target);
                                overlay.refreshProgress();
                                overlay.scheduleHide();
                            }
                        }
                    }
                } else if (castHostUrl.length() > 0) {
                    if (key != 24 && key != 25) {
                        if (event.getAction() == 0 && (event.getRepeatCount() == 0 || key == 19 || key == 20)) {
                            forwardKeyToReceiver(key);
                        }
                    } else if (event.getAction() == 0) {
                        adjustVolume(key);
                    }
                } else {
                    if (event.getAction() == 0 && keyCode != key) {
                        Log.d("MainActivity", "Normalized remote key " + keyCode + " to " + key);
                    }
                    if (event.getAction() == 0 && isNavigationKey(key)) {
                        setControlsVisible(true);
                    }
                    // Releases of navigation keys are consumed here. Other non-down events go to
                    // super.
                    if (event.getAction() != 1 || !isNavigationKey(key)) {
                        if (event.getAction() != 0) {
                            return super.dispatchKeyEvent(event);
                        }
                        // Auto-repeat passes only for up/down and for keys that are not navigation
                        // keys. Other held navigation keys act once.
                        if (event.getRepeatCount() <= 0 || key == 19 || key == 20 || !isNavigationKey(key)) {
                            // An open prompt accepts center, enter or menu as confirmation. It
                            // consumes other navigation keys and lets back fall through.
                            if (promptPanel.getVisibility() == 0 && (key == 23 || key == 66 || key == 82)) {
                                confirmPrompt();
                                return true;
                            }
                            if (promptPanel.getVisibility() == 0 && key != 4) {
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (menuPanel.getVisibility() == 0) {
                                if (key == 4 || key == 82) {
                                    closeMenuPanel();
                                }
                                return isNavigationKey(key) || super.dispatchKeyEvent(event);
                            }
                            if (listPanel.getVisibility() == 0) {
                                // Any key while the list is open cancels auto-hide, so the list
                                // stays up while being used.
                                cancelAutoHide();
                                // Throttle held up/down keys while the list is open.
                                if (key == 19 || key == 20) {
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    // Held up/down in the list moves at most once per 120 ms.
                                    // Repeats inside that window are dropped, while a fresh press
                                    // always moves.
                                    if (event.getRepeatCount() > 0 && uptimeMillis - lastKeyTime < 120L) {
                                        return true;
                                    }
                                    lastKeyTime = uptimeMillis;
                                }
                                closeList: {
                                    if (key != 4) {
                                        if (key != 66) {
                                            if (key == 82) {
                                                break closeList;
                                            }
                                            switch (key) {
                                                case 19:
                                                    moveSelection(-1);
                                                    return true;
                                                case 20:
                                                    moveSelection(1);
                                                    return true;
                                                case 21:
                                                    // Left first leaves the programme column when it is
                                                    // enabled and active, focused, or in merged mode. A
                                                    // second left goes from the channel list to the
                                                    // group list.
                                                    if (epgEnabled && (epgListActive || epgList.hasFocus() || mergedListMode)) {
                                                        clearSelection();
                                                        epgEnabled = false;
                                                        updateEpgList(channelList.getSelectedItemPosition());
                                                        setSubListVisible(true);
                                                        return true;
                                                    }
                                                    if (mergedListMode) {
                                                        setSubListVisible(false);
                                                        epgEnabled = false;
                                                        updateEpgList(channelList.getSelectedItemPosition());
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        setSubListVisible(false);
                                                        focusGroupList(true);
                                                    }
                                                    return true;
                                                case 22:
                                                    // Right on the group list opens the category only if
                                                    // the selected group has at least one channel.
                                                    if (groupList.hasFocus()) {
                                                        if (ChannelStore.groups[groupIndex].channels.length > 0) {
                                                            openCategoryList();
                                                        }
                                                        return true;
                                                    }
                                                    if (mergedListMode) {
                                                        // In merged mode, the programme column opens only if
                                                        // the selected channel allows a sub-list.
                                                        if (canOpenSubList(channelList.getSelectedItemPosition())) {
                                                            epgEnabled = true;
                                                            updateEpgList(channelList.getSelectedItemPosition());
                                                            focusEpgList();
                                                        }
                                                        return true;
                                                    }
                                                    if (channelList.hasFocus()) {
                                                        canOpenSubList(channelList.getSelectedItemPosition());
                                                        setSubListVisible(true);
                                                    }
                                                    return true;
                                                case 23:
                                                    break;
                                                default:
                                                    return super.dispatchKeyEvent(event);
                                            }
                                        }
                                        // Center or enter picks a programme when the programme
                                        // list has focus, or when it is both active and enabled.
                                        // Otherwise it plays a channel or opens a group.
                                        if (!epgList.hasFocus() && (!epgListActive || !epgEnabled)) {
                                            if (mergedListMode) {
                                                playMergedChannel(currentChannelIndex());
                                                return true;
                                            }
                                            if (channelList.hasFocus()) {
                                                // A channel index not present in the position map
                                                // (-1) plays nothing, but the key is still consumed.
                                                int position = positionMapper.indexOf(currentChannelIndex());
                                                if (position != -1) {
                                                    playChannel(position);
                                                }
                                                return true;
                                            }
                                            if (groupList.hasFocus() && ChannelStore.groups[groupIndex].channels.length > 0) {
                                                openCategoryList();
                                                return true;
                                            }
                                            int position = positionMapper.indexOf(currentChannelIndex());
                                            if (position >= 0) {
                                                playChannel(position);
                                            }
                                            return true;
                                        }
                                        selectEpgItem(epgList.getSelectedItemPosition());
                                        return true;
                                    }
                                    // Back with the programme column enabled returns focus to the
                                    // channel list and keeps the panel open. Otherwise back or
                                    // menu closes the whole list panel.
                                    if (epgEnabled) {
                                        clearSelection();
                                        epgEnabled = false;
                                        updateEpgList(currentChannelIndex());
                                        setSubListVisible(false);
                                        channelList.requestFocus();
                                        return true;
                                    }
                                }
                                hideListPanel(true);
                            } else if (event.getRepeatCount() <= 0 || key != 19 && key != 20) {
                                int digit;
                                // Both top-row digits (7–16) and numpad digits (144–153) map to
                                // 0–9. For example, 7 and 144 both give 0, and 16 and 153 both
                                // give 9.
                                if (key >= 7 && key <= 16) {
                                    digit = key - 7;
                                } else if (key >= 144 && key <= 153) {
                                    digit = key - 144;
                                } else {
                                    digit = -1;
                                }
                                if (digit >= 0) {
                                    // Digits build a channel number of up to three places.
                                    if (channelNumberInput.length() >= 3) {
                                        clearNumberInput();
                                    }
                                    channelNumberInput = channelNumberInput + String.valueOf(digit);
                                    View view = overlayView;
                                    ActivityTaskRunner timeout = numberInputTimeout;
                                    // Each digit restarts the 3 s timeout. A third digit jumps at
                                    // once without waiting.
                                    view.removeCallbacks(timeout);
                                    numberText.setText(channelNumberInput);
                                    numberText.setVisibility(0);
                                    numberText.bringToFront();
                                    hideInfoOverlays();
                                    if (channelNumberInput.length() >= 3) {
                                        jumpToChannelNumber();
                                    } else {
                                        overlayView.postDelayed(timeout, 3000L);
                                    }
                                } else {
                                    // Center or enter with digits pending jumps to the typed
                                    // number instead of its usual action.
                                    if (channelNumberInput.length() > 0 && (key == 23 || key == 66)) {
                                        jumpToChannelNumber();
                                        return true;
                                    }
                                    if (key == 4) {
                                        onBackPressed();
                                        return true;
                                    }
                                    if (key != 66) {
                                        if (key == 82) {
                                            openMenu();
                                            return true;
                                        }
                                        if (key == 85) {
                                            togglePlayback();
                                            return true;
                                        }
                                        switch (key) {
                                            case 19:
                                                // invertChannelKeys swaps which of up and down moves
                                                // to the previous channel.
                                                stepChannel(invertChannelKeys ? 1 : -1);
                                                return true;
                                            case 20:
                                                stepChannel(invertChannelKeys ? -1 : 1);
                                                return true;
                                            case 21:
                                                switchSource(-1, false, "", false);
                                                return true;
                                            case 22:
                                                switchSource(1, false, "", false);
                                                return true;
                                            case 23:
                                                break;
                                            default:
                                                return super.dispatchKeyEvent(event);
                                        }
                                    }
                                    // Enter (66) bypasses the switch and lands here like center.
                                    // Both toggle playback or open the channel panel, depending on
                                    // playPauseOnEnter.
                                    if (playPauseOnEnter) {
                                        togglePlayback();
                                        return true;
                                    }
                                    openChannelPanel(false);
                                }
                            }
                        }
                    }
                }
            } else if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                stepMediaTrack(event.getKeyCode() == 87 ? 1 : -1);
            }
        }
        // Every path that does not return earlier consumes the event.
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // All touches are swallowed while a session runs.
        if (!sessionActive) {
            int actionMasked = event.getActionMasked();
            // Once a drag gesture is under way, later events go straight to the drag handler and
            // skip every other check.
            if (dragging && gestureActive) {
                handleDrag(event);
                return true;
            }
            View panel = listPanel;
            if (panel != null && panel.getVisibility() == 0) {
                PlaybackOverlayView overlay = this.seekOverlay;
                if (overlay != null && overlay.isShowing()) {
                    this.seekOverlay.hide();
                }
            }
            // While the seek overlay shows, touches go to the normal views and any pending drag or
            // edge state is reset.
            PlaybackOverlayView overlay = this.seekOverlay;
            if (overlay != null && overlay.isShowing()) {
                dragging = false;
                edgeTouchActive = false;
                return super.dispatchTouchEvent(event);
            }
            // While casting, no touch passes this check, so every touch is consumed.
            if (castHostUrl.length() <= 0) {
                if (isChannelPageActive()) {
                    dragging = false;
                    edgeTouchActive = false;
                    return channelPage.dispatchPointer(event, false);
                }
                if (actionMasked == 0) {
                    WebSourceView source = webSourceView;
                    // A press inside the web source's overlay panel hides the player controls and
                    // goes to that panel, not to the gesture logic.
                    if (source != null && source.overlayShown && source.overlayPanel.getVisibility() == 0) {
                        Rect rect = new Rect();
                        if (source.overlayPanel.getGlobalVisibleRect(rect) && !rect.isEmpty()
                                && rect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                            dragging = false;
                            edgeTouchActive = false;
                            setControlsVisible(false);
                            return super.dispatchTouchEvent(event);
                        }
                    }
                }
                if (actionMasked == 0) {
                    int sourceFlags = event.getSource();
                    // Touchscreen, stylus, or mouse without secondary/tertiary buttons.
                    if ((sourceFlags & 0x1002) == 4098 || (sourceFlags & 0x4002) == 16386
                            || (event.getSource() & 0x2002) == 8194 && (event.getButtonState() & 6) == 0) {
                        edgeTouchActive = false;
                        setControlsVisible(false);
                        View openPanel = listPanel;
                        if (openPanel != null && openPanel.getVisibility() == 0) {
                            View target = listPanel;
                            Rect rect = new Rect();
                            boolean inside;
                            if (!target.getGlobalVisibleRect(rect)) {
                                inside = false;
                            } else {
                                int[] location = new int[2];
                                // getGlobalVisibleRect is relative to the window, so the rect is
                                // offset by the root view's screen position to compare it with raw
                                // screen coordinates.
                                target.getRootView().getLocationOnScreen(location);
                                rect.offset(location[0], location[1]);
                                inside = rect.contains((int) event.getRawX(), (int) event.getRawY());
                            }
                            // A press outside the open list only closes the list. It does not
                            // start a gesture.
                            if (!inside) {
                                hideListPanel(true);
                                return true;
                            }
                        }
                        boolean allowGesture;
                        // A swipe may start only when not locked, when any pending auto-hide can
                        // be cancelled, and when no list, menu, prompt, channel page or open web
                        // page covers the screen. A null panel also blocks it.
                        if (this.rootView != null && !gestureLocked && (!autoHidePending || canCancelAutoHide())) {
                            View list = listPanel;
                            if (list != null && list.getVisibility() != 0) {
                                View menu = menuPanel;
                                if (menu != null && menu.getVisibility() != 0) {
                                    View prompt = promptPanel;
                                    if (prompt != null && prompt.getVisibility() != 0) {
                                        ChannelPluginHost host = channelPage;
                                        if (host == null || !host.isVisible()) {
                                            WebSourceView webSource = webSourceView;
                                            allowGesture = webSource == null || !webSource.isPageOpen();
                                        } else {
                                            allowGesture = false;
                                        }
                                    } else {
                                        allowGesture = false;
                                    }
                                } else {
                                    allowGesture = false;
                                }
                            } else {
                                allowGesture = false;
                            }
                        } else {
                            allowGesture = false;
                        }
                        if (allowGesture) {
                            View root = this.rootView;
                            int height;
                            if (root == null) {
                                height = 0;
                            } else {
                                height = root.getHeight();
                            }
                            // Falls back to the display height when the root has not been laid out
                            // yet and reports 0.
                            int screenHeight = height <= 0 ? getResources().getDisplayMetrics().heightPixels : height;
                            float y = event.getY();
                            // Touches in the top and bottom edge strips are swallowed.
                            if (y < topEdge || y > screenHeight - bottomEdge) {
                                edgeTouchActive = true;
                                return true;
                            }
                            if (autoHidePending && canCancelAutoHide()) {
                                overlayView.removeCallbacks(hideControlsRunnable);
                                autoHidePending = false;
                            }
                            dragging = true;
                            verticalSwipe = false;
                            horizontalSwipe = false;
                            downX = event.getX();
                            downY = event.getY();
                            // The half of the screen pressed is kept so a vertical swipe can do
                            // different things on each side.
                            leftHalfTouch = downX < this.rootView.getWidth() / 2.0F;
                            // Horizontal seeking is allowed only for non-live media with a known
                            // duration.
                            seekGestureAllowed = !liveMode && getPlaybackDuration() > 0L;
                            gestureActive = false;
                            // Both axes share the system touch slop as the movement threshold.
                            verticalSlop = horizontalSlop = ViewMetrics.getTouchSlop(this);
                            return true;
                        }
                    }
                }
                if (!edgeTouchActive) {
                    if (dragging) {
                        handleDrag(event);
                        return true;
                    }
                    return super.dispatchTouchEvent(event);
                }
                // An edge touch ends on up (1) or cancel (3). Until then all its events are
                // consumed.
                if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                    edgeTouchActive = false;
                    return true;
                }
            }
        }
        return true;
    }

    /** Horizontal space of the list panel taken by padding, margins and the fixed-width columns. */
    public final int computePanelChromeWidth() {
        ViewGroup parent = (ViewGroup) groupList.getParent();
        int paddingLeft = listPanel.getPaddingLeft();
        int panelPadding = listPanel.getPaddingRight() + paddingLeft;
        int withParentLeft = parent.getPaddingLeft() + panelPadding;
        int width = parent.getPaddingRight() + withParentLeft;
        for (int index = 0; index < parent.getChildCount(); index++) {
            View childAt = parent.getChildAt(index);
            if (childAt.getVisibility() != 8 && childAt != groupList && childAt != channelList && childAt != epgColumn) {
                ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
                width = Math.max(0, layoutParams.width) + width;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    width = params.leftMargin + params.rightMargin + width;
                }
            }
        }
        return width;
    }

    public final void setupLists() {
        // Adapters and listeners are attached once. Later calls are ignored.
        if (listsInitialized) {
            return;
        }
        listsInitialized = true;
        groupList.setAdapter(groupAdapter);
        channelList.setAdapter(channelAdapter);
        epgList.setAdapter(epgAdapter);
        // One focus listener serves all three lists, so it can track focus moving between them.
        FocusChangeDispatcher focusListener = new FocusChangeDispatcher(this, 1);
        groupList.setOnFocusChangeListener(focusListener);
        channelList.setOnFocusChangeListener(focusListener);
        epgList.setOnFocusChangeListener(focusListener);
        epgList.setOnItemClickListener(new ItemClickDispatcher(this, 2));
        epgList.setOnItemSelectedListener(new ListSelectionListener(this, 0));
        groupList.setOnItemClickListener(new ListClickListener(this, 0));
        channelList.setOnItemClickListener(new ListClickListener(this, 1));
        channelList.setOnItemSelectedListener(new ListSelectionListener(this, 1));
        refreshLists();
    }
}
