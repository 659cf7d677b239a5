/*
 * Forwards the results of Wi-Fi Direct requests to a controller. Kind sets both the reaction and
 * the expected type of target: kinds 0 and 1 cast it to WifiDirectRetryTask, and every other kind
 * casts it to WifiDirectHost, so any other type throws ClassCastException.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;
import app.channel.AnimationTicker;

/** Wi-Fi Direct {@code ActionListener} that reports success or failure back according to {@code kind}. */
public final class WifiDirectActionListener implements WifiP2pManager.ActionListener {
    public final int kind;
    public final Runnable target;

    public WifiDirectActionListener(Runnable runnable, int i) {
        kind = i;
        target = runnable;
    }

    @Override
    public final void onSuccess() {
        switch (kind) {
            case 0: {
                WifiDirectRetryTask task = (WifiDirectRetryTask) target;
                // A retry whose token no longer matches the controller's discoveryToken is stale,
                // so its success is ignored.
                if (task.token == task.controller.discoveryToken) {
                    WifiDirectController.handleDiscoverySuccess(((WifiDirectRetryTask) target).controller);
                }
                break;
            }
            // On success, kind 1 only schedules an AnimationTicker on the controller's handler
            // after 100 ms.
            case 1:
                ((WifiDirectRetryTask) target).controller.handler.postDelayed(new AnimationTicker(this, 23), 100);
                break;
            case 2: {
                WifiDirectHost host = (WifiDirectHost) target;
                host.controller.finishRequest();
                host.controller.refreshStatus();
                break;
            }
            // Kinds above 2 reset the state to idle with an empty message on both success and
            // failure.
            default:
                ((WifiDirectHost) target).controller.setState("idle", "");
        }
    }

    @Override
    public final void onFailure(int reason) {
        switch (kind) {
            case 0:
                Log.d("WifiDirect", "Peer discovery retry failed: " + reason);
                break;
            case 1: {
                WifiDirectRetryTask task = (WifiDirectRetryTask) target;
                // A kind 1 failure ends discovery only for the current token.
                if (task.token != task.controller.discoveryToken) {
                    break;
                }
                WifiDirectController.onDiscoveryStopped(((WifiDirectRetryTask) target).controller);
                break;
            }
            case 2: {
                WifiDirectHost host = (WifiDirectHost) target;
                host.controller.finishRequest();
                host.controller.refreshStatus();
                // A BUSY failure only clears the request and refreshes status; the state is not
                // marked failed.
                if (reason != WifiP2pManager.BUSY) {
                    host.controller.setState("failed", WifiDirectController.failureMessage(reason, "电视建组失败"));
                }
                break;
            }
            default:
                ((WifiDirectHost) target).controller.setState("idle", "");
        }
    }
}
