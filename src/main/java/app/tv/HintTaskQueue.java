package app.tv;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IjkMediaMeta;

/**
 * The queue of media probes (MediaProbeTask mode 1) with their shared helpers. One low-priority
 * worker runs the probes in order; bumping generation makes every queued and running probe stop.
 */
public final class HintTaskQueue {
    /** http(s) URLs whose path ends in .m3u8 or .m3u, before any query. */
    public static final Pattern urlPattern = Pattern.compile("(?i)^https?://[^?#]*\\.m3u8?(?:[?#].*)?$");
    public final AtomicInteger generation = new AtomicInteger();
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(1));

    public HintTaskQueue() {
        executor.allowCoreThreadTimeOut(true);
    }

    /** Stops the running probe at its next check and drops the queued ones. */
    public void clear() {
        generation.incrementAndGet();
        executor.getQueue().clear();
    }

    /**
     * GETs a playlist with the probe's headers. Connect and read timeouts never run past the
     * deadline; an HTTP error ends the whole probe with a ProbeException.
     */
    public String fetchManifest(String url, String cookie, String userAgent, String referer, int generation, long deadline) throws IOException {
        if (generation != this.generation.get()) throw new IOException("Probe cancelled");
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0) throw new SocketTimeoutException("Media probe deadline exceeded");
        HttpURLConnection connection = open(url, cookie, userAgent, referer, (int) Math.min(left, 5000L));
        try {
            int code = connection.getResponseCode();
            if (code >= 400) throw new ProbeException(httpErrorMessage(code));
            return new String(readLimited(connection.getInputStream(), 2097152), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads one playlist into the result. A master playlist leaves the URI of its first variant in
     * codecName (to be followed) with the variant's bandwidth and resolution; a media playlist
     * leaves its first segment in container and that segment's duration in seconds in ratio.
     */
    public static void parseManifest(String manifest, ProbeResult result) throws IOException {
        if (manifest == null || !manifest.trim().startsWith("#EXTM3U")) throw new ProbeException("\u4e0d\u662f\u6709\u6548\u7684 HLS \u64ad\u653e\u5217\u8868");
        result.type = "hls";
        String[] lines = manifest.split("\\r?\\n");
        boolean master = manifest.contains("#EXT-X-STREAM-INF");
        String pendingInfo = null;
        double pendingDuration = -1;
        double total = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingInfo = line;
            } else if (line.startsWith("#EXTINF:")) {
                try {
                    pendingDuration = Double.parseDouble(line.substring(8).split(",", 2)[0].trim());
                } catch (NumberFormatException e) {
                    pendingDuration = -1;
                }
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (master) {
                    if (result.codecName == null) {
                        result.codecName = line;
                        if (pendingInfo != null) applyVariant(pendingInfo, result);
                    }
                } else {
                    if (result.container == null && pendingDuration > 0) {
                        result.container = line;
                        result.ratio = pendingDuration;
                    }
                    if (pendingDuration > 0) total += pendingDuration;
                }
                pendingInfo = null;
                pendingDuration = -1;
            }
        }
        // Only a finished playlist has a duration; a live window has none.
        if (!master && manifest.contains("#EXT-X-ENDLIST")) result.durationMs = Math.round(total * 1000.0);
    }

    private static void applyVariant(String info, ProbeResult result) {
        java.util.regex.Matcher bandwidth = Pattern.compile("[:,]BANDWIDTH=(\\d+)").matcher(info);
        if (bandwidth.find()) {
            try {
                result.bitrate = Long.parseLong(bandwidth.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        java.util.regex.Matcher resolution = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(info);
        if (resolution.find()) {
            result.width = Integer.parseInt(resolution.group(1));
            result.height = Integer.parseInt(resolution.group(2));
        }
    }

    /**
     * Downloads one segment (at most 16 MiB) and gives its bitrate in bits per second from its
     * listed duration, or -1 when it cannot be read.
     */
    public static long probeDuration(String segmentUrl, String cookie, String userAgent, String referer, double seconds) {
        if (!(seconds > 0)) return -1L;
        HttpURLConnection connection = null;
        try {
            connection = open(segmentUrl, cookie, userAgent, referer, 3000);
            if (connection.getResponseCode() >= 400) return -1L;
            long bytes = readLimited(connection.getInputStream(), 16777216).length;
            return bytes > 0 ? Math.round(bytes * 8.0 / seconds) : -1L;
        } catch (IOException e) {
            return -1L;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A short label for a probe failure, shown to the user. */
    public static String errorLabel(Throwable error) {
        if (error instanceof ProbeException) return error.getMessage();
        if (error instanceof SocketTimeoutException) return "\u8d44\u6e90\u63a2\u6d4b\u8d85\u65f6";
        if (error instanceof UnknownHostException) return "\u57df\u540d\u89e3\u6790\u5931\u8d25";
        if (error instanceof LinkageError) return "\u64ad\u653e\u5668\u7ec4\u4ef6\u4e0d\u53ef\u7528";
        String message = error.getMessage();
        return message == null || message.length() == 0 ? error.getClass().getSimpleName() : message;
    }

    /** The player's "headers" option: one "Name: value\r\n" line per header given. */
    public static String buildHeaders(String cookie, String userAgent, String referer) {
        StringBuilder headers = new StringBuilder();
        if (userAgent != null && userAgent.length() > 0) headers.append("User-Agent: ").append(userAgent).append("\r\n");
        if (referer != null && referer.length() > 0) headers.append("Referer: ").append(referer).append("\r\n");
        if (cookie != null && cookie.length() > 0) headers.append("Cookie: ").append(cookie).append("\r\n");
        return headers.toString();
    }

    /**
     * Copies what the prepared player found into the result: container, duration, bitrate and
     * the first video and audio streams. A source with either stream is ready.
     */
    public static void applyMeta(ProbeResult result, IjkMediaMeta meta) {
        Bundle bundle = meta.mediaMeta;
        if (bundle == null) return;
        result.probed = true;
        String format = bundle.getString("format");
        if (format != null && format.length() > 0 && result.container == null) result.container = format;
        long durationUs = parseLong(bundle.getString("duration_us"));
        if (durationUs > 0) result.durationMs = durationUs / 1000L;
        long bitrate = parseLong(bundle.getString("bitrate"));
        if (bitrate > 0 && result.bitrate <= 0) result.bitrate = bitrate;
        ArrayList<Bundle> streams = bundle.getParcelableArrayList("streams");
        boolean video = false;
        if (streams != null) {
            for (Bundle stream : streams) {
                if (stream == null) continue;
                String type = stream.getString("type");
                if ("video".equals(type) && !video) {
                    video = true;
                    result.width = (int) parseLong(stream.getString("width"));
                    result.height = (int) parseLong(stream.getString("height"));
                    result.codecName = stream.getString("codec_name");
                    long num = parseLong(stream.getString("fps_num"));
                    long den = parseLong(stream.getString("fps_den"));
                    if (num > 0 && den > 0) result.frameRate = (float) num / den;
                } else if ("audio".equals(type)) {
                    result.hasAudio = true;
                }
            }
        }
        if (video || result.hasAudio) {
            result.type = video ? "video" : "audio";
            result.probeStatus = "ready";
            if (video && result.width > 0 && result.height > 0) result.resolutionLabel = result.width + "x" + result.height;
        }
    }

    /** The text shown for an HTTP error status; it always starts with "HTTP <code>". */
    public static String httpErrorMessage(int code) {
        switch (code) {
            case 401:
            case 403:
                return "HTTP " + code + " \u670d\u52a1\u5668\u62d2\u7edd\u8bbf\u95ee";
            case 404:
            case 410:
                return "HTTP " + code + " \u8d44\u6e90\u4e0d\u5b58\u5728";
            default:
                return "HTTP " + code + (code >= 500 ? " \u670d\u52a1\u5668\u9519\u8bef" : " \u8bf7\u6c42\u5931\u8d25");
        }
    }

    private static HttpURLConnection open(String url, String cookie, String userAgent, String referer, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (userAgent != null && userAgent.length() > 0) connection.setRequestProperty("User-Agent", userAgent);
        if (referer != null && referer.length() > 0) connection.setRequestProperty("Referer", referer);
        if (cookie != null && cookie.length() > 0) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static byte[] readLimited(InputStream in, int limit) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (out.size() + n > limit) throw new IOException("Response larger than " + limit + " bytes");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static long parseLong(String value) {
        if (value == null) return -1L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
