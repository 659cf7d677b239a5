/*
 * Hands a resolved source to playback on the owner's activity, with the preload thread and session
 * index as a two-part freshness check so only the latest resolution starts playing.
 */
package app.tv;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

// 解析完成后切入实际播放的 Runnable。
// 先校验预加载线程与会话序号，再把刚取得的清单内容交给当前播放器缓存，最后启动播放
// (WebView 源: loadWebSource / 其他: playTcp)。
public final class PlaybackStartTask implements Runnable {
    public final SourceResolveTask owner; public final Thread thread; public final ResolvedSource request;
    public final boolean useWebView; public final String url; public final boolean forceStart;
    public final boolean keepAlive;

    public PlaybackStartTask(SourceResolveTask owner, Thread thread, ResolvedSource request,
                      boolean useWebView, String url, boolean forceStart, boolean keepAlive) {
        this.owner = owner; this.thread = thread; this.request = request;
        this.useWebView = useWebView; this.url = url; this.forceStart = forceStart; this.keepAlive = keepAlive;
    }

    @Override
    public final void run() {
        // Either mismatch means a newer resolution superseded this one; clearing preloadThread
        // afterwards marks the preload as consumed.
        if (owner.activity.preloadThread != thread || owner.index != owner.activity.currentSession) return;
        owner.activity.preloadThread = null;
        // 1 秒内取得的清单内容直接写入当前播放器的缓存。
        if (owner.activity.activeStatsPlayer != null && request != null) {
            HlsPlayer player = owner.activity.activeStatsPlayer;
            // Skipped when there is no body, the URL is uncacheable or the player already has a
            // snapshot for it, so an existing entry is not overwritten.
            if (request.body != null && !HlsPlayer.isUncacheable(request.resolvedUrl)
                    && !player.hasSnapshot(request.resolvedUrl)) {
                long ageMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - request.createdNanos);
                if (ageMillis >= 0L && ageMillis < 1000L) {
                    // The stored time is backdated by the body's age; e.g. a body fetched 300 ms
                    // ago is recorded as received 300 ms before now.
                    player.storeManifest(request.resolvedUrl, request.body,
                            SystemClock.elapsedRealtime() - ageMillis);
                    String text = new String(request.body, HlsPlayer.CHARSET);
                    // 未结束且未加密的 HLS 清单视为直播清单
                    if (!HlsPlayer.isExcluded(request.resolvedUrl) && text.contains("#EXTINF:")
                            && !text.contains("#EXT-X-ENDLIST") && !text.contains("#EXT-X-KEY:")) {
                        player.liveManifestUrl = request.resolvedUrl;
                    }
                    synchronized (player.snapshotUrls) {
                        player.snapshotUrls.put(request.resolvedUrl, Boolean.TRUE);
                    }
                }
            }
        }
        if (useWebView) {
            owner.activity.loadWebSource(owner.listener, "webview://" + url, owner.index, "", forceStart);
        } else {
            owner.activity.playTcp(owner.listener, url, keepAlive);
        }
    }
}
