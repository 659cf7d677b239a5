package app.tv;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/** The app's shared OkHttp client behind HttpURLConnection, and per-host counters of multi-address DNS hits. */
public final class HttpClientHolder {
    public static volatile Context appContext;
    public static final ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger> hostCounters = new ConcurrentHashMap<>();
    private static OkUrlFactory factory;

    private HttpClientHolder() {
    }

    public static synchronized OkUrlFactory factory() {
        if (factory == null) {
            factory = new OkUrlFactory(new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build());
        }
        return factory;
    }

    public static HttpURLConnection open(URL url) {
        return factory().open(url);
    }

    /** The shared client itself (channel plug-ins get it through ChannelHost.httpClient). */
    public static OkHttpClient sharedClient() {
        return factory().client();
    }

    /**
     * A connection through the shared client (same pool and DNS) whose whole call, connect to last
     * byte, must end within timeoutMs.
     */
    public static HttpURLConnection openConnection(URL url, int timeoutMs) {
        return new OkUrlFactory(sharedClient().newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()).open(url);
    }

    /** The DNS mode in force (the one applySettings stored through DnsConfig). */
    public static String getDnsMode() {
        return DnsConfig.current();
    }
}
