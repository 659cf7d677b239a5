/*
 * Collects device, memory and network facts into one JSON object for the phone page. toJson reads
 * build constants, heap figures, uptime and the IPv4 addresses of live interfaces. It also asks
 * the static transportName for the active network's kind, passing the activity as the Context.
 * Nothing is cached, so each call reads every value afresh.
 */
package app.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The device and network facts the phone page's "system" section shows. */
public final class NetworkInfo2 {
    /**
     * Supplies the Context that toJson passes to transportName.
     */
    public final MainActivity activity;

    public NetworkInfo2(MainActivity activity) {
        this.activity = activity;
    }

    /** "wifi", "ethernet", "cellular", "other" for the active network, "none" without one. */
    public static String transportName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return "none";
        // From API 23 the capabilities of getActiveNetwork are read; earlier releases fall back to
        // the older NetworkInfo type codes below.
        if (Build.VERSION.SDK_INT >= 23) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (caps == null) return "none";
            // Ethernet is tested before Wi-Fi and cellular, so a network carrying several
            // transports reports the first match in that order.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            return "other";
        }
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as "none", the same as having no
        // network.
        if (info == null || !info.isConnected()) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
            case ConnectivityManager.TYPE_WIFI: return "wifi";
            case ConnectivityManager.TYPE_MOBILE: return "cellular";
            default: return "other";
        }
    }

    public JSONObject toJson() throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        JSONArray addresses = new JSONArray();
        try {
            // Only interfaces that are up and not loopback contribute, and only their IPv4
            // addresses, each written as the interface name, a space and the dotted address.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        addresses.put(nif.getName() + " " + address.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
            // No interface list: the addresses stay empty.
        }
        // usedMemory is the heap this process has taken minus its free part, and maxMemory is the
        // most the heap may grow to. uptimeMs counts from boot, including deep sleep.
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
                .put("cpuCores", runtime.availableProcessors())
                .put("maxMemory", runtime.maxMemory())
                .put("usedMemory", runtime.totalMemory() - runtime.freeMemory())
                .put("uptimeMs", SystemClock.elapsedRealtime())
                .put("networkTransport", transportName(activity))
                .put("addresses", addresses);
    }
}
