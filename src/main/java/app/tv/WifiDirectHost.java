package app.tv;

import android.util.Log;

/**
 * The TV side's Wi-Fi Direct jobs, picked by kind: 0 starts the controller, 1 asks the framework
 * for the connection and group state, 2 releases the kept group, 3 creates the TV's group, any
 * other kind falls back to the LAN (peer discovery stopped). Results come back through the
 * listeners, which reach the controller through {@link #controller}.
 */
public final class WifiDirectHost implements Runnable {
    public final WifiDirectController controller;
    public final int kind;

    public WifiDirectHost(WifiDirectController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        WifiDirectController c = controller;
        if (kind == 0) {
            c.start();
            return;
        }
        if (c.closed || c.manager == null || c.channel == null) {
            return;
        }
        try {
            switch (kind) {
                case 1:
                    c.manager.requestConnectionInfo(c.channel, new P2pConnectionListener(this));
                    c.manager.requestGroupInfo(c.channel, new P2pGroupListener(this));
                    break;
                case 2:
                    // The deadline has passed (or the group is dropped on purpose): no release is
                    // pending any more.
                    c.handler.removeCallbacks(c.releaseGroupTask);
                    c.releaseGroupAt = 0L;
                    c.groupInfo = null;
                    c.manager.removeGroup(c.channel, new WifiDirectActionListener(this, 3));
                    // While Wi-Fi Direct stays switched on, the TV starts over a second later.
                    if (c.activity.wifiDirectExperimental) {
                        c.handler.postDelayed(new WifiDirectHost(c, 0), 1000L);
                    }
                    break;
                case 3:
                    // One group request at a time; finishRequest clears the flag.
                    if (c.requestPending) {
                        break;
                    }
                    c.requestPending = true;
                    c.manager.createGroup(c.channel, new WifiDirectActionListener(this, 2));
                    break;
                default:
                    c.running = false;
                    c.discoveryToken++;
                    c.handler.removeCallbacks(c.discoveryRetry);
                    c.manager.stopPeerDiscovery(c.channel, new WifiDirectActionListener(this, 3));
                    break;
            }
        } catch (RuntimeException e) {
            if (kind == 3) {
                c.requestPending = false;
            }
            Log.d("WifiDirect", "Wi-Fi Direct request " + kind + " failed", e);
            if (e instanceof SecurityException) {
                c.setState("permission", "电视缺少附近设备发现权限");
            }
        }
    }
}
