/*
 * One Runnable class whose kind selects among three jobs, so owner, first, second and third hold
 * different types per kind and are cast in run. Kind 0 applies refreshed segment data to a player
 * session unless it is already ready; kind 1 captures a frame and reports the result or error
 * through one-element arrays plus a latch; any other kind tears down an old WebView and may
 * restore a URL on the owning WebSourceView.
 */
package app.tv;

import android.os.SystemClock;
import android.webkit.WebView;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Serializable third;
    /**
     * The casts in run must match kind: for 0, owner is a PlayerBinding and first, second, third
     * are the segments, a Long timestamp and a LinkedHashMap; otherwise owner is a WebSourceView
     * and first and second are WebViews.
     */
    public TaskRunnable(
            Object owner,
            Object first,
            Object second,
            Serializable third,
            int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds a kind-1 task; the latch goes in owner and each array slot 0 receives the outcome.
     */
    public TaskRunnable(ScreenshotRequest[] results, TrackInfoWrapper capture, IOException[] errors, CountDownLatch latch) {
        this.kind = 1;
        this.first = results;
        this.second = capture;
        this.third = errors;
        this.owner = latch;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // A session already marked ready is left untouched.
                if (((PlayerBinding) owner).session.ready) return;
                ((PlayerBinding) owner).session.segments = (SegmentList) first;
                ((PlayerBinding) owner).session.timestamp = (Long) second;
                ((PlayerBinding) owner).session.cache.putAll((LinkedHashMap) third);
                // Evicts from the head of the map's iteration order until at most six entries
                // remain; for example nine entries after putAll lose the first three.
                while (((PlayerBinding) owner).session.cache.size() > 6) {
                    LinkedHashMap c = ((PlayerBinding) owner).session.cache;
                    c.remove(c.keySet().iterator().next());
                }
                ((PlayerBinding) owner).session.lastUpdate = SystemClock.elapsedRealtime();
                ((PlayerBinding) owner).session.refreshing = false;
                break;
            case 1:
                CountDownLatch latch = (CountDownLatch) owner;
                try {
                    ((ScreenshotRequest[]) first)[0] = ((TrackInfoWrapper) second).captureFrame();
                } catch (Exception e) {
                    ((IOException[]) third)[0] = new IOException(e.getMessage(), e);
                } finally {
                    // Counted down in finally so the waiting thread is released whether the
                    // capture succeeded or threw.
                    latch.countDown();
                }
                break;
            default:
                ((WebView) first).stopLoading();
                ((WebView) first).setWebViewClient(null);
                ((WebView) first).destroy();
                // The URL is restored only if the owner is alive and active and second is still
                // its current WebView, so a replaced view does not trigger it.
                if (!((WebSourceView) owner).destroyed
                        && ((WebView) second) == ((WebSourceView) owner).webView
                        && ((WebSourceView) owner).active) {
                    ((WebSourceView) owner).restoreUrl((String) third);
                }
                break;
        }
    }
}
