package app.tv;

import android.net.Uri;

/**
 * Carrier intranet lines: streams served from an operator's own network, reachable only over
 * that operator's mobile data (used to word the failure of such a line). They are addressed by
 * IPv4 literals in the operators' internal ranges, 10.0.0.0/8 and the shared 100.64.0.0/10.
 */
public final class CarrierRoutes {
    private CarrierRoutes() {
    }

    public static boolean isCarrierUrl(String url) {
        if (url == null) return false;
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) return false;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                octets[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
            if (octets[i] < 0 || octets[i] > 255) return false;
        }
        return octets[0] == 10 || (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127);
    }
}
