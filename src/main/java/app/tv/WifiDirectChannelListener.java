/*
 * Moves the controller to the failed state with a disconnect message when the framework reports
 * that the P2P channel was lost.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pManager;

public final class WifiDirectChannelListener implements WifiP2pManager.ChannelListener {
    public final WifiDirectController owner;

    public WifiDirectChannelListener(final WifiDirectController owner) {
        this.owner = owner;
    }

    @Override
    public void onChannelDisconnected() {
        owner.setState("failed", "Wi-Fi Direct 通道已断开");
    }
}
