/*
 * Holds the result of a web cache clean and turns it into a Chinese status message. describeStatus
 * checks, in order, whether cleaning is running, an error message, whether there was nothing to
 * clean, and how many bytes were freed.
 */
package app.tv;

public final class CacheCleanStatus {
    public long sizeBytes, cacheBytes, freedBytes; public boolean cleaning; public String errorMessage;
    public final String describeStatus() {
        if (cleaning) return "正在清理缓存，请稍候…";
        if (errorMessage != null) return "缓存清理失败：" + errorMessage;
        // cacheBytes is not consulted here; only sizeBytes and freedBytes both being zero selects
        // the nothing-to-clean message.
        if (sizeBytes == 0 && freedBytes == 0) return "暂无可清理的网页缓存（0 B）";
        if (freedBytes > 0) return "已清理 " + formatBytes(freedBytes) + " 网页缓存";
        return "清理完成，未释放额外空间（0 B）";
    }
    private static String formatBytes(long value) {
        // Units step by 1024: 1536 gives "1.5 KB" and 3145728 gives "3.00 MB"; Locale.US keeps the
        // decimal separator a dot.
        if (value < 1024) return value + " B";
        if (value < 1024 * 1024) return String.format(java.util.Locale.US, "%.1f KB", value / 1024.0);
        if (value < 1024L * 1024L * 1024L) return String.format(java.util.Locale.US, "%.2f MB", value / (1024.0 * 1024.0));
        return String.format(java.util.Locale.US, "%.2f GB", value / (1024.0 * 1024.0 * 1024.0));
    }
}
