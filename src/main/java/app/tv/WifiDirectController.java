package app.tv;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi Direct for cast and takeover (the "experimental Wi-Fi Direct" setting). While switched on,
 * the TV keeps peer discovery going in rounds (DelayedRetryTask: stop, 100 ms pause, discover
 * again, every 30 s), builds its own group once discovery runs, and polls the connection and
 * group state (WifiDirectHost kind 1). A takeover suspends the rounds; when it ends, a connection
 * check (WifiDirectRetryTask, any action but 0 and 1) keeps a formed group for 60 s. The
 * connecting side (a peer address in pendingAddress with autoConnect) goes through connect.
 * All state is touched on the main looper; statusJson hands the management server a snapshot.
 */
public final class WifiDirectController implements Closeable {
    /** Pause between two discovery rounds. */
    static final long ROUND_MS = 30_000L;
    /** A connect attempt that forms no group by then is checked and reset. */
    static final long CONNECT_TIMEOUT_MS = 30_000L;
    /** Connect attempts retried after a failure. */
    static final int MAX_RETRIES = 3;

    public final MainActivity activity;
    public final RemoteControlApi api;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;

    /** Bumped by every connect attempt and reset; a connection check with an older value is stale. */
    public final AtomicInteger connectToken = new AtomicInteger();
    /** Bumped by every start, suspend and stop; discovery tasks with an older value do nothing. */
    public int discoveryToken;
    /** Id of the last connect request; callbacks of older ones are ignored. */
    public int connectRequestId;

    public volatile String state = "idle";
    public volatile String message = "";
    public WifiP2pInfo connectionInfo;
    public WifiP2pGroup groupInfo;
    /** This device's address inside the group ("" when none). */
    public volatile String localAddress = "";
    /** The group owner's device name and MAC address, when this device owns the group. */
    public String ownerName = "";
    public String ownerAddress = "";
    /** Peer to connect to ("" when none). */
    public String pendingAddress = "";

    public boolean running;
    public boolean connecting;
    public boolean awaitingGroup;
    public boolean autoConnect;
    public boolean autoRetry;
    public boolean wifiDirectAllowed;
    public boolean requestPending;
    public boolean closed;
    public int retryCount;
    /** elapsedRealtime at which the kept group is released, 0 when none is pending. */
    public long releaseGroupAt;

    public Runnable discoveryRetry;
    public Runnable connectTimeout;
    public final WifiDirectHost pollTask = new WifiDirectHost(this, 1);
    public final WifiDirectHost releaseGroupTask = new WifiDirectHost(this, 2);
    public final WifiDirectHost fallbackTask = new WifiDirectHost(this, 4);

    private volatile JSONObject snapshot = new JSONObject();

    public WifiDirectController(MainActivity activity, RemoteControlApi api) {
        this.activity = activity;
        this.api = api;
        WifiP2pManager p2p = null;
        WifiP2pManager.Channel p2pChannel = null;
        try {
            p2p = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
            if (p2p != null) {
                p2pChannel = p2p.initialize(activity, Looper.getMainLooper(), new WifiDirectChannelListener(this));
            }
        } catch (RuntimeException e) {
            Log.d("WifiDirect", "Wi-Fi Direct is not available", e);
        }
        this.manager = p2p;
        this.channel = p2pChannel;
        discoveryRetry = new DelayedRetryTask(this, discoveryToken, true);
        connectTimeout = new WifiDirectRetryTask(this, connectToken.get(), 2);
        refreshUi();
        // Posted: the setting is read later in onCreate.
        handler.post(new WifiDirectHost(this, 0));
    }

    /** Starts the discovery rounds when the setting is on; asks for the permission first. */
    public void start() {
        if (!isWifiDirectAvailable()) {
            refreshUi();
            return;
        }
        int token = ++discoveryToken;
        running = true;
        wifiDirectAllowed = hasPermission();
        handler.removeCallbacks(discoveryRetry);
        handler.removeCallbacks(fallbackTask);
        if (!wifiDirectAllowed && !activity.permissionRequested) {
            // onPermissionResult goes on from here.
            activity.permissionRequested = true;
            setState("permission", "正在请求附近设备发现权限");
            PermissionHelper.requestStoragePermissions(activity, permissionNames());
            return;
        }
        discoveryRetry = new DelayedRetryTask(this, token, wifiDirectAllowed);
        handler.post(discoveryRetry);
    }

