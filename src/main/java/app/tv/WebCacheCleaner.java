package app.tv;

import android.webkit.WebView;

import java.io.File;

/**
 * Clears the web pages' HTTP cache (the settings' "clearWebCache"). With a page open the cache is
 * cleared through its WebView on the UI thread: the status comes back still cleaning and the
 * listener hears the outcome. Otherwise the WebView cache directories are emptied at once.
 */
public final class WebCacheCleaner {
    private WebCacheCleaner() {
    }

    /** The WebView's disk cache under the app's cache directory (Chromium, and the older name). */
    static File[] cacheDirs(MainActivity activity) {
        File cache = activity.getCacheDir();
        return new File[]{new File(cache, "WebView"), new File(cache, "org.chromium.android_webview")};
    }

    public static CacheCleanStatus clear(MainActivity activity, ResultCallback2 listener) {
        CacheCleanStatus status = new CacheCleanStatus();
        File[] dirs = cacheDirs(activity);
        for (File dir : dirs) {
            status.sizeBytes += sizeOf(dir);
        }
        WebSourceView view = activity.webSourceView;
        WebView webView = view != null ? view.webView : null;
        if (webView != null) {
            status.cleaning = true;
            activity.runOnUiThread(() -> {
                String error = null;
                try {
                    webView.clearCache(true);
                } catch (RuntimeException e) {
                    error = String.valueOf(e.getMessage());
                }
                listener.onResult(error);
            });
            return status;
        }
        try {
            for (File dir : dirs) {
                deleteContents(dir);
            }
        } catch (SecurityException e) {
            status.errorMessage = String.valueOf(e.getMessage());
        }
        for (File dir : dirs) {
            status.cacheBytes += sizeOf(dir);
        }
        status.freedBytes = Math.max(0L, status.sizeBytes - status.cacheBytes);
        return status;
    }

    static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
