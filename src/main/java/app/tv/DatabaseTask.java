package app.tv;

/**
 * Work run on a DecodeHintCache's own handler thread, picked by kind. 0: the last step of the
 * cache's teardown (onDestroy, after its queue executor was shut down): the hint database is
 * closed and the handler thread quits once this message is done.
 */
public final class DatabaseTask implements Runnable {
    public final DecodeHintCache cache;
    public final int kind;

    public DatabaseTask(DecodeHintCache cache, int kind) {
        this.cache = cache;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                try {
                    cache.database.close();
                } finally {
                    cache.thread.quitSafely();
                }
                break;
        }
    }
}
