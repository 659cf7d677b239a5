package app.tv;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {
    public View overlayView;
    public StreamInfo streamInfo;
    public DirectVideoView directVideoView;
    public WebSourceView webSourceView;
    public boolean fatalErrorShown;
    public FlyMouseCursorView cursorView;
    public volatile LinkedHashSet pendingUrls;
    public TextView infoText;
    public int retryCount;
    public TextView nameText;
    public volatile String defaultQuality;
    public long lastSwitchTime;
    public JSONObject config;
    public volatile boolean resolving;
    public TextView statusText;
    public boolean paused;
    public volatile int sessionId;
    public volatile boolean stopping;
    public TextView timeText;
    public boolean castReceiving;
    public boolean cursorActive;
    public boolean menuVisible;
    public long cursorStartTime;
    public int liveGroupIndex;
    public long cursorLastActivity;
    public int liveChannelIndex;
    public int sourceIndex;
    public Thread workerThread;
    public TextView hintText;
    public int groupIndex;
    public int focusIndex;
    public boolean overlayScheduled;
    public boolean forceDefaultPlayer;
    public volatile boolean released;
    public ProgramAdapter programAdapter;
    public int pageIndex;
    public volatile String lastUrl;
    public Program catchupProgram;
    public volatile boolean proxyReady;
    public volatile StreamProxy streamProxy;
    public Channel lastChannel;
    public boolean webModeEnabled;
    public PlaybackTask activeTask;
    public boolean muted;
    public PlaybackTask queuedTask;
    public View contentView;
    public int pendingKey = -1;
    public final ActivityTaskRunner overlayTask = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public String statusMessage;
    public final ScheduledAction primaryAction;
    public final ScheduledAction secondaryAction;
    public final ActivityTaskRunner cursorTimeoutTask;
    public final ActivityTaskRunner idleTask;
    public final LruCache urlSupportCache;
    public final SharedState sharedState;
    public String lastError;
    public int screenWidth;
    public int screenHeight;
    public int retryLimit;
    public final Registry registry;
    public final LinkedHashMap sourceCache;
    public volatile float webViewPageScale;
    public String rtspTransport;
    public volatile String pendingUrl;
    public String lastQuality;
    public final EventRecorder eventRecorder;

    public final void onUrlResolved(Channel channel, String url, boolean catchup, String transport) {
        // Always continue on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            int session = sessionId;
            // Capture sessionId here, off the UI thread, so the posted task carries the session
            // this URL was resolved for, not whatever session is current when it runs.
            runOnUiThread(new ResolvedUrlTask(this, session, channel, url, catchup, transport));
            return;
        }
        if (!handleSpecialUrl(channel, url, false, catchup, true)) {
            // Catchup is refused when the chosen source cannot provide verifiable programme times.
            // Playback does not start.
            if (catchupProgram != null && catchup) {
                ChannelSource source = channel.source(sourceIndex);
                if (source != null && source.hasUnverifiableTime()) {
                    statusMessage = "\u56de\u770b\u672a\u786e\u8ba4\uff1a\u6b64\u7ebf\u8def\u672a\u63d0\u4f9b\u53ef\u6838\u9a8c\u7684\u8282\u76ee\u65f6\u95f4";
                    stopLoadingIndicator();
                    showChannelError(channel.name, statusMessage + "\uff0c\u6309\u8fd4\u56de\u952e\u56de\u5230\u76f4\u64ad");
                    return;
                }
            }
            markStage(sessionId, "url-resolved");
            // Only the exact value "udp" selects UDP. Any other value, including null, selects
            // TCP.
            rtspTransport = !"udp".equals(transport) ? "tcp" : "udp";
            if (isRtspUrl(url)) {
                clearOverlayState();
                Exception error;
                try {
                    // An RTSP failure ends here with only a log entry. No other source is tried
                    // and no error is shown.
                    startPlayer(channel, url, false, true);
                    return;
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = e;
                }
                Log.w("MainActivity", "Unable to receive RTSP cast", error);
                return;
            }
            // A live URL that is played while a catchup programme is still set goes straight
            // through the proxy, without the preflight check below.
            if (catchupProgram != null && this.streamProxy != null && !catchup && (url.startsWith("http://") || url.startsWith("https://"))) {
                openViaProxy(channel, url, false);
                return;
            }
            // Breaking out of this block means a non-HLS URL the proxy has not seen. It then takes
            // the proxy-or-direct choice below.
            checkHls: {
                if (!catchup && this.streamProxy != null) {
                    if (!StreamUrls.isHls(url)) {
                        StreamProxy proxy = this.streamProxy;
                        boolean containsKey;
                        // knownUrls is read under its own monitor, so the check stays consistent
                        // with threads that lock the map.
                        synchronized (proxy.knownUrls) {
                            containsKey = proxy.knownUrls.containsKey(url);
                        }
                        if (!containsKey) {
                            break checkHls;
                        }
                    }
                    // URLs that need preflight fall through. The check below also rejects them, so
                    // they end at the plain connectPlayer call.
                    if (!StreamProxy.needsPreflight(url)) {
                        if (proxyEnabled() && shouldPrepareProxy(Build.VERSION.SDK_INT, url)) {
                            this.streamProxy.prepare();
                        }
                        Log.i("MainActivity", "HLS player opened without preflight: ".concat(url));
                        connectPlayer(channel, url, false);
                        return;
                    }
                }
            }
            // The check below needs all four conditions: a proxy, live (not catchup), an
            // http/https URL, and no preflight needed.
            if (this.streamProxy != null && !catchup && (url.startsWith("http://") || url.startsWith("https://")) && !StreamProxy.needsPreflight(url)) {
                openViaProxy(channel, url, catchup);
                return;
            }
            connectPlayer(channel, url, catchup);
            return;
        }
    }

    public final boolean isWebPlaybackActive() {
        if (webModeEnabled && activeTask != null) {
            WebSourceView view = webSourceView;
            if (view != null) {
                WebPlayback playback = view.playback;
                // When a playback object exists, its state wins. Otherwise the view's own playing
                // and ended flags decide.
                if (playback != null ? playback.playing && !playback.ended : view.isPlaying() && !view.isEnded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The pending overlay callback is removed and then run at once, so it runs now and does not
     * run again later.
     */
    public final void clearOverlayState() {
        overlayScheduled = false;
        stopLoadingIndicator();
        View view = overlayView;
        ActivityTaskRunner task = overlayTask;
        view.removeCallbacks(task);
        task.run();
    }

    /**
     * Player type 0, or the force flag, selects the default player.
     */
    public final boolean usesDefaultPlayer() {
        return playerType() == 0 || forceDefaultPlayer;
    }

    public final void onProgramSelected(int position) {
        Program item = programAdapter.getItem(position);
        if (item != null) {
            int group = groupIndex;
            // Both indices are bounds-checked. An out-of-range group or channel ignores the
            // selection silently.
            if (group >= 0 && group < ChannelData.groups.length) {
                Channel[] channels = ChannelData.groups[groupIndex].channels;
                int channelIndex = currentChannelIndex();
                if (channelIndex >= 0 && channelIndex < channels.length) {
                    Channel channel = channels[channelIndex];
                    long currentTimeMillis = System.currentTimeMillis();
                    long startTime = item.startTime;
                    int defaultSource = 0;
                    // A programme that has not started is rejected. An airing one returns to live
                    // on source 0.
                    if (startTime > currentTimeMillis) {
                        Toast.makeText(this, "\u8282\u76ee\u5c1a\u672a\u5f00\u59cb", 0).show();
                        return;
                    }
                    if (item.isAiring(currentTimeMillis)) {
                        liveGroupIndex = groupIndex;
                        exitCatchup(true);
                        switchChannel(channelIndex, 0);
                        return;
                    }
                    // The current source is preferred only when this channel is the one playing
                    // live. Otherwise the search starts from source 0.
                    int catchupSource = findCatchupSourceIndex(channel, item, groupIndex == liveGroupIndex && channelIndex == liveChannelIndex ? sourceIndex : defaultSource, 1);
                    if (catchupSource < 0) {
                        // catchupDays() > 0 chooses between the two messages.
                        Toast.makeText(this,
                                channel.catchupDays() > 0.0 ? "\u8282\u76ee\u5df2\u8d85\u51fa\u56de\u770b\u671f\u9650"
                                : "\u6b64\u9891\u9053\u6e90\u672a\u914d\u7f6e\u56de\u770b", 1).show();
                        return;
                    }
                    try {
                        String url = channel.source(catchupSource).buildCatchupUrl(channel.url(catchupSource), item.startTime, item.endTime, currentTimeMillis, item.tag);
                        playCatchup(groupIndex, channelIndex, catchupSource, item, url);
                        return;
                    } catch (IOException error) {
                        Toast.makeText(this, error.getMessage(), 1).show();
                        return;
                    }
                }
            }
        }
    }

    public final void connectPlayer(Channel channel, String url, boolean catchup) {
        showLoading("\u6b63\u5728\u8fde\u63a5\u89c6\u9891");
        try {
            startPlayer(channel, url, false, catchup);
            return;
        } catch (IOException | IllegalArgumentException | IllegalStateException error) {
            Throwable cause = error;
            Log.e("MainActivity", "Unable to play " + channel.name, cause);
            // The error UI appears only when retryNextSource has no source left to try.
            if (!retryNextSource("\u8d44\u6e90\u8fde\u63a5\u5931\u8d25")) {
                if (playerType() == 3) {
                    // The message is chosen from currentChannel() at sourceIndex, which may differ
                    // from the channel argument.
                    showFatalError(CarrierRoutes.isCarrierUrl(currentChannel().url(sourceIndex))
                            ? "\u8fd0\u8425\u5546\u5185\u7f51\u7ebf\u8def\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u5df2\u5f00\u542f\u5bf9\u5e94 SIM \u5361\u7684\u79fb\u52a8\u6570\u636e"
                            : "\u7ebf\u8def\u8fde\u63a5\u5931\u8d25", cause.toString());
                } else {
                    stopPlayback();
                    stopLoadingIndicator();
                    String message = "\u8fde\u63a5\u5931\u8d25: " + cause.getMessage();
                    showChannelError(channel.name, message);
                }
            }
            return;
        }
    }

    /**
     * The field is cleared before the interrupt, so a second call never interrupts the same thread
     * again.
     */
    public final void interruptWorker() {
        Thread thread = workerThread;
        workerThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public final void activateCursor() {
        if (!cursorActive) {
            View view = cursorView;
            // Visibility 0 is View.VISIBLE. A hidden or missing cursor view is never activated.
            if (view != null && view.getVisibility() == 0) {
                cursorActive = true;
                cursorView.show();
                // The start time and last-activity time share one timestamp.
                long uptimeMillis = SystemClock.uptimeMillis();
                cursorStartTime = uptimeMillis;
                cursorLastActivity = uptimeMillis;
                recordEvent(0, uptimeMillis);
                if (MouseTracker.instance != null) {
                    recordEvent(11, cursorStartTime);
                }
                View content = this.contentView;
                ActivityTaskRunner timeoutTask = this.cursorTimeoutTask;
                // The old timeout is removed before the new one is posted, so only one 15000 ms
                // timeout is pending and each activation restarts it.
                content.removeCallbacks(timeoutTask);
                this.contentView.postDelayed(timeoutTask, 15000L);
            }
        }
    }

    public final boolean isSourceSupported(Channel channel, int index) {
        if (channel == null) {
            return false;
        }
        String url = channel.url(index);
        if (url == null) {
            return false;
        }
        // A null URL is rejected even when forceSupported is set. forceSupported skips both the
        // cache and the probe.
        if (channel.forceSupported) {
            return true;
        }
        // A cached result avoids another probe.
        Boolean cached = (Boolean) urlSupportCache.get(url);
        if (cached != null) {
            return cached;
        }
        return probeUrlSupport(url);
    }

    public final String currentQuality() {
        StreamInfo info = streamInfo;
        String quality;
        if (info == null) {
            quality = null;
        } else {
            // A "quality" value that is not a String throws ClassCastException here.
            quality = (String) ((Map) info.properties).get("quality");
        }
        // With no streamInfo, or no "quality" entry, defaultQuality is returned, which may itself
        // be null.
        return quality == null ? defaultQuality : quality;
    }
}
