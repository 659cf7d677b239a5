/*
 * Holds the player, surface, texture and HLS session of one catchup preload, along with the
 * request parameters it was built from. release() takes effect at most once. It removes the
 * pending timeout task from the main handler, interrupts the preload thread, detaches every
 * resource from its field and hands them to a background thread to dispose of. onPreloadFailed
 * releases the resources first. It then reports the failure only if the owning activity's request
 * token and session still match this preload's ReplayContext.
 */
package app.tv;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.Toast;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** 回看预加载：持有预加载的播放器、Surface 与会话，失败时释放并提示 */
public final class CatchupPreloader {
    public volatile boolean released;
    public volatile HlsPlayer preloadSession;
    public Thread preloadThread;
    public IjkMediaPlayer preloadPlayer;
    public SurfaceTexture preloadSurfaceTexture;
    public Surface preloadSurface;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CatchupTask preloadTimeoutRunnable = new CatchupTask(this, 1);
    public final SourceInfo source;
    public final String liveUrl;
    public final long startMillis, stopMillis;
    public final boolean headerBlock, defaultSeek;
    public final ReplayContext replayContext;

    public CatchupPreloader(SourceInfo source, String liveUrl, long startMillis, long stopMillis, boolean headerBlock, boolean defaultSeek, ReplayContext replayContext) {
        this.source = source;
        this.liveUrl = liveUrl;
        this.startMillis = startMillis;
        this.stopMillis = stopMillis;
        this.headerBlock = headerBlock;
        this.defaultSeek = defaultSeek;
        this.replayContext = replayContext;
    }

    public void release() {
        // The check-and-set runs under the lock so that two racing callers cannot both pass it;
        // every later call returns at once.
        synchronized (CatchupPreloader.this) {
            if (released) return;
            released = true;
        }
        mainHandler.removeCallbacks(preloadTimeoutRunnable);
        if (preloadThread != null) preloadThread.interrupt();
        // Each field is copied to a local and nulled before the release thread starts, so this
        // object no longer points at resources that thread is freeing.
        final IjkMediaPlayer p = preloadPlayer;
        preloadPlayer = null;
        final Surface s = preloadSurface;
        preloadSurface = null;
        final SurfaceTexture st = preloadSurfaceTexture;
        preloadSurfaceTexture = null;
        final HlsPlayer session = preloadSession;
        preloadSession = null;
        new Thread(new ResourceReleaseTask(p, s, st, session, 1), "catchup-preload-release").start();
    }

    public void onPreloadFailed(String reason) {
        // Unlocked fast path; release() repeats the check under the lock, so a concurrent release
        // still happens once.
        if (released) return;
        release();
        MainActivity activity = (MainActivity) replayContext.owner;
        // A stale failure is dropped silently after the resources are released, so it cannot clear
        // or overwrite a newer request. A failure is stale if the request token or session has
        // changed, or if the activity is finishing.
        if (replayContext.index != activity.epgRequestToken || replayContext.sessionId != activity.currentSession || activity.isFinishing()) return;
        activity.pendingRequest = null;
        activity.showMessage(activity.getCurrentChannel().name, "回看未加载：" + reason + "，继续播放当前节目");
        Toast.makeText(activity, "回看未加载：" + reason, Toast.LENGTH_LONG).show();
    }
}
