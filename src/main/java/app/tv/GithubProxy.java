package app.tv;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GitHub download proxy (settings githubProxyBaseUrl / githubProxyEnabled): while enabled, a
 * GitHub address is also tried through the proxy as baseUrl + address. Each download reports back
 * which address worked, so the next one starts with it; a failed address goes last for ten
 * minutes.
 */
public final class GithubProxy {
    public static volatile String baseUrl = "";
    public static volatile boolean enabled;
    // Address -> true (last attempt worked) or the failure time (Long).
    public static final ConcurrentHashMap<String, Object> results = new ConcurrentHashMap<>();
    public static final long FAILURE_MS = 600000L;

    private GithubProxy() {
    }

    /**
     * Keeps the base trimmed and ending in "/"; an empty value turns the proxy address off. Throws
     * when the value is not an http or https address.
     */
    public static void setBaseUrl(String value) throws IOException {
        String base = value == null ? "" : value.trim();
        if (base.length() > 0) {
            URL url = new URL(base);
            String protocol = url.getProtocol().toLowerCase(Locale.US);
            if (!("http".equals(protocol) || "https".equals(protocol)) || url.getHost().length() == 0) {
                throw new IOException("GitHub 代理地址无效");
            }
            if (!base.endsWith("/")) base = base + "/";
        }
        if (!base.equals(baseUrl)) clearCache();
        baseUrl = base;
    }

    public static void clearCache() {
        results.clear();
    }

    /** True for the hosts that serve GitHub files. */
    public static boolean isGithubUrl(String url) {
        try {
            String host = new URL(url).getHost().toLowerCase(Locale.US);
            return host.equals("github.com") || host.endsWith(".github.com") || host.endsWith(".githubusercontent.com");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The addresses to try for url, best first: the url itself, and for a GitHub address while
     * the proxy is on, the proxied form too (proxy first unless the direct one worked last).
     */
    public static List<String> candidates(String url) {
        ArrayList<String> list = new ArrayList<>();
        String base = baseUrl;
        if (enabled && base.length() > 0 && isGithubUrl(url)) {
            String proxied = base + url;
            boolean directFirst = Boolean.TRUE.equals(results.get(url)) && !Boolean.TRUE.equals(results.get(proxied));
            list.add(directFirst ? url : proxied);
            list.add(directFirst ? proxied : url);
        } else {
            list.add(url);
        }
        // Addresses that failed within the last ten minutes are tried last, in the same order.
        long now = System.currentTimeMillis();
        ArrayList<String> failed = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Object result = results.get(list.get(i));
            if (result instanceof Long && now - (Long) result < FAILURE_MS) failed.add(0, list.remove(i));
        }
        list.addAll(failed);
        return list;
    }

    public static void markSuccess(String source) {
        results.put(source, Boolean.TRUE);
    }

    public static void markFailure(String source) {
        results.put(source, System.currentTimeMillis());
    }
}
