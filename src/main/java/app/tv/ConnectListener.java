/*
 * Receives the result of a Wi-Fi Direct connect request and passes it to its WifiDirectController.
 * A callback is ignored when its request id no longer matches the controller's current
 * connectRequestId.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pManager;

public final class ConnectListener implements WifiP2pManager.ActionListener {
    public final WifiDirectController owner;
    public final int requestId;

    public ConnectListener(WifiDirectController owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void onSuccess() {
        // A newer connect request has replaced this one, so this late result is dropped.
        if (requestId != owner.connectRequestId) return;
        owner.onConnectStarted();
    }

    @Override
    public final void onFailure(int reason) {
        if (requestId != owner.connectRequestId) return;
        owner.connecting = false;
        owner.setState("failed", WifiDirectController.failureMessage(reason, "连接电视失败"));
        // Schedule another attempt when retrying is enabled and still possible.
        if (owner.autoRetry && owner.canRetry()) {
            owner.handler.post(new WifiDirectRetryTask(owner, owner.discoveryToken, 1));
        }
    }
}
