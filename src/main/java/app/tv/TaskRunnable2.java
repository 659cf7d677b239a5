/*
 * Runs one of five delayed UI tasks chosen by variant, reading target, family and token as
 * different types in each case. In cases 2 and 3 and the default, token must still equal the
 * current session or page token, so stale posts do nothing. The two constructors differ only in
 * argument order.
 */
package app.tv;

import android.util.Log;

import java.io.IOException;

import app.channel.AnimationTicker;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class TaskRunnable2 implements Runnable {
    public final int variant;
    public final Object target;
    public final int token;
    public final Object family;

    public TaskRunnable2(Object t, int idx, Object f, int variant) {
        this.variant = variant;
        this.target = t;
        this.token = idx;
        this.family = f;
    }

    @Override
    public final void run() {
        switch(variant) {
case 0: {
        CastLauncher cs = (CastLauncher) target;
        // Stops if the launcher went inactive or a different URL is now pending. Otherwise it
        // re-polls every 100 ms while shouldWait(token) holds, then starts the built intent.
        if (!cs.active || !((String) family).equals(cs.pendingUrl)) return;
        if (cs.shouldWait(token)) {
            cs.handler.postDelayed(this, 100L);
            return;
        }
        try { cs.view.getContext().startActivity(cs.buildIntent()); } catch (RuntimeException e) { cs.showError("无法启动网页进程"); }
        break;
    }
case 1: {
        ((PlayerTask) family).run();
        ((MainActivity) target).channelCard.post(new AnimationTicker(this, 15));
        break;
    }
case 2: {
        if (token == ((MainActivity) target).currentSession && !((MainActivity) target).isFinishing()) {
            MainActivity ma = ((MainActivity) target);
            // While a release is pending the task is parked in pendingStart. Otherwise it re-polls
            // every 16 ms until initLatch reaches zero.
            if (ma.releasePending) ma.pendingStart = this;
            else if (((MainActivity) target).initLatch.getCount() != 0L) ((MainActivity) target).channelCard.postDelayed(this, 16L);
            else ((Runnable) family).run();
            break;
        }
        break;
    }
case 3: {
        // Retries only while the session is unchanged and the same player instance stored in
        // family is still current.
        if (token == ((Screen) target).activity.currentSession && ((Screen) target).activity.mediaPlayer == (IMediaPlayer) family) {
                try {
                    ((Screen) target).activity.playWithFallback(((Screen) target).source, ((Screen) target).url, false);
                } catch (IOException e) {
                    Log.e("MainActivity", "Unable to retry " + ((Screen) target).source.name, e);
                }
            }
        break;
    }
default: {
        // Reports the exited resolver process only if the page token still matches and the
        // activity is not finishing.
        WebSourceResolver resolver = (WebSourceResolver) target;
        int r = resolver.pageToken;
        if (token == r && !resolver.activity.isFinishing()) {
            ResolveResult r__ = (ResolveResult) family;
            r__.listener.onError(r__.id, "央视频解析进程已退出，请重新选择频道");
        }
        break;
    }
        }
    }

    public TaskRunnable2(Object t, Object f, int idx, int variant) {
        this.variant = variant;
        this.target = t;
        this.family = f;
        this.token = idx;
    }
}
