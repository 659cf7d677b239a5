/*
 * Resolves host names for the app's OkHttp connections, choosing the resolver per lookup from the
 * stored mode. current() reads the preference once and keeps it in the volatile mode; apply()
 * replaces it and saves it. In "ali" mode, eligible names go to queryAli, which sends a
 * DNS-over-HTTPS JSON query through a lazily built client. Any failure or empty answer ends in
 * Dns.SYSTEM.
 */
package app.tv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The DNS mode of the app's own connections ("dns_mode" in the "tv_player" preferences): "ali"
 * (the default) asks AliDNS's JSON resolver for A records, "system" uses the device's resolver. A
 * failed or empty AliDNS answer falls back to the device's resolver.
 */
public final class DnsConfig implements Dns {
    public static final String DEFAULT_MODE = "ali";
    public static final String ALI_RESOLVER = "https://223.5.5.5/resolve?type=1&name=";
    public static final DnsConfig INSTANCE = new DnsConfig();
    public static volatile String mode;
    private static OkHttpClient resolverClient;

    /** A known mode as stored ("ali", "system"); anything else gives the default. */
    public static String normalize(String value) {
        // Case and surrounding blanks are ignored: " System " gives "system", while null, "",
        // "ali" or any unknown word give "ali".
        String text = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return "system".equals(text) ? text : DEFAULT_MODE;
    }

    public static String current() {
        // Read once into a local, so a concurrent apply cannot change the value between the null
        // check and the return.
        String value = mode;
        if (value == null) {
            Context context = HttpClientHolder.appContext;
            // Without an application context the default is cached in mode, so the preference is
            // not read later unless apply is called.
            value = context == null ? DEFAULT_MODE
                    : normalize(context.getSharedPreferences("tv_player", Context.MODE_PRIVATE).getString("dns_mode", DEFAULT_MODE));
            mode = value;
        }
        return value;
    }

    public static void apply(String value) {
        String normalized = normalize(value);
        // Set before saving, so lookups switch at once even when there is no context to save to.
        mode = normalized;
        Context context = HttpClientHolder.appContext;
        if (context != null) {
            context.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("dns_mode", normalized).apply();
        }
    }

    /**
     * Synchronized so that concurrent first lookups build only one client; it keeps OkHttp's
     * default resolver, and the resolver URL is an address literal.
     */
    private static synchronized OkHttpClient resolverClient() {
        if (resolverClient == null) {
            resolverClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
        }
        return resolverClient;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) throw new UnknownHostException("hostname == null");
        // Address literals and local names need no resolver.
        if ("ali".equals(current()) && hostname.indexOf('.') > 0 && !Character.isDigit(hostname.charAt(hostname.length() - 1))
                && hostname.indexOf(':') < 0) {
            try {
                List<InetAddress> addresses = queryAli(hostname);
                if (!addresses.isEmpty()) return addresses;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Reached in system mode, for skipped names, on any exception and on an empty answer.
        return Dns.SYSTEM.lookup(hostname);
    }

    private static List<InetAddress> queryAli(String hostname) throws IOException {
        Request request = new Request.Builder().url(ALI_RESOLVER + URLEncoder.encode(hostname, "UTF-8"))
                .header("Accept", "application/dns-json").build();
        ArrayList<InetAddress> result = new ArrayList<>();
        try (Response response = resolverClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
            JSONObject answer = new JSONObject(response.body().string());
            // A non-zero status, such as a failed name, yields an empty list and so the fallback;
            // a missing Status reads as -1.
            if (answer.optInt("Status", -1) != 0) return result;
            JSONArray records = answer.optJSONArray("Answer");
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // CNAME steps (type 5) come first; only the A records carry addresses.
                if (record.optInt("type") != 1) continue;
                // The data field is an IPv4 literal, so getByName parses it; getByAddress attaches
                // the queried hostname.
                byte[] bytes = InetAddress.getByName(record.getString("data")).getAddress();
                result.add(InetAddress.getByAddress(hostname, bytes));
            }
        } catch (org.json.JSONException e) {
            // Wrapped so that the declared IOException covers malformed JSON.
            throw new IOException(e);
        }
        return result;
    }
}
