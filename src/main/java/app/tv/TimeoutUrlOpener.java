/*
 * Opens an HttpURLConnection through OkHttp, limiting each call to the time left before a shared
 * System.nanoTime deadline.
 */
package app.tv;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public final class TimeoutUrlOpener implements ConnectionOpener {
    public final long deadlineNanos;
    public final Cloneable client;
    public final int mode; // 0 = HTTP request, otherwise plugin download

    public TimeoutUrlOpener(long deadlineNanos, Cloneable client, int mode) {
        this.deadlineNanos = deadlineNanos;
        this.client = client;
        this.mode = mode;
    }

    @Override
    public HttpURLConnection open(URL url) throws SocketTimeoutException {
        if (mode == 0) {
            OkUrlFactory okClient = (OkUrlFactory) client;
            // Only mode 0 treats a zero deadline as no limit; in that case the given factory is
            // reused unchanged.
            if (deadlineNanos == 0L) return okClient.open(url);
            long remainingNs = deadlineNanos - System.nanoTime();
            if (remainingNs <= 0) throw new SocketTimeoutException("HTTP request timeout");
            // A new client gets a callTimeout equal to exactly the remaining time. For example, a
            // deadline 1.5 s away gives 1,500,000,000 ns, so repeated opens share one overall
            // budget.
            return new OkUrlFactory(okClient.client().newBuilder().callTimeout(remainingNs, TimeUnit.NANOSECONDS).build()).open(url);
        } else {
            OkHttpClient okClient = (OkHttpClient) client;
            long nowNs = System.nanoTime();
            long remainingNs = deadlineNanos - nowNs;
            // Plugin downloads have no zero-deadline exemption, and a passed deadline throws
            // before any connection is made.
            if (remainingNs <= 0) throw new SocketTimeoutException("Plugin download timeout");
            return new OkUrlFactory(okClient.newBuilder().callTimeout(remainingNs, TimeUnit.NANOSECONDS).build()).open(url);
        }
    }
}
