package app.tv;

import android.net.wifi.p2p.WifiP2pManager;

/** Wi-Fi Direct calls made to undo a connect attempt; the result is not waited for. */
public final class WifiDirectCleanup {
    private WifiDirectCleanup() {
    }

    /**
     * Withdraws any pending connect request on the channel. The framework may throw (no channel,
     * missing permission): that is left to the caller.
     */
    public static void cancel(WifiP2pManager manager, WifiP2pManager.Channel channel) {
        manager.cancelConnect(channel, null);
    }
}