    /** Result of the nearby-devices request: a denial leaves only the LAN. */
    public void onPermissionResult(boolean granted) {
        wifiDirectAllowed = granted;
        if (closed) {
            return;
        }
        if (granted) {
            start();
        } else {
            handler.post(new DelayedRetryTask(this, discoveryToken, false));
        }
    }

    /** A takeover began: discovery rounds stop, a formed group and connection stay. */
    public void suspend() {
        haltDiscovery();
        refreshUi();
    }

    /** Ends the discovery rounds: no retry, poll, fallback or group release stays queued. */
    private void haltDiscovery() {
        running = false;
        discoveryToken++;
        handler.removeCallbacks(discoveryRetry);
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(fallbackTask);
        handler.removeCallbacks(releaseGroupTask);
        releaseGroupAt = 0L;
        if (manager != null && channel != null) {
            try {
                manager.stopPeerDiscovery(channel, null);
            } catch (RuntimeException e) {
                Log.d("WifiDirect", "Unable to stop peer discovery", e);
            }
        }
    }

    /** Drops a connect attempt in progress and goes back to idle; a formed group is kept. */
    public void resetToIdle() {
        dropConnect();
        setState("idle", "");
    }

    /** Withdraws a connect attempt in progress and its timeout. */
    private void dropConnect() {
        connectToken.incrementAndGet();
        connectRequestId++;
        connecting = false;
        awaitingGroup = false;
        pendingAddress = "";
        retryCount = 0;
        handler.removeCallbacks(connectTimeout);
        if (manager != null && channel != null) {
            try {
                WifiDirectCleanup.cancel(manager, channel);
            } catch (RuntimeException e) {
                Log.d("WifiDirect", "Unable to cancel connect", e);
            }
        }
    }

    /** Wi-Fi Direct switched off: everything pending is cancelled and the group removed. */
    public void stop() {
        autoConnect = false;
        requestPending = false;
        dropConnect();
        haltDiscovery();
        if (manager != null && channel != null) {
            try {
                manager.removeGroup(channel, null);
            } catch (RuntimeException e) {
                Log.d("WifiDirect", "Unable to remove group", e);
            }
        }
        connectionInfo = null;
        groupInfo = null;
        localAddress = "";
        ownerName = "";
        ownerAddress = "";
        setState("idle", "");
    }

    @Override
    public void close() {
        closed = true;
        stop();
        if (channel != null && Build.VERSION.SDK_INT >= 27) {
            channel.close();
        }
    }

    public boolean isWifiDirectAvailable() {
        return !closed && manager != null && channel != null && activity.wifiDirectExperimental;
    }

