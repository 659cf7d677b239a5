package app.tv;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {
    public View overlayView;
    public boolean paused;
    public ChannelGroup[] channelGroups;
    public View overlayView2;
    public OverlayEditor channelPage;
    public int episodesSessionGen;
    public PlaybackTask pendingPreDrawTask;
    public DelayedRetry keyMapper;
    public ViewReadyListener preDrawListener;
    public DirectVideoView videoView;
    public long lastSwitchTime;
    public WebSourceView webSourceView;
    public volatile String rtspTransport;
    public FlyMouseCursorView cursorView;
    public volatile LinkedHashSet pendingKeys;
    public TextView titleText;
    public volatile boolean isAudioFocused;
    public volatile String hardwareDecoder;
    public volatile int catalogVersion;
    public int pendingChannelScrollX;
    public ChannelInfo2 currentSource;
    public long networkSampleTime;
    public String currentUrl;
    public long networkBytes;
    public boolean autoPlay;
    public volatile int currentSession;
    public boolean mouseButtonHeld;
    public boolean fullscreenMode;
    public ListView channelList;
    public long gestureStartTime;
    public volatile String pendingUrl;
    public int channelGroupIndex;
    public int channelIndex2;
    public boolean groupMenuOpen;
    public int sourceIndex;
    public volatile boolean forceLowSpeedClean;
    public int backupIndex;
    public Thread manifestThread;
    public TextView statusText;
    public int groupIndex;
    public long lastFrameTime;
    public FrameLayout overlayContainer;
    public View panelView;
    public AudioArtworkView artworkView;
    public String startupChannelName;
    public int focusedRow;
    public boolean keepCacheOnSwitch;
    public ChannelListAdapter adapter;
    public volatile boolean sniffWebViewEnabled;
    public int channelStepDirection;
    public volatile String lastStatusMessage;
    public TimeSpan catchupInfo;
    public boolean inputLocked;
    public volatile boolean flyMouseEnabled;
    public boolean retryScheduled;
    public volatile ByteCounter activeStatsPlayer;
    public volatile boolean autoSwitchSource;
    public boolean epgEnabled;
    public String lastError;
    public boolean webViewUserScriptEnabled;
    public SniffSession activeSniff;
    public PlaybackOverlayView adBlockTask2;
    public boolean episodesMode;
    public View rootView;
    public int selectedIndex = -1;
    public final LinkedHashMap channelCache2 = new LinkedHashMap<>();
    public final ActivityTaskRunner activityStore = new ActivityTaskRunner(this, 17);
    public String cacheKey;
    public final Object catalogLock;
    public final HostBridge hostBridge;
    public final ActivityTaskRunner refreshTask;
    public final StateStore stateStore;
    public String episodeTitle;
    public String artworkUrl;
    public int panelIndex;
    public int listOffset;
    public String currentGroupName;
    public String currentUrl2;
    public String lastManifestKey;
    public int lastCatalogVersion;
    public int[] cachedChannelIndexes;
    public String currentSourceKeyAlt;
    public int currentSurfaceGeneration;
    public int cursorIndex;
    public int episodePlayingIndex;
    public final StatsSampler statsSampler;
    public long lastCpuSampleTime;
    public String defaultStatusText;
    public final LinkedHashMap sourceCache;
    public volatile String castHostUrl;
    public String artworkKey;
    public final LinkedHashSet favoriteChannelKeys;
    public int coveredSourceIndex;
    public final ActivityTaskRunner hideControlsTask;
    public int lastSourceIndex;
    public final LinkedHashSet cachedSources;
    public final SessionTracker sessionTracker;

    /**
     * Bumping currentSession makes work started for an earlier selection carry an older
     * generation. The frame is covered only when no cast host URL is set, and coveredSourceIndex
     * records which generation covered it.
     */
    public final void selectChannel(int index) {
        // Any earlier deferred start is cancelled first, so only the latest selection reaches the
        // pre-draw pass.
        clearPendingPreDraw();
        channelGroupIndex = groupIndex;
        channelIndex2 = ChannelGuide.channelIndexOf(getCurrentGroup().channels, index);
        ChannelGroup group = getCurrentGroup();
        int channelIndexerr = channelIndex2;
        int generation = ++currentSession;
        if (castHostUrl.length() == 0 && videoView != null) {
            videoView.setFrameCovered(true);
            coveredSourceIndex = generation;
        }
        setChannelPanelVisible(false);
        // The cache is keyed by the group's display string, and an entry is updated only if one
        // already exists.
        TrackMeta meta = (TrackMeta) channelCache2.get(toDisplayString(group));
        if (meta != null) {
            meta.format = channelIndexerr;
            meta.title = describeSource(group.channels[channelIndexerr]);
        }
        pendingPreDrawTask = new PlaybackTask(this, generation, group, channelIndexerr);
        preDrawListener = new ViewReadyListener(this);
        // The start is deferred to the next pre-draw pass. invalidate forces that pass to happen.
        // Both the task and the listener stay in fields so clearPendingPreDraw can cancel them.
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        rootView.invalidate();
    }

    public final void clearPendingPreDraw() {
        if (rootView != null) {
            if (pendingPreDrawTask != null) {
                rootView.removeCallbacks(pendingPreDrawTask);
            }
            pendingPreDrawTask = null;
            if (preDrawListener != null) {
                ViewTreeObserver observer = rootView.getViewTreeObserver();
                // Removing a listener from a ViewTreeObserver that is no longer alive throws, so
                // the removal is skipped and only the field is cleared.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
            }
            preDrawListener = null;
        }
    }

    public final void injectMouseEvent(int action, long eventTime, int scrollX, int scrollY) {
        if (cursorView != null && rootView != null) {
            // A gestureStartTime of 0 or less means no gesture is in progress, so the event is its
            // own down time.
            long downTime = gestureStartTime > 0L ? gestureStartTime : eventTime;
            // Button state is cleared on up, cancel and button release, even if mouseButtonHeld is
            // still set.
            boolean buttonDown = mouseButtonHeld && action != 1 && action != 3 && action != 12;
            int buttons = buttonDown ? this.lastSourceIndex : 0;
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.id = 0;
            // Touch-style actions become a finger on a touchscreen source only when no native
            // button method exists and lastSourceIndex is 1. Every other event is sent as a mouse
            // tool on a mouse source.
            boolean legacyAccessibility = (action == 0 || action == 2 || action == 1 || action == 3)
                    && TraceLog.mouseButtonMethod == null && this.lastSourceIndex == 1;
            properties.toolType = legacyAccessibility ? 1 : 3;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            cursorView.syncPosition();
            coords.x = cursorView.cursorX;
            cursorView.syncPosition();
            coords.y = cursorView.cursorY;
            coords.pressure = buttonDown ? 1.0F : 0.0F;
            // For ACTION_SCROLL, pixel deltas become axis units. Example, API below 26 at density
            // 2: the scale is 96, so scrollY 192 gives AXIS_VSCROLL -2. Math.max keeps the divisor
            // at least 1, so a zero or tiny factor cannot inflate the value.
            if (action == 8) {
                float scroll = 48.0F * getResources().getDisplayMetrics().density;
                if (Build.VERSION.SDK_INT >= 26) {
                    scroll = ViewConfiguration.get(this).getScaledVerticalScrollFactor();
                }
                float scale = Math.max(1.0F, scroll);
                coords.setAxisValue(9, -scrollY / scale);
                coords.setAxisValue(10, -scrollX / scale);
            }

            MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 1, new MotionEvent.PointerProperties[]{properties},
                    new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1.0F, 1.0F, 0, 0, legacyAccessibility ? 4098 : 8194, 0);
            // Button press/release events need the action button set by reflection; without it they are dropped.
            if (Build.VERSION.SDK_INT >= 23 && (action == 11 || action == 12)) {
                Method method = TraceLog.mouseButtonMethod;
                boolean applied = false;
                if (method != null) {
                    try {
                        method.invoke(event, this.lastSourceIndex);
                        applied = true;
                    } catch (Exception ignored) {
                        TraceLog.mouseButtonMethod = null;
                        Log.w("nTvMouse", "Native mouse buttons unavailable; using touch button fallback");
                    }
                }
                if (!applied) {
                    event.recycle();
                    return;
                }
            }
            // The finally block recycles the event and raises the cursor on every path out of the
            // try, including both early returns.
            try {
                if (fullscreenMode && webSourceView != null && webSourceView.isShowing() && webSourceView.dispatchMouse(event)) {
                    return;
                }
                if (isWebPageActive2()) {
                    channelPage.dispatchPointer(event, true);
                } else if (action == 0 || action == 2 || action == 1 || action == 3) {
                    rootView.dispatchTouchEvent(event);
                } else if (overlayContainer == null && webSourceView != null && webSourceView.isShowing()
                        && (overlayView2 == null || overlayView2.getVisibility() != 0)
                        && (action == 7 || action == 10)) {
                    webSourceView.dispatchToView(rootView, event);
                    return;
                } else {
                    rootView.dispatchGenericMotionEvent(event);
                }
            } finally {
                event.recycle();
                bringCursorToFront();
            }
            return;
        }
    }

    public final boolean isFavoriteChannel(int index) {
        // An out-of-range group or channel index returns false instead of throwing.
        if (groupIndex >= 0 && groupIndex < ChannelGuide.groupList.length) {
            ChannelGroup group = ChannelGuide.groupList[groupIndex];
            if (index < 0 || index >= group.channels.length) {
                return false;
            }
            return favoriteChannelKeys.contains(buildAdapterKey(group, group.channels[index]));
        }
        return false;
    }

    /**
     * The session is captured before the thread starts, so the loader and the 25-second watchdog
     * can both tell if a newer selection has replaced this one.
     */
    public final void loadChannelManifest(ChannelInfo2 channel, String url, boolean autoStart) {
        ByteCounter player = activeStatsPlayer;
        int session = currentSession;
        if (canAutoSwitch() && preflight(Build.VERSION.SDK_INT, url)) {
            player.reset();
        }
        setStatusText("缓冲中");
        Thread thread = new Thread(new PlaybackTask2(this, player, url, session, autoStart, channel), "channel-manifest");
        manifestThread = thread;
        thread.start();
        overlayView.postDelayed(new ChannelPluginTask(this, session, thread, player, 4), 25000L);
    }

    public final void selectSource(int channelIndex, int startSource) {
        catchupInfo = null;
        if (adBlockTask2 != null) {
            adBlockTask2.hide();
        }
        // Cached sources survive the switch only when keepCacheOnSwitch is set.
        if (!keepCacheOnSwitch) {
            cachedSources.clear();
        }
        cancelPendingSwitch();
        clearChannelInput();
        resetPlaybackState();
        ChannelInfo2[] channels = getCurrentGroup().channels;
        // At least 1, so a channel with no sources cannot divide by zero. A negative start wraps,
        // for example -1 with 3 sources gives 2.
        int sourceLength = Math.max(1, channels[ChannelGuide.channelIndexOf(channels, channelIndex)].sources.length);
        sourceIndex = (startSource % sourceLength + sourceLength) % sourceLength;
        // This restarts the automatic failover count that switchChannel compares against the
        // source count.
        backupIndex = 1;
        playCatchupOrLive(channelIndex);
    }

    public final void cancelPendingSwitch() {
        if (overlayView != null) {
            overlayView.removeCallbacks(hideControlsTask);
        }
        // -1 means no pending step target, and stepChannel then starts from the playing channel.
        cursorIndex = -1;
        episodePlayingIndex = -1;
    }

    /**
     * The guards run in a fixed order: audio-focused rendering, a device taken over by a cast
     * host, and fly mouse disabled. Each one rejects the request with a message.
     */
    public final String handleMouseCommand(JSONObject payload) throws IOException, JSONException {
        if (isAudioFocused) {
            throw new IOException("投屏鼠标只用于渲染");
        }
        if (castHostUrl.length() > 0) {
            throw new JSONException("当前设备被接管，请勿使用飞鼠");
        }
        if (!flyMouseEnabled) {
            throw new JSONException("请先在操作与启动中开启手机飞鼠");
        }

        String action = payload.optString("action", "move");
        if ("context".equals(action)) {
            if (webSourceView != null && webSourceView.isShowing()) {
                runOnUiThread(new ActivityTaskRunner(this, 15));
                return new JSONObject().put("ok", true).put("displayedOnTv", true).toString();
            }
            return new JSONObject().put("ok", true).put("displayedOnTv", false).toString();
        }
        // Every context command must carry an http URL, and this is checked before the command
        // name is validated.
        if ("contextAction".equals(action)) {
            String command = payload.optString("command", "");
            String url = payload.optString("url", "").trim();
            if (!isHttpUrl(url)) {
                throw new JSONException("链接地址无效");
            }
            if ("openTab".equals(command) || "markAd".equals(command) || "downloadImage".equals(command)) {
                runOnUiThread(new ContextActionTask(this, command, url, 2));
                String message = "openTab".equals(command) ? "已在新标签打开" : ("markAd".equals(command) ? "已标记为广告" : "已加入下载任务");
                return new JSONObject().put("ok", true).put("message", message).toString();
            }
            throw new JSONException("不支持的右键操作");
        }
        if ("webSwipe".equals(action)) {
            int distance = Math.max(-1440, Math.min(1440, payload.optInt("scrollX", 0)));
            runOnUiThread(new RetryBlurTask(this, distance, 1));
            return new JSONObject().put("ok", true).toString();
        }
        // Unknown actions are rejected before any field is parsed.
        if (!"move".equals(action) && !"click".equals(action) && !"rightclick".equals(action) && !"down".equals(action)
                && !"up".equals(action) && !"cancel".equals(action) && !"scroll".equals(action) && !"zoom".equals(action)
                && !"back".equals(action) && !"webBack".equals(action) && !"webForward".equals(action) && !"reset".equals(action)
                && !"key".equals(action) && !"text".equals(action) && !"menu".equals(action)) {
            throw new JSONException("未知的飞鼠指令");
        }
        float deltaX = coerceRelative((float) payload.optDouble("dx", 0.0));
        float deltaY = coerceRelative((float) payload.optDouble("dy", 0.0));
        double verticalScrollValue = payload.optDouble("scrollY", 0.0);
        int scrollY;
        // NaN and infinite values fall back to neutral values: 0 for scroll and 1 for zoom. Scroll
        // is clamped to ±1440 and zoom to 0.1–10.
        if (!Double.isNaN(verticalScrollValue) && !Double.isInfinite(verticalScrollValue)) {
            scrollY = (int) Math.max(-1440.0, Math.min(1440.0, verticalScrollValue));
        } else {
            scrollY = 0;
        }

        double horizontalScrollValue = payload.optDouble("scrollX", 0.0);
        int scrollX;
        if (!Double.isNaN(horizontalScrollValue) && !Double.isInfinite(horizontalScrollValue)) {
            scrollX = (int) Math.max(-1440.0, Math.min(1440.0, horizontalScrollValue));
        } else {
            scrollX = 0;
        }

        double zoomDeltaValue = payload.optDouble("zoomFactor", 1.0);
        float zoomFactor;
        if (!Double.isNaN(zoomDeltaValue) && !Double.isInfinite(zoomDeltaValue)) {
            zoomFactor = (float) Math.max(0.1, Math.min(10.0, zoomDeltaValue));
        } else {
            zoomFactor = 1.0F;
        }

        // Maps key names to Android key codes; single letters and digits map onto KEYCODE_A.. and KEYCODE_0..
        String rawKey = payload.optString("key", "");
        int keyCode = 0;
        if (rawKey != null) {
            String key = rawKey.trim().toLowerCase(Locale.US);
            if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
                // Example: "c" gives 29 + 2 = 31, which is KEYCODE_C, and "7" gives 7 + 7 = 14,
                // which is KEYCODE_7. An unmatched name leaves 0, and 0 is rejected only for the
                // key action.
                keyCode = key.charAt(0) - 'a' + 29;
            } else if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
                keyCode = key.charAt(0) - '0' + 7;
            } else if ("up".equals(key)) {
                keyCode = 19;
            } else if ("down".equals(key)) {
                keyCode = 20;
            } else if ("left".equals(key)) {
                keyCode = 21;
            } else if ("right".equals(key)) {
                keyCode = 22;
            } else if ("enter".equals(key) || "ok".equals(key)) {
                keyCode = 66;
            } else if ("tab".equals(key)) {
                keyCode = 61;
            } else if ("space".equals(key)) {
                keyCode = 62;
            } else if ("backspace".equals(key)) {
                keyCode = 67;
            } else if ("delete".equals(key)) {
                keyCode = 112;
            } else if ("escape".equals(key) || "esc".equals(key)) {
                keyCode = 111;
            } else if ("home".equals(key)) {
                keyCode = 122;
            } else if ("end".equals(key)) {
                keyCode = 123;
            } else if ("pageup".equals(key)) {
                keyCode = 92;
            } else if ("pagedown".equals(key)) {
                keyCode = 93;
            } else if ("menu".equals(key)) {
                keyCode = 82;
            } else if ("playpause".equals(key)) {
                keyCode = 85;
            } else if ("volumeup".equals(key)) {
                keyCode = 24;
            } else if ("volumedown".equals(key)) {
                keyCode = 25;
            } else if ("mute".equals(key)) {
                keyCode = 164;
            } else if ("comma".equals(key)) {
                keyCode = 55;
            } else if ("period".equals(key)) {
                keyCode = 56;
            } else if ("slash".equals(key)) {
                keyCode = 76;
            } else if ("minus".equals(key)) {
                keyCode = 69;
            } else if ("equals".equals(key)) {
                keyCode = 70;
            } else if ("semicolon".equals(key)) {
                keyCode = 74;
            } else if ("apostrophe".equals(key)) {
                keyCode = 75;
            } else if ("leftbracket".equals(key)) {
                keyCode = 71;
            } else if ("rightbracket".equals(key)) {
                keyCode = 72;
            } else if ("backslash".equals(key)) {
                keyCode = 73;
            } else if ("grave".equals(key)) {
                keyCode = 68;
            }
        }
        
        // These flags are META_SHIFT_ON, META_CTRL_ON and META_ALT_ON, combined with OR.
        int metaState = (payload.optBoolean("shift", false) ? 1 : 0) | (payload.optBoolean("ctrl", false) ? 4096 : 0);
        
        metaState |= payload.optBoolean("alt", false) ? 2 : 0;
        String text = payload.optString("text", "");
        if ("key".equals(action) && keyCode == 0) {
            throw new JSONException("不支持的按键");
        }
        // Text must be 1 to 1000 characters. This check applies only to the text action.
        if ("text".equals(action) && (text.length() == 0 || text.length() > 1000)) {
            throw new JSONException("输入文字不能为空且不能超过 1000 个字符");
        }
        // The input itself is replayed on the UI thread. This method only validates and hands it
        // over.
        runOnUiThread(new InputEventTask(this, action, deltaX, deltaY, scrollX, scrollY, zoomFactor, keyCode, metaState, text));
        return new JSONObject().put("ok", true).toString();

    }

    public final void switchChannel(int offset, boolean auto, String reason, boolean manual) {
        cancelPendingSwitch();
        ChannelInfo2 channel = getCurrentChannel();
        // The branches are checked in this order: a single source, auto-switch disabled, then all
        // backups used. Only the last branch actually changes the source.
        int sourceCount = channel.sources.length;
        if (sourceCount <= 1) {
            if (auto) {
                releasePlayer();
                clearErrorOnUi();
                showMessageOnUi(channel.name, reason + "，当前频道没有备用线路");
            } else {
                showMessageOnUi(channel.name, "当前频道只有一条线路");
            }
        } else if (auto && !autoSwitchSource && !manual) {
            releasePlayer();
            clearErrorOnUi();
            showMessageOnUi(channel.name, reason + "，请按左右方向键切换线路");
            Toast.makeText(this, "当前线路不可用，请按左右方向键切换线路", 1).show();
        } else if (auto && backupIndex >= sourceCount) {
            releasePlayer();
            clearErrorOnUi();
            showMessageOnUi(channel.name, "全部 " + sourceCount + " 条线路均不可用");
        } else {
            if (!auto) {
                clearChannelInput();
                resetPlaybackState();
            }

            int direction = offset < 0 ? -1 : 1;

            // Catchup switching searches in the offset's direction for a usable entry. A result of
            // -1 or the current index means there is no alternative source.
            if (catchupInfo != null) {
                int idx = findUsableEntry(channel, catchupInfo, sourceIndex + offset, direction);
                if (idx >= 0 && idx != sourceIndex) {
                    try {
                        String replayUrl;
                        replayUrl = channel.sourceAt(idx).replayUrl(channel.urlAt(idx), catchupInfo.startMs, catchupInfo.endMs, System.currentTimeMillis(), catchupInfo.title);
                        playCatchup(channelGroupIndex, channelIndex2, idx, catchupInfo, replayUrl);
                    } catch (IOException err) {
                        clearErrorOnUi();
                        showMessageOnUi(channel.name, "回看线路无效：" + err.getMessage());
                    }
                } else {
                    clearErrorOnUi();
                    showMessageOnUi(channel.name, "没有其他可用回看线路，按返回键回到直播");
                }
            } else {
                // Java's % can return a negative value, so one wrap is added. Example: index 0,
                // offset -1, 3 sources gives -1, which becomes 2. The message shows this as source
                // 3/3.
                sourceIndex = (sourceIndex + offset) % sourceCount;
                if (sourceIndex < 0) {
                    sourceIndex += sourceCount;
                }

                if (auto) {
                    ++backupIndex;
                } else {
                    backupIndex = 1;
                }

                playCatchupOrLive(channelIndex2);
                showMessageOnUi(channel.name, (auto ? reason + "，自动切换至" : "已切换至") + "线路 " + (sourceIndex + 1) + "/" + sourceCount);
            }
        }
    }

    public final void cancelPendingRetry() {
        if (keyMapper != null && overlayView != null) {
            overlayView.removeCallbacks(keyMapper);
        }

        keyMapper = null;
    }

    // Finds the catalog position of the stream shown in the web view or sniff session, preferring
    // matches in the same group and with the same channel name; cached until the catalog or the key changes.
    public final int[] findCurrentChannelIndexes() {
        boolean isWebSource;
        if (webSourceView != null && webSourceView.isShowing()) {
            isWebSource = true;
        } else {
            isWebSource = false;
        }

        if (isWebSource || webViewUserScriptEnabled && activeSniff != null) {
            String activeUrl;
            if (isWebSource) {
                activeUrl = webSourceView.getUrl();
            } else {
                activeUrl = currentUrl2;
            }

            String webSourceID;
            if (isWebSource) {
                webSourceID = webSourceView.getChannelName();
            } else {
                webSourceID = currentGroupName;
            }

            String webUnknownID;
            if (isWebSource) {
                webUnknownID = webSourceView.getGroupName();
            } else {
                webUnknownID = currentSourceKeyAlt;
            }

            String savedURL = activeUrl + "\n" + webSourceID + "\n" + webUnknownID;
            // The cache is also invalidated when ChannelGuide.groupList is swapped for a different
            // array. On a hit, the same cached array is returned to every caller.
            if (catalogVersion != lastCatalogVersion || channelGroups != ChannelGuide.groupList || !savedURL.equals(lastManifestKey)) {
                int matchValue = -1;
                int bestGroupIndex = -1;
                int bestChannelIndex = -1;
                int bestSourceIndex = -1;

                // Scoring: a group-name match is worth 2 and a channel-name match 1, so the group
                // outweighs the name. The strict > keeps the first entry among equal scores. If no
                // URL matches, all three indexes stay -1.
                for (int groupIdx = 0; groupIdx < ChannelGuide.groupList.length; ++groupIdx) {
                    ChannelGroup group = ChannelGuide.groupList[groupIdx];
                    boolean groupMatched = group.name.equals(webUnknownID);

                    for (int channelIdx = 0; channelIdx < group.channels.length; ++channelIdx) {
                        ChannelInfo2 target2 = group.channels[channelIdx];

                        for (int srcIdx = 0; srcIdx < target2.sources.length; ++srcIdx) {
                            String candidateURL = target2.urlAt(srcIdx);
                            if (isMediaUrl(candidateURL)) {
                                // For URLs that isMediaUrl accepts, the first 10 characters are
                                // dropped before comparing.
                                candidateURL = candidateURL.substring(10);
                            }

                            boolean urlMatch;
                            if (activeUrl != null && candidateURL != null) {
                                urlMatch = ChannelInfo2.normalizeName(activeUrl).equals(ChannelInfo2.normalizeName(candidateURL));
                            } else {
                                // With a null on either side, only two nulls count as a match.
                                urlMatch = activeUrl == candidateURL;
                            }

                            if (urlMatch) {
                                int score = groupMatched ? 2 : 0;
                                score += target2.name.equals(webSourceID) ? 1 : 0;
                                if (score > matchValue) {
                                    matchValue = score;
                                    bestGroupIndex = groupIdx;
                                    bestChannelIndex = channelIdx;
                                    bestSourceIndex = srcIdx;
                                }
                            }
                        }
                    }
                }

                lastManifestKey = savedURL;
                lastCatalogVersion = catalogVersion;
                channelGroups = ChannelGuide.groupList;
                cachedChannelIndexes = new int[]{bestGroupIndex, bestChannelIndex, bestSourceIndex};
                return cachedChannelIndexes;
            } else {
                return cachedChannelIndexes;
            }
        } else {
            // Outside web or sniff playback, a fresh array of the current group, channel and
            // source is returned.
            return new int[]{channelGroupIndex, channelIndex2, sourceIndex};
        }
    }

    public final void setPendingChannel(ChannelInfo2 channel, String url, boolean autoStart) {
        currentSource = channel;
        currentUrl = url;
        autoPlay = autoStart;
        // The pending channel is tied to the session that was current when it was recorded.
        currentSurfaceGeneration = currentSession;
    }

    public final void stepChannel(int direction) {
        clearPendingPreDraw();
        if (direction != 0 && ChannelGuide.groupList.length != 0) {
            channelStepDirection = direction > 0 ? 1 : -1;
            int groupId;
            // When a step is already pending, the next step starts from its target, so repeated
            // presses keep moving.
            if (cursorIndex < 0) {
                groupId = channelGroupIndex;
            } else {
                groupId = cursorIndex;
            }

            int channelId;
            if (episodePlayingIndex < 0) {
                channelId = channelIndex2;
            } else {
                channelId = episodePlayingIndex;
            }

            int[] targetPos = findAdjacentSource(groupId, channelId, direction > 0 ? 1 : -1);
            // A null result means the catalog is empty, so the step is dropped and the pending
            // target stays unchanged.
            if (targetPos == null) {
                Log.w("MainActivity", "Ignoring relative switch because the catalog is empty");
                return;
            }

            cursorIndex = targetPos[0];
            episodePlayingIndex = targetPos[1];
            // Removing and reposting the task debounces steps. The switch runs only 250 ms after
            // the last press. cancelPendingSwitch removes this same task.
            overlayView.removeCallbacks(hideControlsTask);
            showMessageOnUi(ChannelGuide.groupList[targetPos[0]].channels[targetPos[1]].name, "正在切换频道");
            overlayView.postDelayed(hideControlsTask, 250L);
        }
    }

    public final String getStatusText() {
        if (isPlaybackIdle()) {
            return "缓冲中";
        } else if (catchupInfo != null) {
            // In catchup mode, inputLocked chooses between the verified and unverified label
            // before the id.
            return (inputLocked ? "回看播放中 · " : "回看时间未核验 · ") + catchupInfo.id;
        } else {
            return defaultStatusText;
        }
    }

    public final boolean isNetworkUnavailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService("connectivity");
            if (manager == null) {
                return false;
            } else {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                return activeNetworkInfo == null || !activeNetworkInfo.isConnected();
            }
        } catch (RuntimeException unused) {
            return false;
        }
    }
}
