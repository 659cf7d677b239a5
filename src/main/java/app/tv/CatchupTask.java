package app.tv;

/**
 * Job of a catch-up preload, chosen by kind: 0 = the "catchup-preload" thread, 1 = the preload
 * timed out.
 */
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
            case 0: {
                // Builds and starts the stream session the catch-up will play through, as
                // openSession builds one for the current channel (PreloadListener hands it over
                // and openSession reuses it), keeps it as preloadSession and lets the UI thread
                // open the muted preload player on it (DispatchTask2 1). A preloader released
                // meanwhile gets its session closed here; a failure is reported on the UI thread.
                MainActivity activity = host.source.owner;
                HlsPlayer session = null;
                try {
                    boolean direct = !activity.useWebSource() && (activity.getPlayerState() != 3 || activity.proxySource);
                    int qualityLevel = !"low".equals(activity.liveDelayMode) && !"auto".equals(activity.liveDelayMode) ? 2 : 0;
                    int threads = activity.threadCount();
                    session = new HlsPlayer(activity.getCacheDir(), direct, activity.backgroundMode,
                            activity.h264SpsCompatibility, qualityLevel, activity.userAgent(), threads,
                            android.os.Build.VERSION.SDK_INT > 15 ? Math.min(1, threads) : threads, threads);
                    session.start();
                    synchronized (host) {
                        if (!host.released) {
                            host.preloadSession = session;
                            host.mainHandler.post(new DispatchTask2(host, session, 1));
                            return;
                        }
                    }
                    session.close();
                } catch (Exception e) {
                    if (session != null) session.close();
                    host.mainHandler.post(new CallbackTask(host, e.getMessage(), 0));
                }
                return;
            }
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
