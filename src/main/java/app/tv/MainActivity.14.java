package app.tv;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.CpuUsageInfo;
import android.os.HardwarePropertiesManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import xiao.bu.tv.radio.RadioUi;

public final class MainActivity extends Activity
        implements PlaybackHost, Callbacks.OnPlaybackListener, Callbacks.OnKeyListener {
    public View rootView;
    public volatile boolean autoStart;
    public TimeoutRunnable openTimeout;
    public DirectVideoView videoView;
    public long lastCpuSampleTime;
    public WebSourceView webSourceView;
    public long sniffGeneration;
    public FlyMouseCursorView cursorView;
    public volatile String currentUrl2;
    public long lastCpuTotal;
    public long lastCpuIdle;
    public long lastHwActive;
    public long lastHwTotal;
    public long lastSysfsIdle;
    public long lastSysfsSampleTime;
    public TextView infoView;
    public int lastSysfsCpuCount;
    public volatile boolean diagnosticLogs;
    public boolean procStatUnavailable;
    public volatile int sniffSession;
    public boolean hardwarePropertiesUnavailable;
    public boolean listFocused;
    public boolean sysfsUnavailable;
    public volatile String webViewUserAgent;
    public ListView channelList;
    public boolean mouseButtonHeld;
    public boolean epgPanelShown;
    public int lastIndex;
    public volatile String webViewBrowserVersion;
    public ListView channelList2;
    public boolean mouseReleaseCancelled;
    public ChannelInfo2 lastChannel;
    public int speedIndex;
    public long gestureStartTime;
    public volatile String currentUrl;
    public int channelGroupIndex;
    public long lastTouchTime;
    public int channelIndex;
    public boolean initialized;
    public int resumePosition;
    public FrameLayout overlayContainer;
    public int errorCount;
    public int focusIndex;
    public View overlayView;
    public AudioArtworkView audioArtworkView;
    public String currentLabel;
    public boolean fullscreenMode;
    public long sniffOpenTime;
    public volatile boolean playbackStarted;
    public int bufferedPercent;
    public String currentPlayUrl;
    public int backPressCount;
    public View bufferView;
    public volatile String epgUrl;
    public boolean audioOnly;
    public EpgLoader epgLoader;
    public boolean artworkPinned;
    public NetworkProbe networkProbe;
    public long lastExitTime;
    public volatile ByteCounter activeStatsPlayer;
    public boolean paused;
    public PendingRequest pendingRequest;
    public int epgRequestToken;
    public ScheduledTask scheduledTask;
    public boolean firstFrame;
    public ChannelInfo2 currentChannel;
    public boolean sniffPlaying;
    public PlayerState activeSniff;
    public PlayerState pendingSniff;
    public View touchView;
    public String lastHintKey = "";
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public final InputHandler inputHandler;
    public final ActivityTaskRunner mouseHoldRunnable;
    public final ActivityTaskRunner cursorHideRunnable;
    public final NeighborPreloader neighborPreloader;
    public String currentSourceKey;
    public String currentSourceName;
    public int selectedTab;
    public int probeSpeed;
    public int probeLatency;
    public String pendingSniffPageUrl;
    public String sniffPageUrl;
    public String sniffPageTitle;
    public String sniffSourceName;
    public String sniffReferer;
    public int channelStepDirection;
    public float cpuUsagePercent;
    public final LinkedHashMap sourceCache;
    public String lastError;
    public String lastPlaylist;
    public final PlaybackStats playbackStats;
    public String downloadMessage;

    /**
     * Samples the system CPU usage in percent, trying /proc/stat, HardwarePropertiesManager,
     * cpuidle sysfs counters and finally /proc/loadavg. Returns -1 when no source works.
     * Samples taken less than a second apart reuse the previous value.
     */
    public final float sampleCpuUsage() {
        // Samples closer than one second apart return the cached value, so callers can poll freely
        // without the deltas below shrinking toward noise.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long lastSample = lastCpuSampleTime;
        if (lastSample > 0L && elapsedRealtime - lastSample < 1000L) {
            return cpuUsagePercent;
        }
        lastCpuSampleTime = elapsedRealtime;
        float max = -1.0F;
        // Each source that fails hard sets its own "unavailable" flag, and this method never
        // clears those flags, so a broken source is skipped on every later call.
        if (!procStatUnavailable) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream("/proc/stat");
                // Only the aggregate "cpu" line is needed. If that line is longer than 512 bytes,
                // the parse uses the truncated text.
                byte[] buffer = new byte[512];
                int read = stream.read(buffer);
                if (read > 0) {
                    int lineEnd = 0;
                    // 10 is '\n'. The first line ends there, or at the end of what was read.
                    while (lineEnd < read && buffer[lineEnd] != 10) {
                        lineEnd++;
                    }
                    String[] fields = new String(buffer, 0, lineEnd, "US-ASCII").trim().split("\\s+");
                    if (fields.length >= 5 && "cpu".equals(fields[0])) {
                        // Sums fields 1 to 8 at most. Example: "cpu 100 0 50 800 50 0 0 0" gives
                        // total 1000.
                        int last = Math.min(fields.length - 1, 8);
                        long total = 0L;
                        for (int i = 1; i <= last; i++) {
                            total += Long.parseLong(fields[i]);
                        }
                        // Fields 4 and 5 (idle and iowait) both count as idle.
                        long idle = Long.parseLong(fields[4]);
                        if (fields.length > 5) {
                            idle += Long.parseLong(fields[5]);
                        }
                        long previousTotal = lastCpuTotal;
                        long totalDelta = total - previousTotal;
                        long idleDelta = idle - lastCpuIdle;
                        // The first sample has no baseline and reports nothing. Example: total
                        // 1000 to 1200 and idle 800 to 950 gives (200 - 150) * 100 / 200 = 25%.
                        if (previousTotal > 0L && totalDelta > 0L && idleDelta >= 0L) {
                            max = Math.max(0.0F, Math.min(100.0F, (totalDelta - idleDelta) * 100.0F / totalDelta));
                        } else {
                            max = -1.0F;
                        }
                        lastCpuTotal = total;
                        lastCpuIdle = idle;
                    }
                }
            } catch (IOException | SecurityException e) {
                // Only an I/O or permission failure disables /proc/stat for good; a parse error
                // just skips this sample.
                procStatUnavailable = true;
            } catch (NumberFormatException e) {
                // A malformed line only skips this sample.
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {}
                }
            }
        }
        if (max >= 0.0F) {
            setCpuSource("proc-stat", "CPU\uff08\u7cfb\u7edf\uff09");
        } else if (!procStatUnavailable && lastCpuTotal > 0L) {
            max = cpuUsagePercent;
        } else {
            if (!hardwarePropertiesUnavailable && Build.VERSION.SDK_INT >= 24) {
                try {
                    // The service can be missing, return no cores, or throw. Each of these
                    // disables this source permanently.
                    HardwarePropertiesManager systemService = (HardwarePropertiesManager) getSystemService("hardware_properties");
                    if (systemService == null) {
                        hardwarePropertiesUnavailable = true;
                        max = -1.0F;
                    } else {
                        CpuUsageInfo[] cpuUsages = systemService.getCpuUsages();
                        if (cpuUsages != null && cpuUsages.length != 0) {
                            long active = 0L;
                            long total = 0L;
                            for (CpuUsageInfo info : cpuUsages) {
                                if (info != null) {
                                    active += info.getActive();
                                    total += info.getTotal();
                                }
                            }
                            // getActive and getTotal are cumulative, so only the change since the
                            // previous call gives a percentage, as with /proc/stat.
                            long activeDelta = active - lastHwActive;
                            long previousTotal = lastHwTotal;
                            long totalDelta = total - previousTotal;
                            if (previousTotal > 0L && totalDelta > 0L && activeDelta >= 0L) {
                                max = Math.max(0.0F, Math.min(100.0F, activeDelta * 100.0F / totalDelta));
                            } else {
                                max = -1.0F;
                            }
                            lastHwActive = active;
                            lastHwTotal = total;
                        } else {
                            hardwarePropertiesUnavailable = true;
                            max = -1.0F;
                        }
                    }
                } catch (RuntimeException e) {
                    hardwarePropertiesUnavailable = true;
                    Log.i("MainActivity",
                            "System HardwareProperties CPU unavailable: ".concat(e.getClass().getSimpleName()));
                    max = -1.0F;
                }
            } else {
                max = -1.0F;
            }
            if (max >= 0.0F) {
                setCpuSource("hardware-properties", "CPU\uff08\u7cfb\u7edf\uff09");
            } else {
                max = -1.0F;
                if (!sysfsUnavailable) {
                    File[] cpuDirs;
                    try {
                        cpuDirs = new File("/sys/devices/system/cpu").listFiles();
                    } catch (SecurityException e) {
                        cpuDirs = null;
                    }
                    if (cpuDirs == null) {
                        sysfsUnavailable = true;
                    } else {
                        long idleTotal = 0L;
                        int cpuCount = 0;
                        for (File file : cpuDirs) {
                            String name = file.getName();
                            // Only "cpu<N>" directories describe a core.
                            boolean isCore = name != null && name.length() > 3 && name.startsWith("cpu");
                            for (int i = 3; isCore && i < name.length(); i++) {
                                if (!Character.isDigit(name.charAt(i))) {
                                    isCore = false;
                                }
                            }
                            if (!isCore) {
                                continue;
                            }
                            File onlineFile = new File(file, "online");
                            boolean online;
                            // A core with no "online" file, or one that cannot be read, counts as
                            // online. Only the exact text "0" marks it offline.
                            if (onlineFile.exists()) {
                                try {
                                    online = !"0".equals(readFileText(onlineFile));
                                } catch (IOException | SecurityException e) {
                                    online = true;
                                }
                            } else {
                                online = true;
                            }
                            if (!online) {
                                continue;
                            }
                            File[] states;
                            try {
                                states = new File(file, "cpuidle").listFiles();
                                if (states == null) {
                                    continue;
                                }
                            } catch (SecurityException e) {
                                continue;
                            }
                            long coreIdle = 0L;
                            boolean hasIdleTime = false;
                            for (File state : states) {
                                if (state.getName().startsWith("state")) {
                                    try {
                                        coreIdle += Long.parseLong(readFileText(new File(state, "time")));
                                        hasIdleTime = true;
                                    } catch (IOException | NumberFormatException | SecurityException e) {}
                                }
                            }
                            // A core counts only if at least one state time parsed, so cores
                            // without cpuidle data do not dilute the percentage.
                            if (hasIdleTime) {
                                idleTotal += coreIdle;
                                cpuCount++;
                            }
                        }
                        if (cpuCount != 0) {
                            long now = SystemClock.elapsedRealtime();
                            long previousTime = lastSysfsSampleTime;
                            // cpuidle times are in microseconds.
                            long elapsedMicros = (now - previousTime) * 1000L;
                            long idleDelta = idleTotal - lastSysfsIdle;
                            long capacity;
                            // A change in the number of counted cores drops this sample, because
                            // the summed idle times are no longer comparable.
                            if (previousTime > 0L && lastSysfsCpuCount == cpuCount && elapsedMicros > 0L && idleDelta >= 0L
                                    && (capacity = elapsedMicros * cpuCount) > 0L) {
                                max = Math.max(0.0F,
                                        Math.min(100.0F, (capacity - Math.min(capacity, idleDelta)) * 100.0F / capacity));
                            } else {
                                max = -1.0F;
                            }
                            lastSysfsIdle = idleTotal;
                            lastSysfsSampleTime = now;
                            lastSysfsCpuCount = cpuCount;
                        } else {
                            // No core exposed usable idle times, so sysfs is not tried again.
                            sysfsUnavailable = true;
                        }
                    }
                }
                if (max >= 0.0F) {
                    setCpuSource("cpuidle-sysfs", "CPU\uff08\u7cfb\u7edf\uff09");
                } else {
                    max = -1.0F;
                    try {
                        // The first field is the one-minute load average, divided by the core
                        // count. Example: 2.0 on 4 cores gives 50%. This value is capped below at
                        // 0 but not above at 100.
                        String loadavg = readFileText(new File("/proc/loadavg"));
                        int indexOf = loadavg.indexOf(32);
                        max = Math.max(0.0F,
                                Float.parseFloat(indexOf >= 0 ? loadavg.substring(0, indexOf) : loadavg) * 100.0F
                                / Math.max(1, Runtime.getRuntime().availableProcessors()));
                    } catch (IOException | NumberFormatException | SecurityException e) {}
                    if (max >= 0.0F) {
                        setCpuSource("loadavg", "CPU\uff08\u7cfb\u7edf\u8d1f\u8f7d\uff09");
                    } else {
                        setCpuSource("unavailable", "CPU\uff08\u7cfb\u7edf\uff09");
                        max = -1.0F;
                    }
                }
            }
        }
        // -1 means no source produced a value. It is also cached, so the next call within a second
        // returns -1 as well.
        cpuUsagePercent = max;
        return max;
    }

    public final void openSniffedSource(PlayerState source) {
        // The source must still be the one registered for its page and belong to the current sniff
        // session. Otherwise it is stale and only the toast is shown.
        if (source != null && findSniffedSource(source.pageUrl) == source && source.session == sniffSession) {
            WebSourceView view = webSourceView;
            if (view != null && view.isOpen()) {
                if (needsPlaybackCheck(source.pageUrl)) {
                    // The playback check has not reported yet, so the source is parked in
                    // pendingSniff together with the page it came from.
                    if (source.check == null) {
                        pendingSniff = source;
                        pendingSniffPageUrl = webSourceView.getPendingPageUrl();
                        return;
                    }
                    // Any check state other than "ready" rejects the source and clears the parked
                    // request, so it is not opened later.
                    if (!"ready".equals(source.check.state)) {
                        pendingSniff = null;
                        pendingSniffPageUrl = "";
                        String message = source.check.message;
                        if (message == null || message.length() == 0) {
                            message = "\u8d44\u6e90\u672a\u80fd\u5f00\u59cb\u64ad\u653e";
                        }
                        Toast.makeText(this,
                                message.concat("\uff0c\u53ef\u5728\u7f51\u9875\u4e2d\u64ad\u653e\u6216\u91cd\u65b0\u9009\u62e9\u8d44\u6e90"),
                                Toast.LENGTH_LONG).show();
                        Log.i("MainActivity", "Sniffed playback rejected before opening player: ".concat(message));
                        return;
                    }
                }
                pendingSniff = null;
                pendingSniffPageUrl = "";
                // The channel is read before resetPlayback and before the page closes.
                ChannelInfo2 channel = getCurrentChannel();
                this.currentPlayUrl = buildPlayUrl(source.url, source.referer, source.userAgent);
                if (this.activeStatsPlayer != null) {
                    ByteCounter statsPlayer = this.activeStatsPlayer;
                    statsPlayer.open(source.url, source.referer, source.userAgent, false, false, Collections.EMPTY_MAP);
                }
                activeSniff = source;
                sniffOpenTime = 0L;
                // The page URL, title, source name and referer are taken while the page is still
                // open, ahead of close() below.
                sniffPageUrl = webSourceView.getPageUrl();
                sniffPageTitle = webSourceView.getPageTitle();
                if ("\u7f51\u9875".equals(sniffSourceName = webSourceView.getSourceName())) {
                    sniffSourceName = "\u7f51\u9875\u8d44\u6e90";
                }
                sniffReferer = webSourceView.getReferer();
                // The generation is bumped before the timeout captures it, so a timeout posted by
                // an earlier open carries an older number than the current one.
                sniffGeneration += 1L;
                sniffPlaying = true;
                // Any scheduled task and the previous playback are stopped before the new
                // 30-second open timeout is posted.
                cancelScheduledTask();
                resetPlayback();
                long generation = sniffGeneration;
                TimeoutRunnable timeout = openTimeout = new TimeoutRunnable(this, generation);
                rootView.postDelayed(timeout, 30000L);
                webSourceView.close();
                videoView.setVisibility(View.VISIBLE);
                showStatus(channel.id, "\u6b63\u5728\u6253\u5f00\u6240\u9009\u55c5\u63a2\u8d44\u6e90");
                showHint(channel.id, "\u5df2\u6253\u5f00\u7f51\u9875\u8d44\u6e90 \u00b7 \u8fd4\u56de\u53ef\u56de\u5230\u539f\u7f51\u9875");
                String pageUrl = source.pageUrl;
                onChannelOpened(channel, pageUrl, isLiveUrl(pageUrl));
                return;
            }
        }
        Toast.makeText(this,
                "\u8be5\u55c5\u63a2\u8d44\u6e90\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7f51\u9875", Toast.LENGTH_SHORT)
                .show();
    }

    public final void cancelScheduledTask() {
        ScheduledTask task = scheduledTask;
        if (task != null) {
            View view = rootView;
            if (view != null) {
                view.removeCallbacks(task);
            }
        }
        // The field is cleared even when there is no root view to remove the callback from.
        scheduledTask = null;
    }

    public final void releaseMouseButton(boolean cancel) {
        View view = this.touchView;
        if (view != null) {
            // Removes the pending hold callback first, so it cannot fire after the button has been
            // released.
            view.removeCallbacks(mouseHoldRunnable);
        }
        if (mouseButtonHeld) {
            Method injectMethod = InputReflection.injectMethod;
            if (injectMethod != null) {
                // The flag is visible only while the release event is sent. The finally block
                // resets it even if sending throws.
                mouseReleaseCancelled = cancel;
                try {
                    // MotionEvent.ACTION_BUTTON_RELEASE
                    sendMouseAction(12, SystemClock.uptimeMillis());
                } finally {
                    mouseReleaseCancelled = false;
                }
            }
            // MotionEvent.ACTION_CANCEL or ACTION_UP, then ACTION_HOVER_MOVE
            sendMouseAction(cancel ? 3 : 1, SystemClock.uptimeMillis());
            // The held state is cleared before the hover move, so that event is sent as a plain
            // hover.
            mouseButtonHeld = false;
            gestureStartTime = 0L;
            lastTouchTime = 0L;
            sendMouseAction(7, SystemClock.uptimeMillis());
            // Cursor release feedback is given only on a normal release, not on a cancel.
            if (!cancel) {
                FlyMouseCursorView cursor = cursorView;
                if (cursor != null) {
                    cursor.onButtonReleased();
                }
            }
        }
    }

    public final boolean isArtworkPresenting() {
        View artwork = audioArtworkView;
        if (artwork != null && artwork.getVisibility() == View.VISIBLE) {
            // Visible artwork counts as presenting only when it is pinned or still has something
            // pending. The radio UI's state takes precedence over the view's own flag.
            if (!artworkPinned) {
                AudioArtworkView view = audioArtworkView;
                RadioUi radioUi = view.radioUi;
                if (radioUi != null ? !radioUi.hasPendingPresentation() : !view.hasPendingArtwork) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean canSeek(IMediaPlayer player) {
        if (player instanceof IjkMediaPlayer && player.getDuration() > 0L) {
            // When the current URL goes through the stats proxy, seeking also requires the proxy
            // to report that it can seek.
            return activeStatsPlayer == null || !usesStatsProxy(currentUrl) || activeStatsPlayer.seekable;
        }
        return false;
    }

    public final void stopNetworkProbe() {
        NetworkProbe probe = this.networkProbe;
        if (probe != null) {
            // The probe is marked stopped before its callbacks and executor are cancelled.
            probe.stopped = true;
            probe.handler.removeCallbacks(probe.tickRunnable);
            probe.executor.shutdownNow();
            HttpURLConnection connection = probe.connection;
            if (connection != null) {
                // The open connection is closed on a separate executor, not on the calling thread.
                NetworkProbe.closeExecutor.execute(new Callbacks.Task(connection, 8));
            }
            probe.results.clear();
            probe.listener.onStatus("");
            this.networkProbe = null;
        }
        // Speed and latency are reset to -1 and the views updated even when no probe was running.
        probeSpeed = -1;
        probeLatency = -1;
        updateProbeViews();
    }

    public final void cancelPendingRequest() {
        // The token advances even with no request outstanding, so a reply carrying the old token
        // can be told apart.
        epgRequestToken++;
        PendingRequest request = pendingRequest;
        // The field is cleared before cancel() runs, so the request is no longer referenced as
        // pending while it is being cancelled.
        pendingRequest = null;
        if (request != null) {
            request.cancel();
        }
    }

    public final void sendMouseAction(int action, long eventTime) {
        sendMouseEvent(action, eventTime, 0, 0);
    }

    public final boolean isCurrentPage(String url) {
        if (url != null) {
            WebSourceView view = webSourceView;
            boolean pageVisible = view != null && view.isPageVisible();
            if (pageVisible || sniffPlaying && activeSniff != null) {
                ChannelInfo2 channel = getCurrentChannel();
                // A visible page matches only its own URL or the current channel id. While a
                // sniffed source plays, the remembered page URL and the previous channel id also
                // match.
                if (!url.equals(pageVisible ? webSourceView.getPageUrl() : sniffPageUrl) && (channel == null || !url.equals(channel.id))) {
                    if (pageVisible) {
                        return false;
                    }
                    ChannelInfo2 previous = lastChannel;
                    if (previous == null || !url.equals(previous.id)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void preloadNeighbors() {
        int[] previousPosition = neighborPosition(channelGroupIndex, channelIndex, -1);
        int[] nextPosition = neighborPosition(channelGroupIndex, channelIndex, 1);
        ChannelInfo2 nextChannel = null;
        ChannelInfo2 previousChannel;
        if (previousPosition == null) {
            previousChannel = null;
        } else {
            previousChannel = ChannelStore.groups[previousPosition[0]].channels[previousPosition[1]];
        }
        if (nextPosition != null) {
            nextChannel = ChannelStore.groups[nextPosition[0]].channels[nextPosition[1]];
        }
        NeighborPreloader preloader = neighborPreloader;
        // An empty URL stands for a neighbour that is missing or not preloadable.
        String previousUrl = previousChannel != null && canPreload(previousChannel, 0) ? previousChannel.url : "";
        String nextUrl = nextChannel != null && canPreload(nextChannel, 0) ? nextChannel.url : "";
        PreloadCallback callback = new PreloadCallback(this);
        // Any earlier preload is cancelled before the closed check, so a closed preloader is left
        // with nothing running.
        preloader.cancel();
        if (preloader.closed) {
            return;
        }
        // The generation is read after cancel() and passed to the task.
        int generation = preloader.generation;
        Context applicationContext = getApplicationContext();
        preloader.future = preloader.executor.submit(
                new PreloadTask(preloader, previousUrl, nextUrl, applicationContext, generation, callback));
    }
}
