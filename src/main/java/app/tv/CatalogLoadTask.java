/*
 * Runs one of two background jobs, chosen by mode: mode 0 refreshes the radio-UI style catalog,
 * and any other mode makes sure a radio UI style is selected. The refresh downloads the remote
 * list and parses it along with the bundled asset copy. It then saves the raw remote JSON to
 * preferences and publishes the merged list in RadioCatalog under the class lock. Each job resets
 * a shared flag when it ends: refreshing for the catalog job and uiReady for the loader job.
 */
package app.tv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public final class CatalogLoadTask implements Runnable {
    public final int mode;
    public final Context context;

    public CatalogLoadTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    private final void refreshCatalog() {
        Context context = this.context;
        try {
            // The arguments 65536 and 8000 go to fetchBytes, and the bundled asset is read with
            // the same 65536 cap. If the download or a parse throws, nothing is saved,
            // RadioCatalog.catalog keeps its old value, and the catch below only sets the status
            // text.
            String remoteJson = new String(RadioCatalog.fetchBytes("https://plugins.example/radio-ui/catalog.json", 65536, 8000), "UTF-8");
            ArrayList remote = RadioCatalog.parseStyles(remoteJson);
            InputStream open = context.getAssets().open("radio-ui/catalog.json");
            ArrayList bundled;
            try {
                bundled = RadioCatalog.parseStyles(new String(RadioCatalog.readLimited(open, 65536), "UTF-8"));
            } catch (Throwable th) {
                if (open != null) {
                    try {
                        open.close();
                    } catch (Throwable th2) {
                        try {
                            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(th, th2);
                        } catch (Exception e) {
                        }
                    }
                }
                throw th;
            }
            open.close();
            // commit writes synchronously, and a false result becomes an IOException, so a failed
            // save also leaves the published catalog unchanged.
            if (!context.getSharedPreferences("radio_ui", Context.MODE_PRIVATE).edit().putString("catalog", remoteJson).commit()) {
                throw new IOException("无法保存界面列表");
            }
            synchronized (RadioCatalog.class) {
                // The merged list is read-only and is swapped in as a single reference while the
                // RadioCatalog class lock is held.
                RadioCatalog.catalog = Collections.unmodifiableList(RadioCatalog.mergeStyles(bundled, remote));
            }
            // An empty status marks a successful refresh.
            RadioCatalog.statusText = "";
        } catch (Exception error) {
            Log.w("RadioUi", "Catalog refresh failed", error);
            RadioCatalog.statusText = "在线列表暂不可用，继续使用本地选项";
        } finally {
            // This runs on success and on failure alike, so the check time is recorded and
            // refreshing is cleared even when the refresh failed.
            context.getSharedPreferences("radio_ui", Context.MODE_PRIVATE).edit().putLong("catalog_checked_at", System.currentTimeMillis()).apply();
            RadioCatalog.refreshing = false;
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                refreshCatalog();
                return;
            default:
                Context applicationContext = this.context;
                try {
                    try {
                        synchronized (RadioUiLoader.switchLock) {
                            if (RadioUiLoader.currentUi == null) {
                                // A style is chosen only when no UI is loaded. The saved selected
                                // key is used first, then the style key, then classic, all under
                                // switchLock.
                                RadioUiLoader.selectStyle(applicationContext, RadioUiLoader.getPrefs(applicationContext).getString("selected", RadioUiLoader.getPrefs(applicationContext).getString("style", "classic")));
                            }
                        }
                        // uiReady is reset on every exit path, including the error path and any
                        // Throwable rethrown below.
                        synchronized (RadioUiLoader.class) {
                            RadioUiLoader.uiReady = false;
                            return;
                        }
                    } catch (Exception error) {
                        RadioUiLoader.lastError = error.getMessage() == null ? "电台界面切换失败" : error.getMessage();
                        // The stored time is 60 s ahead of now on the elapsedRealtime clock. A
                        // null message falls back to a generic switch-failure text.
                        RadioUiLoader.lastSwitchTime = SystemClock.elapsedRealtime() + 60000L;
                        synchronized (RadioUiLoader.class) {
                            RadioUiLoader.uiReady = false;
                            return;
                        }
                    }
                } catch (Throwable th) {
                    synchronized (RadioUiLoader.class) {
                        RadioUiLoader.uiReady = false;
                        throw th;
                    }
                }
        }
    }
}
