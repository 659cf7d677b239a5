package app.tv;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the player pages: attaching a web view client, installing a crash handler
 * once, checking HLS playlist text before playback, reading a stream into memory under a byte cap,
 * deriving a UI scale and formatting durations. The methods are independent; the only shared state
 * is the installed flag, which is guarded by the class lock.
 */
public abstract class MediaUtils {
    public static boolean installed;
    public static long lastCheckTime;

    public static void setClientCompat(WebView webView, WebViewClient client, RenderProcessGoneListener listener) {
        // On API 26 and later the client is wrapped so the render-process listener is attached; on
        // older versions the listener is not used.
        if (Build.VERSION.SDK_INT >= 26) {
            client = new WrappedWebViewClient(client, listener);
        }
        webView.setWebViewClient(client);
    }

    public static synchronized void installCrashHandler(MainActivity activity) {
        // Together with synchronized, the flag makes later calls no-ops, so the handler is
        // installed once per process; the previous default handler is passed to CrashHandler.
        if (installed) {
            return;
        }
        installed = true;
        Context appContext = activity.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext, previous));
    }

    /**
     * Returns "" when the playlist looks playable, otherwise a user-facing reason. A byte order
     * mark is stripped before the #EXTM3U check, and an HTML body gets its own message.
     */
    public static String validateHlsPlaylist(String body) {
        String text = body == null ? "" : body.replace("\uFEFF", "").trim();
        if (text.length() == 0) {
            return "清单请求返回空内容（HTTP 200）";
        }
        String lower = text.toLowerCase(Locale.US);
        if (!text.startsWith("#EXTM3U")) {
            if (lower.startsWith("<!doctype html") || lower.startsWith("<html")) {
                return "资源返回网页而非 HLS 清单，可能需要登录或验证";
            }
            return "HLS 清单格式错误：缺少 #EXTM3U 标记";
        }
        boolean master = false;
        int variants = 0;
        int segments = 0;
        boolean pendingVariant = false;
        boolean pendingSegment = false;
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            String lowerLine = line.toLowerCase(Locale.US);
            // Key lines are checked in order: named DRM systems, any KEYFORMAT other than
            // identity, a METHOD other than NONE or AES-128, then AES-128 without a URI. The first
            // match returns.
            if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                if (lowerLine.contains("edef8ba9") || lowerLine.contains("widevine")) {
                    return "Widevine DRM 加密资源，需要授权播放器";
                }
                if (lowerLine.contains("9a04f079") || lowerLine.contains("playready")) {
                    return "PlayReady DRM 加密资源，需要授权播放器";
                }
                if (lowerLine.contains("com.apple.streamingkeydelivery") || lowerLine.contains("skd://")) {
                    return "FairPlay DRM 加密资源，当前播放器不支持";
                }
                Matcher keyFormat = Pattern.compile("KEYFORMAT=\"([^\"]+)\"").matcher(line);
                if (keyFormat.find() && !"identity".equalsIgnoreCase(keyFormat.group(1))) {
                    return "不支持的 DRM 密钥格式：" + keyFormat.group(1);
                }
                Matcher method = Pattern.compile("METHOD=([^,]+)").matcher(line);
                if (method.find()) {
                    String encryption = method.group(1).trim();
                    if (!"NONE".equalsIgnoreCase(encryption) && !"AES-128".equalsIgnoreCase(encryption)) {
                        return "不支持的加密方式：" + encryption;
                    }
                    if ("AES-128".equalsIgnoreCase(encryption) && !lowerLine.contains("uri=")) {
                        return "AES-128 加密清单缺少密钥地址";
                    }
                }
            }
            // A variant or segment counts only when a non-comment line follows its tag. For
            // example, "#EXTM3U" followed only by "#EXT-X-STREAM-INF:BANDWIDTH=1" sets master with
            // zero variants and fails.
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                master = true;
                pendingVariant = true;
            } else if (line.startsWith("#EXTINF:")) {
                pendingSegment = true;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (pendingVariant) {
                    variants++;
                    pendingVariant = false;
                }
                if (pendingSegment) {
                    segments++;
                    pendingSegment = false;
                }
            }
        }
        if (master && variants == 0) {
            return "HLS 主清单为空：没有可用的画质地址";
        }
        if (!master && segments == 0) {
            return "HLS 媒体清单为空：没有可播放的视频或音频分片";
        }
        return "";
    }

    /**
     * Reads the whole stream and closes it in every case, failing when the declared length or the
     * bytes actually read exceed limit. A positive declared length sizes the buffer exactly;
     * otherwise it starts at min(65536, limit).
     */
    public static byte[] readLimited(InputStream input, long declaredLength, int limit) throws IOException {
        try {
            if (limit <= 0) {
                throw new IllegalArgumentException("limit must be positive");
            }
            if (declaredLength > limit) {
                throw new IOException("上游响应超过整包读取上限（" + (limit / 1024) + " KB），已停止读取，避免内存溢出");
            }
            byte[] buffer = new byte[declaredLength > 0 ? (int) declaredLength : Math.min(65536, limit)];
            int length = 0;
            while (true) {
                // When the buffer is full, one extra byte is read to tell end of stream from more
                // data, and only then is the limit checked.
                if (length == buffer.length) {
                    int next = input.read();
                    if (next == -1) {
                        return buffer;
                    }
                    if (length == limit) {
                        throw new IOException("上游响应超过整包读取上限（" + (limit / 1024) + " KB），已停止读取，避免内存溢出");
                    }
                    // Growth doubles but stops at limit: a full 65536 buffer with limit 100000
                    // grows to 100000, not 131072.
                    buffer = Arrays.copyOf(buffer, (int) Math.min((long) limit, Math.max(length + 1L, length * 2L)));
                    int index = length;
                    length++;
                    buffer[index] = (byte) next;
                    continue;
                }
                int read = input.read(buffer, length, buffer.length - length);
                if (read == -1) {
                    return length == buffer.length ? buffer : Arrays.copyOf(buffer, length);
                }
                // A zero-length read falls back to a single-byte read, so the loop still makes
                // progress.
                if (read == 0) {
                    int next = input.read();
                    if (next == -1) {
                        return Arrays.copyOf(buffer, length);
                    }
                    int index = length;
                    length = index + 1;
                    buffer[index] = (byte) next;
                    continue;
                }
                length += read;
            }
        } finally {
            input.close();
        }
    }

    public static float computeScale(int widthPx, int heightPx, String userScale, float density) {
        float multiplier;
        if ("small".equals(userScale)) {
            multiplier = 0.8f;
        } else if ("slightly_small".equals(userScale)) {
            multiplier = 0.9f;
        } else if ("large".equals(userScale)) {
            multiplier = 1.25f;
        } else if ("extra_large".equals(userScale)) {
            multiplier = 1.5f;
        } else if ("extra_extra_large".equals(userScale)) {
            multiplier = 2.0f;
        } else if (userScale != null && userScale.matches("[1-9][0-9]{1,2}")) {
            int percent = Integer.parseInt(userScale);
            multiplier = percent >= 10 && percent <= 300 ? Integer.parseInt(userScale) / 100f : 1.0f;
        } else {
            multiplier = 1.0f;
        }
        float resolutionScale = 0.95652175f;
        if (widthPx > 0 && heightPx > 0) {
            float logicalDp = Math.max(0.1f, density);
            float shortEdge = Math.min(widthPx, heightPx);
            // For 1920x1080 at density 2 with no setting: max(88, max(60, 120)) = 120, min(120,
            // 180) = 120, and 120 / 92 ≈ 1.304. The later cap of 1080 / 276 ≈ 3.91 does not apply,
            // so the result rounds to 1.30.
            resolutionScale = Math.min(Math.max(44.0f * logicalDp, Math.max(60.0f, shortEdge / 9.0f)), shortEdge / 6.0f) / (logicalDp * 46.0f);
        }
        // With an unknown size the default is returned without the cap or rounding.
        if (widthPx <= 0 || heightPx <= 0) {
            return resolutionScale * multiplier;
        }
        // 结果四舍五入保留两位小数
        return Math.round(Math.min(resolutionScale * multiplier, Math.min(widthPx, heightPx)
                / (Math.max(0.1f, density) * 138.0f)) * 100f) / 100f;
    }

    /**
     * Hours appear only from 60 minutes on and are not padded: 3725000 gives "1:02:05", and 65000
     * gives "01:05".
     */
    public static String formatDuration(long millis) {
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        String m = minutes >= 60 ? minutes / 60 + ":" + pad2(minutes % 60) : pad2(minutes);
        return m + ":" + pad2(totalSeconds % 60);
    }

    public static String pad2(long value) {
        return value < 10 ? "0" + value : Long.toString(value);
    }
}
