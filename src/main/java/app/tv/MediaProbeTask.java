/*
 * Runnable with two unrelated jobs sharing the same fields, picked by which constructor built it.
 * Mode 0 finishes a channel switch: if the activity's session, manifest thread and player are
 * unchanged, it connects the player either straight to an HLS playlist or to the given URL. Mode 1
 * probes a media URL for metadata before a deadline. It optionally goes through a local HlsPlayer
 * and follows up to three manifest references, then prepares a muted IjkMediaPlayer that reads
 * metadata only and hands a ProbeResult to the listener. In both modes, a change of the owning
 * generation counter makes the task stop early.
 */
package app.tv;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MediaProbeTask implements Runnable {
    /**
     * 0 for the playback handoff, 1 for the probe; the Object fields hold different types per
     * mode, so run casts them according to this value.
     */
    public final int mode;
    public final Object activity;
    public final Object thread;
    public final int generation;
    public final Object options;
    public final boolean preferDirect;
    public final String url;
    public final Object hlsSource;
    public final Object callback;

    /**
     * Mode 0: the object fields hold the activity, manifest thread, player, preflight bridge and
     * channel.
     */
    public MediaProbeTask(MainActivity activity, Thread manifestThread, int generation, HlsPlayer player, boolean preferDirect, String trustedUrl, SitePluginBridge preflight, ChannelInfo2 channel) {
        this.mode = 0;
        this.activity = activity;
        this.thread = manifestThread;
        this.generation = generation;
        this.options = player;
        this.preferDirect = preferDirect;
        this.url = trustedUrl;
        this.hlsSource = preflight;
        this.callback = channel;
    }

    /**
     * Mode 1 reuses the fields: activity holds the queue, thread the cookie, options the user
     * agent, hlsSource the referer, callback the listener.
     */
    public MediaProbeTask(final HintTaskQueue queue, final int generation, final boolean quick, final String mediaUrl, final String cookie, final String userAgent, final String referer, final ResultCallback listener) {
        this.mode = 1;
        this.activity = queue;
        this.generation = generation;
        this.preferDirect = quick;
        this.url = mediaUrl;
        this.thread = cookie;
        this.options = userAgent;
        this.hlsSource = referer;
        this.callback = listener;
    }

    @Override public final void run() {
        switch (this.mode) {
            case 0: {
                final MainActivity activity = (MainActivity) this.activity;
                final Thread manifestThread = (Thread) this.thread;
                final int generation = this.generation;
                final HlsPlayer player = (HlsPlayer) this.options;
                final boolean preferDirect = this.preferDirect;
                final String trustedUrl = this.url;
                final SitePluginBridge preflight = (SitePluginBridge) this.hlsSource;
                final ChannelInfo2 channel = (ChannelInfo2) this.callback;
                // Abandon the handoff if a newer manifest thread, session or player has taken
                // over, or the activity is closing; clearing manifestThread afterwards marks this
                // stage as consumed.
                if (activity.manifestThread != manifestThread || generation != activity.currentSession || activity.activeStatsPlayer != player || activity.isFinishing()) return;
                activity.manifestThread = null;
                activity.logSwitchStage(generation, "segments-ready");
                String hlsUrl = null;
                // A direct playlist is tried only when every condition holds: no forced direct
                // mode, no catch-up, player state 3, no proxy, direct-host or cctv source, no
                // custom headers, a cached source with no SDK workaround, and a session differing
                // from bufferRetries.
                if (!preferDirect && activity.activeCatchup == null && activity.activeStatsPlayer != null && activity.getPlayerState() == 3 && !activity.proxySource && !activity.directHostSource && !activity.cctvSource && activity.requestHeaders == null && activity.isCachedSource(trustedUrl) && !MainActivity.needsHlsWorkaround(Build.VERSION.SDK_INT, trustedUrl) && activity.currentSession != activity.bufferRetries && activity.activeStatsPlayer.accepts(trustedUrl)) {
                    // The master URL, the playlist URL and each segment must all be accepted by
                    // the player; one rejected segment nulls m3u8, so hlsUrl stays null.
                    if (preflight != null && player.accepts(preflight.masterUrl)) {
                        String m3u8 = preflight.playlistUrl;
                        if (player.accepts(m3u8)) {
                            // Every segment must be playable directly as well
                            for (String segment : preflight.segmentUrls) {
                                if (!player.accepts(segment)) {
                                    m3u8 = null;
                                    break;
                                }
                            }
                            hlsUrl = m3u8;
                        }
                    }
                }
                // Without a qualifying cached playlist, the trusted URL is used with the caller's
                // preferDirect; the playlist path always passes true.
                if (hlsUrl != null && activity.isCachedSource(hlsUrl)) {
                    Log.i("MainActivity", "Clear HTTP HLS handed directly to IJK: " + hlsUrl);
                    activity.connectPlayer(channel, hlsUrl, true);
                } else {
                    activity.connectPlayer(channel, trustedUrl, preferDirect);
                }
                return;
            }
            default: {
                final HintTaskQueue queue = (HintTaskQueue) this.activity;
                final int generation = this.generation;
                final boolean quick = this.preferDirect;
                final String mediaUrl = this.url;
                final String cookie = (String) this.thread;
                final String userAgent = (String) this.options;
                final String referer = (String) this.hlsSource;
                final ResultCallback listener = (ResultCallback) this.callback;
                // Skip the whole probe if the queue moved to a newer generation after this task
                // was queued.
                if (generation != queue.generation.get()) return;
                final ProbeResult result = new ProbeResult();
                // Quick probes get 4 s, others 10 s; for example, elapsedRealtime 50000 with quick
                // set gives a deadline of 54000.
                long deadline = SystemClock.elapsedRealtime() + (quick ? 4000L : 10000L);
                // Only a full match of urlPattern marks the URL as cached HLS, which enables both
                // the proxy rewrite and the manifest loop.
                boolean cachedHls = HintTaskQueue.urlPattern.matcher(mediaUrl).matches();
                String url = mediaUrl;
                HlsPlayer cache = null;
                IjkMediaPlayer player = null;
                try {
                    try {
                        // HTTPS and cached-HLS URLs go through a local HlsPlayer; any other URL
                        // reaches the player unchanged.
                        if (cachedHls || mediaUrl.regionMatches(true, 0, "https://", 0, 8)) {
                            cache = new HlsPlayer(null, false, true, true, 0, "high", 1, 0, 0);
                            cache.preloadEnabled = true;
                            cache.configure(cookie, userAgent, referer, false, false, Collections.emptyMap());
                            cache.start();
                            // Plain HTTPS media is rewritten through mediaUrl, while cached HLS
                            // goes through proxyUrl; other URLs keep mediaUrl unchanged.
                            if (!cachedHls) url = cache.mediaUrl(mediaUrl);
                            else url = cache.proxyUrl(mediaUrl);
                        }
                        if (cachedHls) {
                            String currentManifestUrl = url;
                            // At most three fetches, stopping early if the generation changes.
                            // Each manifest is parsed into the same result, and a non-null
                            // codecName is treated as a referenced playlist. It is resolved
                            // against the current manifest URL, cleared, and fetched on the next
                            // pass. Three references in a row end the loop with no bitrate
                            // measurement.
                            for (int redirect = 0; redirect < 3 && generation == queue.generation.get(); redirect++) {
                                String manifest = queue.fetchManifest(currentManifestUrl, cookie, userAgent, referer, generation, deadline);
                                HintTaskQueue.parseManifest(manifest, result);
                                if (result.codecName != null) {
                                    // Follow the referenced playlist
                                    currentManifestUrl = UrlResolver.resolve(URI.create(currentManifestUrl), result.codecName).toString();
                                    result.codecName = null;
                                    continue;
                                }
                                // Bitrate is measured from one segment only for non-quick probes,
                                // when the manifest gave no bitrate but named a segment with a
                                // positive ratio and time remains; the segment goes through the
                                // cache when there is one.
                                if (!quick && result.bitrate <= 0L && result.container != null && result.ratio > 0.0 && generation == queue.generation.get() && SystemClock.elapsedRealtime() < deadline) {
                                    final String segmentUrl = UrlResolver.resolve(URI.create(currentManifestUrl), result.container).toString();
                                    long measured = HintTaskQueue.probeDuration((cache != null ? cache.mediaUrl(segmentUrl) : segmentUrl), cookie, userAgent, referer, result.ratio);
                                    result.bitrate = measured;
                                    // A zero or negative measurement leaves bitrateEstimated
                                    // false.
                                    result.bitrateEstimated = measured > 0L;
                                }
                                // The first manifest that is not a reference ends the loop.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Manifest errors are recorded; the player probe still runs unless the failure is final
                        result.probeError = HintTaskQueue.errorLabel(e);
                        // A ProbeException skips the player probe; its label is already stored,
                        // and the outer catch keeps it because probeError is no longer empty.
                        if (e instanceof ProbeException) throw e;
                    }
                    if (generation != queue.generation.get()) return;
                    // The timeout is thrown into the outer catch, which records its label as the
                    // probe error.
                    if (SystemClock.elapsedRealtime() >= deadline) throw new SocketTimeoutException("Media probe deadline exceeded");
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    player = new IjkMediaPlayer();
                    // Opened by either the prepared or the error listener; prepared[0] is read
                    // after the wait to tell success from error or timeout.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final boolean[] prepared = new boolean[]{false};
                    player.setOnPreparedListener(new PreparedLatchListener(prepared, latch, 1));
                    player.setOnErrorListener(new ViewListenerAdapter(latch, 0));
                    player.setOnNativeInvokeListener(new ViewListenerAdapter(result, 4));
                    player.setVolume(0f, 0f);
                    // Playback must not start and only metadata is read, with software decoding,
                    // one decode thread and every frame skipped.
                    player.setOption(4, "start-on-prepared", 0L);
                    player.setOption(4, "ntv-metadata-only", 1L);
                    player.setOption(4, "mediacodec", 0L);
                    player.setOption(2, "threads", 1L);
                    player.setOption(2, "skip_frame", "all");
                    player.setOption(1, "fpsprobesize", 0L);
                    player.setOption(4, "packet-buffering", 0L);
                    // These two timeouts are in microseconds, as FFmpeg options take them, so each
                    // is 3 seconds.
                    player.setOption(1, "rw_timeout", 3000000L);
                    player.setOption(1, "timeout", 3000000L);
                    // RTP is detected on the original URL, not the rewritten one. It gets a 1 MiB
                    // receive buffer, a 4 MiB probe size instead of 512 KiB, and 3 s of analysis
                    // instead of 1.5 s.
                    boolean rtp = mediaUrl.regionMatches(true, 0, "rtp://", 0, 6);
                    if (rtp) player.setOption(1, "buffer_size", 1048576L);
                    player.setOption(1, "probesize", rtp ? 4194304L : 524288L);
                    player.setOption(1, "analyzeduration", rtp ? 3000000L : 1500000L);
                    player.setOption(1, "headers", HintTaskQueue.buildHeaders(cookie, userAgent, referer));
                    player.setDataSource(url);
                    player.prepareAsync();
                    // Polls the latch in 100 ms steps so a generation change or the deadline is
                    // noticed. The loop ends on whichever comes first of the latch opening, a
                    // stale generation or the deadline passing.
                    while (generation == queue.generation.get() && SystemClock.elapsedRealtime() < deadline && !latch.await(100L, TimeUnit.MILLISECONDS)) {}
                    if (generation != queue.generation.get()) return;
                    if (prepared[0]) {
                        IjkMediaMeta metadata = IjkMediaMeta.parse(player.getMediaMeta());
                        if (metadata != null) HintTaskQueue.applyMeta(result, metadata);
                        result.source = PlayerInfo.fromPlayer(player);
                        // When nothing supplied a bitrate, the cache's two buffered byte counts
                        // are summed with negatives clamped to zero. For example, 600 + 500 = 1100
                        // reaches the 1000 minimum and is stored as an estimated bitrate.
                        if (result.bitrate <= 0L && cache != null) {
                            long bytes = Math.max(0L, cache.bufferedBytes(true)) + Math.max(0L, cache.bufferedBytes(false));
                            if (bytes >= 1000L) {
                                result.bitrate = bytes;
                                result.bitrateEstimated = true;
                            }
                        }
                    }
                    // When the status is not "ready" and no error was recorded, one fixed message
                    // is stored if preparation succeeded and another if it did not.
                    if (!"ready".equals(result.probeStatus) && result.probeError.length() == 0) {
                        result.probeError = prepared[0] ? "\u8d44\u6e90\u6ca1\u6709\u53ef\u64ad\u653e\u7684\u97f3\u89c6\u9891\u8f68\u9053" : "\u8d44\u6e90\u63a2\u6d4b\u8d85\u65f6";
                    }
                } catch (Exception | LinkageError e) {
                    // LinkageError is caught as well, which covers failures loading the native
                    // libraries; an error recorded earlier is kept.
                    if (result.probeError.length() == 0) result.probeError = HintTaskQueue.errorLabel(e);
                } finally {
                    // When the probe did not reach "ready", an exception recorded by the cache
                    // replaces any earlier error.
                    if (!"ready".equals(result.probeStatus) && cache != null && cache.lastException != null) result.probeError = HintTaskQueue.errorLabel(cache.lastException);
                    if (player != null) {
                        // Listeners are detached before release, and a failing release is ignored
                        // so the cache still closes.
                        player.setOnPreparedListener(null);
                        player.setOnErrorListener(null);
                        try { player.release(); } catch (RuntimeException ignored) { }
                    }
                    if (cache != null) cache.close();
                }
                // The early returns above skip delivery entirely. Here a stale generation still
                // gets the result if it was a quick probe that reached "ready".
                if (generation == queue.generation.get() || quick && "ready".equals(result.probeStatus)) listener.onResult(result);
                return;
            }
        }
    }
}
