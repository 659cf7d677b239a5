/*
 * Keeps the radio UI style catalog: a bundled asset list merged with a cached copy from
 * preferences, built once and held in a static unmodifiable list. Styles are parsed from JSON with
 * schema, count and duplicate checks, and merged by id so later entries win. fetchBytes downloads
 * a size-limited payload by trying proxy candidates within one overall deadline. refreshCatalog
 * throttles background refreshes, setting a refreshing flag under the class lock and queuing a
 * load task on a single-thread executor.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RadioCatalog {
    public static volatile List catalog;
    public static volatile boolean refreshing;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile String statusText = "";

    /**
     * Tries each candidate URL from GithubProxy in turn until one succeeds or the deadline passes,
     * capping each attempt's timeouts by the time left; with timeoutMs 10000 and 3000 ms left,
     * connect and read both get 3000. A non-2xx status, an oversized declared length or a read
     * error marks that source failed and moves on; the last error, or a timeout error if nothing
     * was tried, is rethrown unchecked.
     */
    public static byte[] fetchBytes(String url, int maxBytes, int timeoutMs) { try { long deadline = SystemClock.elapsedRealtime() + timeoutMs; IOException last = null; for (String source : GithubProxy.candidates(url)) { int remaining = (int)(deadline - SystemClock.elapsedRealtime()); if (remaining <= 0) break; HttpURLConnection connection = HttpClientHolder.openConnection(new URL(source), Math.min(remaining, timeoutMs > 8000 ? 15000 : 4000)); try { connection.setConnectTimeout(Math.min(4000, remaining)); connection.setReadTimeout(Math.min(8000, remaining)); int code = connection.getResponseCode(); if (code < 200 || code >= 300) throw new IOException("下载 HTTP " + code); if (connection.getContentLength() > maxBytes) throw new IOException("界面文件过大"); try (InputStream input = connection.getInputStream()) { byte[] data = readLimited(input, maxBytes); GithubProxy.markSuccess(source); return data; } } catch (IOException error) { GithubProxy.markFailure(source); last = error; } finally { connection.disconnect(); } } throw last == null ? new IOException("界面下载超时") : last; } catch (Throwable error) { throw sneakyThrow(error); } }

    /**
     * Fills an id-keyed map with source then patch, so a patch entry replaces the same-id source
     * entry while keeping its position, and new patch ids are appended at the end.
     */
    public static ArrayList mergeStyles(ArrayList source, ArrayList patch) { LinkedHashMap map = new LinkedHashMap(); for (PluginEntry style : (ArrayList<PluginEntry>) source) map.put(style.id, style); for (PluginEntry style : (ArrayList<PluginEntry>) patch) map.put(style.id, style); return new ArrayList(map.values()); }

    /**
     * Accepts only schema 1 with 1 to 40 styles and unique ids; any violation or JSON error is
     * rethrown unchecked as the original exception.
     */
    public static ArrayList parseStyles(String text) { try { JSONObject root = new JSONObject(text); JSONArray array = root.getJSONArray("styles"); if (root.getInt("schema") != 1 || array.length() == 0 || array.length() > 40) throw new IOException("电台界面列表版本不支持"); ArrayList result = new ArrayList(); HashSet ids = new HashSet(); for (int i = 0; i < array.length(); i++) { PluginEntry style = new PluginEntry(array.getJSONObject(i)); if (!ids.add(style.id)) throw new IOException("电台界面编号重复"); result.add(style); } return result; } catch (Throwable error) { throw sneakyThrow(error); } }

    /**
     * Reads in 8 KB chunks and fails as soon as the total would pass maxBytes, so the limit holds
     * even when the declared length was absent or understated.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1;) { if (output.size() + read > maxBytes) throw new IOException("界面文件过大"); output.write(buffer, 0, read); } return output.toByteArray(); }

    public static synchronized List loadCatalog(Context context) throws IOException {
        // Synchronized and memoized: the first call builds the list, and later calls return the
        // same instance without touching assets or preferences.
        if (catalog != null) return catalog;
        ArrayList styles;
        try (InputStream input = context.getAssets().open("radio-ui/catalog.json")) { styles = parseStyles(new String(readLimited(input, 65536), "UTF-8")); }
        String cached = context.getSharedPreferences("radio_ui", Context.MODE_PRIVATE).getString("catalog", "");
        // A cached catalog that fails to parse is ignored and the bundled styles stand; otherwise
        // cached entries override bundled ones with the same id.
        try { if (!cached.isEmpty()) styles = mergeStyles(styles, parseStyles(cached)); } catch (Exception ignored) {}
        catalog = Collections.unmodifiableList(styles);
        return catalog;
    }

    /**
     * Loads the catalog first, then under the class lock skips if a refresh is already running or,
     * unless forced, if the last check was under six hours (21600000 ms) ago; a stored time in the
     * future does not block it. The flag is set before the task is queued, so concurrent callers
     * cannot queue a second one.
     */
    public static void refreshCatalog(Context context, boolean force) throws IOException { context = context.getApplicationContext(); loadCatalog(context); synchronized (RadioCatalog.class) { SharedPreferences preferences = context.getSharedPreferences("radio_ui", Context.MODE_PRIVATE); long checked = preferences.getLong("catalog_checked_at", 0L); long now = System.currentTimeMillis(); if (refreshing || (!force && checked <= now && now - checked < 21600000L)) return; refreshing = true; } executor.execute(new CatalogLoadTask(context, 0)); }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
