package app.tv;

import android.net.wifi.p2p.WifiP2pManager;

public final class WifiDirectChannelListener implements WifiP2pManager.ChannelListener {
    public final ScanController owner;

    public WifiDirectChannelListener(final ScanController owner) {
        this.owner = owner;
    }

    /**
     * Any loss of the channel is reported as a failed status.
     */
    @Override
    public void onChannelDisconnected() {
        owner.setStatus("failed", "Wi-Fi Direct 通道已断开");
    }
}
