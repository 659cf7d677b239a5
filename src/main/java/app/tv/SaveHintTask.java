/*
 * Carries one key and its hint to DecodeHintCache.saveHint when the task runs on the cache's
 * thread.
 */
package app.tv;

/** Saves one played stream's hint (origin 1) on the cache's background thread. */
public final class SaveHintTask implements Runnable {
    public final DecodeHintCache cache;
    public final String key;
    public final ChannelProbe hint;
    public final int mode;

    public SaveHintTask(DecodeHintCache cache, String key, ChannelProbe hint, int mode) {
        this.cache = cache;
        this.key = key;
        this.hint = hint;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Checked when the task runs, not when it is queued, so a cache stopped in between drops
        // the save.
        if (!cache.stopped) {
            cache.saveHint(key, hint);
        }
    }
}
