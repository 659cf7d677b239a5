/*
 * Runs one deferred callback on behalf of several app components, with kind deciding how target
 * and payload are cast and what is done with them. Most branches first check that the posted work
 * is still current, by a flag, a session token, a latch or a view identity, and return quietly
 * when it is stale. The branches share no state with one another; each reads and writes fields on
 * the object passed in as target or payload. Any kind outside 0 to 10 throws
 * IllegalStateException.
 */
package app.tv;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** Runnable that performs one of several posted UI and player callbacks, selected by {@code kind}. */
public final class DispatchTask2 implements Runnable {
    /**
     * kind selects the branch, 0 to 10; nothing posts a higher kind.
     */
    public final int kind;
    /**
     * target is the object a branch acts on; payload is that branch's argument, and its type
     * depends on kind (a String, a player, a latch, a boolean array and others).
     */
    public final Object target;
    public final Object payload;

    public DispatchTask2(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            AppUpdater updater = (AppUpdater) target;
            String msg = (String) payload;
            // Both the callback and the toast are skipped once the updater is cancelled or its
            // activity is finishing; otherwise the callback runs before any toast, and a null
            // message shows no toast.
            if (updater.cancelled || updater.activity.isFinishing()) return;
            if (updater.onUpdateCallback != null) updater.onUpdateCallback.run();
            if (msg != null) Toast.makeText(updater.activity, msg, Toast.LENGTH_LONG).show();
            return;
        }
        case 1: {
            final CatchupPreloader preloader = (CatchupPreloader) target;
            HlsPlayer counter = (HlsPlayer) payload;
            // A released preloader gets no player.
            if (preloader.released) return;
            try {
                tv.danmaku.ijk.media.player.IjkMediaPlayer.loadLibrariesOnce(null);
                tv.danmaku.ijk.media.player.IjkMediaPlayer p = new tv.danmaku.ijk.media.player.IjkMediaPlayer();
                // The player is stored on the preloader before any option is set, so the preloader
                // still holds it if a later step throws.
                preloader.preloadPlayer = p;
                p.setOption(4, "mediacodec", 0L);
                p.setOption(2, "threads", 2L);
                p.setOption(1, "live_start_index", 0L);
                p.setOption(1, "timeout", 10000000L);
                p.setOption(1, "rw_timeout", 10000000L);
                p.setOption(4, "start-on-prepared", 0L);
                // The player is silenced and renders to an off-screen surface built from a
                // SurfaceTexture, so the preload is neither heard nor seen.
                p.setVolume(0f, 0f);
                preloader.preloadSurfaceTexture = new SurfaceTexture(0);
                preloader.preloadSurface = new Surface(preloader.preloadSurfaceTexture);
                p.setSurface(preloader.preloadSurface);
                // Each of the four callbacks gets its own PreloadListener, and all four are bound
                // to the same preloader.
                p.setOnPreparedListener(new PreloadListener(preloader));
                p.setOnInfoListener(new PreloadListener(preloader));
                p.setOnErrorListener(new PreloadListener(preloader));
                p.setOnCompletionListener(new PreloadListener(preloader));
                // When defaultSeek is set the media URL is used; otherwise the proxy URL is used.
                String dataSource = preloader.defaultSeek ? counter.mediaUrl(preloader.liveUrl) : counter.proxyUrl(preloader.liveUrl);
                p.setDataSource(dataSource);
                p.prepareAsync();
            } catch (Exception | LinkageError e) {
                // LinkageError is caught alongside Exception so that a failure to load the native
                // libraries also reaches onPreloadFailed instead of escaping run.
                preloader.onPreloadFailed("回看播放器加载失败：" + e.getMessage());
            }
            return;
        }
        case 2: {
            CastLauncher launcher = (CastLauncher) target;
            String sessionToken = (String) payload;
            // A failure is reported only while the launcher is running and only for the token this
            // task was posted with, so an exit from an earlier session is ignored.
            if (launcher.running && launcher.token.equals(sessionToken))
                launcher.fail("网页进程已退出（崩溃或内存不足）");
            return;
        }
        case 3: {
            final MainActivity activity = (MainActivity) target;
            // noticePending is cleared even when the activity is finishing, so the flag does not
            // stay set after this task runs.
            activity.noticePending = false;
            if (activity.isFinishing()) return;
            activity.showToast((String) payload);
            return;
        }
        case 4: {
            MainActivity activity = (MainActivity) target;
            // payload is a one-element array through which the poster reads whether back was
            // consumed; it is written false when no sniffed playback is active.
            boolean consumed = false;
            if (activity.sniffedPlaybackActive) {
                activity.onBackPressed();
                consumed = true;
            }
            ((boolean[]) payload)[0] = consumed;
            return;
        }
        case 5: {
            final MainActivity activity = (MainActivity) target;
            PlayerState st = (PlayerState) payload;
            // Only the sniff still pending on the activity proceeds, and the pending sniff and its
            // URL are cleared before the remaining checks, so they are discarded even when a later
            // check aborts.
            if (activity.pendingSniff != st) return;
            String playlist = activity.sniffMediaUrl;
            activity.pendingSniff = null;
            activity.sniffMediaUrl = "";
            // The sniffed source opens only if the session is unchanged and the web view exists,
            // is ready, and still shows the URL that was sniffed.
            if (activity.isFinishing() || st.session != activity.currentSession) return;
            if (activity.webSourceView == null) return;
            if (!activity.webSourceView.pageReady) return;
            if (!playlist.equals(activity.webSourceView.currentUrl())) return;
            activity.openSniffedSource(st);
            return;
        }
        case 6: {
            final PlayerTask pt = (PlayerTask) target;
            final CountDownLatch latch = (CountDownLatch) payload;
            final MainActivity activity = pt.activity;
            // Only the latch the activity currently holds counts; a task posted with an earlier
            // latch does nothing.
            if (latch != activity.initLatch) return;
            // Run the pending attach and detach tasks now instead of waiting for their posted callbacks.
            PlayerTask attach = activity.attachTask;
            // Each field is cleared and its posted copy removed from channelCard before it runs,
            // so each task runs once, with attach before detach.
            activity.attachTask = null;
            if (attach != null) {
                activity.channelCard.removeCallbacks(attach);
                attach.run();
            }
            PlayerTask detach = activity.detachTask;
            activity.detachTask = null;
            if (detach != null) {
                activity.channelCard.removeCallbacks(detach);
                detach.run();
            }
            return;
        }
        case 7: {
            final NativeBridge bridge = (NativeBridge) target;
            final MainActivity activity = (MainActivity) payload;
            if (!activity.sniffedPlaybackActive) return;
            activity.onBackPressed();
            // If going back leaves the activity finishing, the bridge's own activity is finished
            // too.
            if (activity.isFinishing()) bridge.activity.finish();
            return;
        }
        case 8: {
            final NativeHdrOutput output = (NativeHdrOutput) target;
            final CountDownLatch latch = (CountDownLatch) payload;
            try {
                // initialize is skipped when the output was closed before this task ran.
                if (!output.closed) output.initialize();
            } catch (Throwable t) {
                // The error is stored before the finally block counts the latch down, so a thread
                // waiting on the latch can read it.
                output.failure = t;
                output.release();
            } finally {
                // The latch opens whether initialization succeeded or threw, and an output closed
                // in the meantime is released here.
                latch.countDown();
                if (output.closed) output.release();
            }
            return;
        }
        case 9: {
            final Context context = (Context) target;
            final String nextId = (String) payload;
            try {
                UiSkinManager.select(context, nextId);
            } catch (Exception e) {
                // A null exception message falls back to a fixed text, so lastError holds text
                // after any failure here.
                UiSkinManager.lastError = e.getMessage() == null ? "界面加载失败" : e.getMessage();
                UiSkinManager.mainHandler.post(new UiRefreshTask(2));
            }
            return;
        }
        case 10: {
            final WebSourceView view = (WebSourceView) target;
            final View expected = (View) payload;
            // The refresh runs only if the web view is still the same instance that was captured
            // when the task was posted.
            if (view.webView != expected) return;
            view.refresh();
            return;
        }
        default: {
            throw new IllegalStateException("DispatchTask2 kind " + kind);
        }
        }
    }
}
