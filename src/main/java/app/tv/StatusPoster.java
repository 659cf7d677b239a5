package app.tv;

/**
 * A CJS site script's message on the UI thread (JsCacheBridge): kind 0 a progress message shown
 * over the channel, kind 1 the failure, which ends the request. Dropped once the bridge is stale.
 */
public final class StatusPoster implements Runnable {
    public final JsCacheBridge bridge;
    public final String message;
    public final int kind;

    public StatusPoster(JsCacheBridge bridge, String message, int kind) {
        this.bridge = bridge;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (bridge.isStale()) return;
        PlaybackToken request = bridge.tab;
        if (kind == 0) {
            request.loadCallback.onStatus(request.requestId, message);
            return;
        }
        SiteLoader host = bridge.host;
        host.pendingRequest = null;
        host.target.stop();
        request.loadCallback.onError(request.requestId, message);
    }
}
