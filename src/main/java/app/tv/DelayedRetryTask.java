/*
 * Delayed step of Wi-Fi Direct discovery. It does nothing if its token is stale or the controller
 * has stopped. Otherwise it either reschedules polling and an optional connect (force) or runs the
 * fallback task directly.
 */
package app.tv;

@SuppressWarnings("PMD.CommentDefaultAccessModifier")
public final class DelayedRetryTask implements Runnable {
    public final WifiDirectController owner;
    public final int token;
    public final boolean force;

    public DelayedRetryTask(final WifiDirectController owner, final int token, final boolean force) {
        this.owner = owner;
        this.token = token;
        this.force = force;
    }

    @Override
    public void run() {
        if (token != owner.discoveryToken || !owner.running) {
            return;
        }
        try {
            if (force) {
                // With no pending address, a retry is posted under the current token. pollTask is
                // removed before being reposted at 350 ms, so only one copy is queued.
                if (owner.pendingAddress.length() == 0
                    && owner.wifiDirectAllowed && owner.isWifiDirectAvailable()) {
                    owner.handler.post(new WifiDirectRetryTask(owner, owner.discoveryToken, 1));
                }
                owner.handler.removeCallbacks(owner.pollTask);
                owner.handler.postDelayed(owner.pollTask, 350L);
                if (owner.autoConnect && owner.pendingAddress.length() > 0) {
                    WifiDirectController.connect(owner, owner.pendingAddress);
                }
                owner.handler.removeCallbacks(owner.fallbackTask);
                return;
            }
            owner.fallbackTask.run();
        } catch (final SecurityException error) {
            owner.setState("permission", "电视缺少附近设备发现权限");
        }
    }
}