    private boolean hasPermission() {
        for (String name : permissionNames()) {
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] permissionNames() {
        return Build.VERSION.SDK_INT >= 33
                ? new String[] {Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public void setState(String state, String message) {
        this.state = state;
        this.message = message == null ? "" : message;
        Log.i("WifiDirect", state + (this.message.length() == 0 ? "" : ": " + this.message));
        refreshUi();
    }

    /** Rebuilds the status the management page shows (statusJson). */
    public void refreshUi() {
        JSONObject status = new JSONObject();
        try {
            WifiP2pInfo info = connectionInfo;
            WifiP2pGroup group = groupInfo;
            boolean groupFormed = info != null && info.groupFormed;
            status.put("state", state)
                    .put("message", message)
                    .put("supported", manager != null && channel != null)
                    .put("enabled", activity.wifiDirectExperimental)
                    .put("allowed", wifiDirectAllowed)
                    .put("discovering", running)
                    .put("connecting", connecting)
                    .put("groupFormed", groupFormed)
                    .put("groupOwner", groupFormed && info.isGroupOwner)
                    .put("groupOwnerAddress", groupFormed && info.groupOwnerAddress != null
                            ? info.groupOwnerAddress.getHostAddress() : "")
                    .put("localAddress", localAddress)
                    .put("networkName", group == null || group.getNetworkName() == null ? "" : group.getNetworkName())
                    .put("clients", group == null ? 0 : group.getClientList().size())
                    .put("ownerName", ownerName)
                    .put("ownerAddress", ownerAddress)
                    .put("peerAddress", pendingAddress)
                    .put("releaseInMs", releaseGroupAt <= 0L ? 0L
                            : Math.max(0L, releaseGroupAt - SystemClock.elapsedRealtime()));
        } catch (JSONException e) {
            Log.d("WifiDirect", "Unable to build status", e);
        }
        snapshot = status;
    }

    /** A copy of the last status; callers may add to it. */
    public JSONObject statusJson() {
        try {
            return new JSONObject(snapshot.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The group request is answered. */
    public void finishRequest() {
        requestPending = false;
    }

    /** Asks for the connection and group state now. */
    public void refreshStatus() {
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    /** The framework took the connect request; the group forms when the peer accepts. */
    public void onConnectStarted() {
        awaitingGroup = true;
        setState("connecting", "已发出连接请求，等待电视接受");
        refreshStatus();
    }

    /** True while a failed connect may be tried again; each true answer uses one attempt. */
    public boolean canRetry() {
        if (closed || pendingAddress.length() == 0 || retryCount >= MAX_RETRIES) {
            return false;
        }
        retryCount++;
        return true;
    }

    /** Peer discovery runs: the TV waits for a cast device and builds its group once. */
    public static void handleDiscoverySuccess(WifiDirectController c) {
        if (!c.connecting && ("idle".equals(c.state) || "failed".equals(c.state) || "permission".equals(c.state))) {
            c.setState("discovering", "正在等待投屏设备");
        }
        if (c.groupInfo == null && !c.requestPending) {
            c.handler.post(new WifiDirectHost(c, 3));
        }
    }

    /**
     * The stop of a discovery round is over (done, failed or thrown): a pending peer is connected,
     * else discovery starts again and the next round is scheduled.
     */
    public static void onDiscoveryStopped(WifiDirectController c) {
        if (!c.running) {
            return;
        }
        if (c.autoConnect && c.pendingAddress.length() > 0) {
            try {
                connect(c, c.pendingAddress);
            } catch (SecurityException e) {
                c.setState("permission", "电视缺少附近设备发现权限");
            }
            return;
        }
        c.handler.post(new WifiDirectRetryTask(c, c.discoveryToken, 0));
        c.handler.removeCallbacks(c.discoveryRetry);
        c.handler.postDelayed(c.discoveryRetry, ROUND_MS);
    }

    /** Connects to the peer at address, unless a connect is under way or a group already formed. */
    public static void connect(WifiDirectController c, String address) {
        WifiP2pInfo info = c.connectionInfo;
        if (c.closed || c.manager == null || c.channel == null || c.connecting || info != null && info.groupFormed) {
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        // The TV builds the group; this side joins it.
        config.groupOwnerIntent = 0;
        c.pendingAddress = address;
        c.connecting = true;
        c.awaitingGroup = false;
        int token = c.connectToken.incrementAndGet();
        c.connectRequestId = token;
        c.handler.removeCallbacks(c.connectTimeout);
        c.connectTimeout = new WifiDirectRetryTask(c, token, 2);
        c.handler.postDelayed(c.connectTimeout, CONNECT_TIMEOUT_MS);
        c.setState("connecting", "正在连接电视");
        c.manager.connect(c.channel, config, new ConnectListener(c, token));
    }

    /** Records the owner of the group this device owns. */
    public static void applyGroupOwner(WifiDirectController c, WifiP2pDevice owner) {
        if (owner == null) {
            return;
        }
        c.ownerName = owner.deviceName == null ? "" : owner.deviceName;
        c.ownerAddress = owner.deviceAddress == null ? "" : owner.deviceAddress;
    }

    /** Text for a failed Wi-Fi Direct request: prefix, the reason in words and its code. */
    public static String failureMessage(int reason, String prefix) {
        String text;
        switch (reason) {
            case WifiP2pManager.P2P_UNSUPPORTED:
                text = "设备不支持 Wi-Fi Direct";
                break;
            case WifiP2pManager.BUSY:
                text = "Wi-Fi Direct 正忙";
                break;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                text = "没有服务请求";
                break;
            case WifiP2pManager.ERROR:
                text = "内部错误";
                break;
            default:
                text = "未知错误";
                break;
        }
        return prefix + "：" + text + "（" + reason + "）";
    }
}
