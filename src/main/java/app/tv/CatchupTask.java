package app.tv;

/** Timed job of a catch-up preload, chosen by kind: 1 = the preload timed out. */
public final class CatchupTask implements Runnable {
    public final CatchupPreloader host;
    public final int kind;

    public CatchupTask(CatchupPreloader host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // A preload that has not finished in time is given up; onPreloadFailed ignores a
                // preloader already released.
                host.onPreloadFailed("加载超时");
                return;
            default:
                throw new IllegalStateException("CatchupTask kind " + kind);
        }
    }
}
