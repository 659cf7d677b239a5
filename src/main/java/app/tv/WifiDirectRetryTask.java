/*
 * Runs one delayed Wi-Fi Direct step chosen by action: 0 retries peer discovery, 1 stops it, and
 * any other value checks the connection. Actions 0 and 1 act only while their token equals
 * discoveryToken, and the connection check acts only while it equals connectToken, so raising
 * either token cancels older queued tasks.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pInfo;
import android.os.SystemClock;
import android.util.Log;

/**
 * Wi-Fi 直连流程中的延后任务：按 action 重试发现对端、停止发现，或在连接检查时暂存已形成的直连通道；token 已过期时不做任何事。
 */
public final class WifiDirectRetryTask implements Runnable {
    public final int action;
    public final WifiDirectController controller;
    public final int token;

    public WifiDirectRetryTask(WifiDirectController controller, int token, int action) {
        this.action = action;
        this.controller = controller;
        this.token = token;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                if (this.token == this.controller.discoveryToken) {
                    try {
                        WifiDirectController controller = this.controller;
                        // Results arrive in WifiDirectActionListener; a RuntimeException from the
                        // framework is only logged.
                        controller.manager.discoverPeers(controller.channel, new WifiDirectActionListener(this, 0));
                        break;
                    } catch (RuntimeException e) {
                        Log.d("WifiDirect", "Unable to retry peer discovery", e);
                        break;
                    }
                }
                break;
            case 1:
                if (this.token == this.controller.discoveryToken) {
                    try {
                        WifiDirectController controller2 = this.controller;
                        controller2.manager.stopPeerDiscovery(controller2.channel, new WifiDirectActionListener(this, 1));
                        return;
                    } catch (RuntimeException e2) {
                        // If stopping throws while this round is still current, discovery is
                        // treated as already stopped.
                        if (this.token == this.controller.discoveryToken) {
                            WifiDirectController.onDiscoveryStopped(this.controller);
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                if (this.token != this.controller.connectToken.get()) {
                    return;
                }
                WifiP2pInfo wifiP2pInfo = this.controller.connectionInfo;
                // Without a formed group the controller is reset, unless it is already idle, not
                // connecting and not awaiting a group, in which case there is nothing to undo.
                if (wifiP2pInfo == null || !wifiP2pInfo.groupFormed) {
                    if ("idle".equals(this.controller.state) && !this.controller.connecting) {
                        if (!this.controller.awaitingGroup) {
                            return;
                        }
                    }
                    this.controller.resetToIdle();
                    return;
                }
                // Raising discoveryToken voids queued retry and stop tasks, and errors from the
                // cancel call are swallowed so the state still becomes connected.
                this.controller.discoveryToken++;
                this.controller.connecting = false;
                this.controller.awaitingGroup = false;
                this.controller.pendingAddress = "";
                this.controller.handler.removeCallbacks(this.controller.discoveryRetry);
                this.controller.handler.removeCallbacks(this.controller.connectTimeout);
                try {
                    WifiDirectCleanup.cancel(this.controller.manager, this.controller.channel);
                } catch (RuntimeException unused) {
                }
                // The group is released 60 s later: with elapsedRealtime at 1_000_000,
                // releaseGroupAt is 1_060_000, and removing the old task first keeps only one
                // release pending.
                this.controller.releaseGroupAt = SystemClock.elapsedRealtime() + 60_000;
                this.controller.handler.removeCallbacks(this.controller.releaseGroupTask);
                this.controller.handler.postDelayed(this.controller.releaseGroupTask, 60_000);
                this.controller.setState("connected", "直连通道暂存，投屏已结束");
                break;
        }
    }
}
