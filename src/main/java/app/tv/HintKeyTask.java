package app.tv;

/** Loads one key's hint from the database into memory, then lets the key be queued again. */
public final class HintKeyTask implements Runnable {
    public final DecodeHintCache cache;
    public final String key;
    public final int mode;

    public HintKeyTask(DecodeHintCache cache, String key, int mode) {
        this.cache = cache;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            if (!cache.stopped) {
                cache.loadHint(key);
            }
        } finally {
            cache.loadingKeys.remove(key);
        }
    }
}
