/*
 * Drives MainActivity's Wi-Fi Direct discovery through the experimental setting: on at launch,
 * off, then on again. Robolectric's WifiP2pManager is replaced by a shadow whose discovery calls
 * report success at once. The test checks the state reported by statusJson after each change.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.wifi.p2p.WifiP2pManager;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** Wi-Fi Direct switched on: the TV waits for a cast device in discovery rounds; switched off, it stops; on again from the phone, it resumes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = WifiDirectTest.DiscoveringP2pManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiDirectTest {
    /** The device's part that Robolectric lacks: peer discovery starts and stops at once. */
    @Implements(WifiP2pManager.class)
    public static class DiscoveringP2pManager extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Discovery succeeds immediately, so the activity's code reaches its discovering state
            // without a real radio.
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // The stop call may pass no listener, so the null check keeps that from failing.
            if (listener != null) listener.onSuccess();
        }
    }

    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        // The launched activity is closed after each test, even when an assertion failed.
        if (controller != null) Start.close(controller);
    }

    @Test
    public void discoversUntilSwitchedOffAndAgainWhenOn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The flag is written before launch, so the activity reads it as on when it starts.
        app.getSharedPreferences("tv_player", 0).edit().putBoolean("wifi_direct_experimental", true).commit();
        // Discovery is expected to need NEARBY_WIFI_DEVICES, so the test grants it up front.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        JSONObject status = activity.wifiDirect.statusJson();
        assertEquals("discovering", status.getString("state"));
        assertTrue(status.getBoolean("discovering"));

        // applySettings with the key "wifiDirectExperimental" turns discovery off. The stopped
        // state must show in both "state" and "discovering".
        activity.applySettings(new JSONObject().put("wifiDirectExperimental", false));
        Start.runFor(200);
        status = activity.wifiDirect.statusJson();
        assertEquals("idle", status.getString("state"));
        assertEquals(false, status.getBoolean("discovering"));

        // Turning the setting back on must start a new discovery round without relaunching.
        activity.applySettings(new JSONObject().put("wifiDirectExperimental", true));
        Start.runFor(1500);
        assertEquals("discovering", activity.wifiDirect.statusJson().getString("state"));
    }
}
