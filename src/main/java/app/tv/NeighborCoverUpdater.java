package app.tv;

import android.graphics.Bitmap;

/**
 * Hands a prefetched neighbour cover (BackgroundTask2 kind 0) to its callback on the UI thread,
 * unless the loader was released or a newer prefetch round began in the meantime.
 */
public final class NeighborCoverUpdater implements Runnable {
    public final CpuStatsPoller tracker;
    public final int generation;
    public final BitmapCallback callback;
    public final String url;
    public final Bitmap bitmap;

    public NeighborCoverUpdater(CpuStatsPoller tracker, int generation, BitmapCallback callback, String url, Bitmap bitmap) {
        this.tracker = tracker;
        this.generation = generation;
        this.callback = callback;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (tracker.released || generation != tracker.generation) {
            return;
        }
        // loadBitmap(.., true) has already put it in memory; a clearStats() since then is undone
        // for this cover only.
        if (CpuStatsPoller.getBitmap(url) == null) {
            CpuStatsPoller.memoryCache.put(url, bitmap);
        }
        callback.accept(bitmap);
    }
}
