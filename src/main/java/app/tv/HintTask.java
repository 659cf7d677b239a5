package app.tv;

import android.util.Log;

/** Opens the hint database on the cache's background thread, so the first lookup does not wait. */
public final class HintTask implements Runnable {
    public final DecodeHintCache cache;
    public final int mode;

    public HintTask(DecodeHintCache cache, int mode) {
        this.cache = cache;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (cache.stopped) {
            return;
        }
        try {
            cache.database.getWritableDatabase();
        } catch (RuntimeException ex) {
            Log.w("ChannelDecodeHints", "Unable to open advisory metadata", ex);
        }
    }
}
