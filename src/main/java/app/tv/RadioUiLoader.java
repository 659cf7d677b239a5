/*
 * Installs, checks and activates radio UI plugins packaged as jars and stored under files/radio-ui
 * by their SHA-256. switchUi runs off the main thread and can refresh the catalog first; under
 * switchLock it calls selectStyle. selectStyle finds a PluginEntry in saved preferences or the
 * catalog, loads its jar, and downloads and installs the jar if it is absent. loadUiFile checks
 * size, hash, zip layout and radio-ui.json before opening classes.dex with DexClassLoader. applyUi
 * initialises the style on the main thread, saves the choice and sets currentUi; buildStateJson
 * reports choices and the running host.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xiao.bu.tv.radio.RadioUi;

public abstract class RadioUiLoader {
    public static final ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList choiceList = new ArrayList();
    public static final HashMap uiCache = new HashMap(); // 最多 6 个已加载界面，按 SHA-256 索引
    /**
     * Held by switchUi around selectStyle, so two switches never install or apply at the same
     * time.
     */
    public static final Object switchLock = new Object();
    /**
     * Written by applyUi and read by buildStateJson, which may run on different threads, hence
     * volatile.
     */
    public static volatile RadioHost currentUi;
    public static volatile long lastSwitchTime;
    public static volatile String lastError = "";
    public static boolean uiReady;

    /**
     * Searches the catalog first. If the id is absent but equals the saved selection (key
     * "selected", else "style", else "classic"), the saved entry is used, so the active UI can
     * still be found when the catalog drops it.
     */
    public static PluginEntry findChoice(Context c, String id) throws IOException {
        PluginEntry result = null;
        for (Object item : RadioCatalog.loadCatalog(c)) { PluginEntry choice = (PluginEntry) item; if (choice.id.equals(id)) { result = choice; break; } }
        if (result == null && id.equals(getPrefs(c).getString("selected", getPrefs(c).getString("style", "classic")))) result = loadSelectedEntry(c);
        if (result == null) throw new IOException("此界面不在可选列表中，请刷新列表");
        return result;
    }

    /**
     * Returns the host cached for this hash, or loads the jar from disk; null means the jar is
     * missing or was corrupt and got deleted, telling selectStyle to download it.
     */
    public static RadioHost loadUi(Context c, PluginEntry choice) throws IOException {
        RadioHost host = (RadioHost) uiCache.get(choice.sha256);
        if (host != null) return host;
        File f = new File(new File(c.getFilesDir(), "radio-ui"), choice.sha256 + ".jar");
        if (!f.isFile()) return null;
        try {
            host = loadUiFile(c, f, choice.sha256);
            // Reaching six entries clears the whole cache rather than evicting one, which keeps it
            // at six hosts or fewer.
            if (uiCache.size() >= 6) uiCache.clear();
            uiCache.put(choice.sha256, host);
            return host;
        } catch (Exception e) {
            // Deleting the broken jar makes the next attempt download a fresh copy; if deletion
            // fails, the error surfaces instead of a null.
            if (!f.delete()) throw new IOException("无法修复损坏的界面缓存", e);
            return null;
        }
    }

    public static RadioHost loadUiFile(Context c, File f, String sha) throws IOException, ClassNotFoundException,
            NoSuchMethodException, NoSuchAlgorithmException, JSONException {
        // 2097152 bytes is 2 MiB, the same cap used when hashing here and when downloading in
        // selectStyle.
        if (f.length() == 0 || f.length() > 2097152L) throw new IOException("界面文件大小无效");
        InputStream in = new FileInputStream(f);
        // The hash covers the whole file and must equal the hash the file is named and cached by.
        try { if (!sha.equals(sha256Hex(RadioCatalog.readLimited(in, 2097152)))) throw new IOException("界面缓存已损坏"); } finally { in.close(); }
        ZipFile zip = new ZipFile(f);
        JSONObject meta;
        try {
            long total = 0; HashSet names = new HashSet();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement(); total += entry.getSize();
                // Rejects duplicate entry names, entries of unknown (negative) size, any entry
                // over 4 MiB, or declared sizes totalling over 8 MiB.
                if (!names.add(entry.getName()) || entry.getSize() < 0 || entry.getSize() > 4194304L || total > 8388608L) throw new IOException("界面文件内容超限");
            }
            ZipEntry dexEntry = zip.getEntry("classes.dex"), metaEntry = zip.getEntry("radio-ui.json");
            // A package needs a non-empty classes.dex and a radio-ui.json.
            if (dexEntry == null || dexEntry.getSize() == 0 || metaEntry == null) throw new IOException("不是有效的电台界面");
            InputStream inputStream = zip.getInputStream(metaEntry);
            // Only the first 4096 bytes of the metadata are read before JSON parsing.
            try { meta = new JSONObject(new String(RadioCatalog.readLimited(inputStream, 4096), "UTF-8")); } finally { inputStream.close(); }
        } finally { zip.close(); }
        String entryClassName = meta.getString("entry");
        // Requires api 1, version 1 or more, a minSdk from 14 up to the running SDK, and an entry
        // class whose name starts with xiao.bu.radio.
        if (meta.getInt("api") != 1 || meta.getInt("version") < 1 || meta.getInt("minSdk") < 14 || meta.getInt("minSdk") > Build.VERSION.SDK_INT || !entryClassName.startsWith("xiao.bu.radio.")) throw new IOException("电台界面版本不兼容");
        // Make the verified file read-only before DexClassLoader loads it.
        if (!f.setReadOnly()) throw new IOException("界面文件必须只读");
        // Separate directory passed to DexClassLoader for its optimised output.
        File dexDir = new File(new File(c.getFilesDir(), "radio-ui"), "dex"); if (!dexDir.isDirectory() && !dexDir.mkdirs()) throw new IOException("无法创建界面缓存");
        try {
            // The parent loader is the one that loaded RadioUi, so the plugin resolves the same
            // RadioUi type and the isAssignableFrom check below compares like with like.
            DexClassLoader loader = new DexClassLoader(f.getAbsolutePath(), dexDir.getAbsolutePath(), null, RadioUi.class.getClassLoader());
            Class<?> cls = loader.loadClass(entryClassName);
            if (!RadioUi.class.isAssignableFrom(cls)) throw new IOException("电台界面接口不兼容");
            HashSet styles = new HashSet(); JSONArray styleArray = meta.optJSONArray("styles");
            // A package without a styles array supports only "classic".
            if (styleArray == null) styles.add("classic"); else for (int i = 0; i < styleArray.length(); i++) styles.add(styleArray.getString(i));
            // The entry class must have a (Context, ClassLoader) constructor; otherwise
            // getConstructor throws NoSuchMethodException.
            return new RadioHost(loader, cls.getConstructor(Context.class, ClassLoader.class), sha, meta.getInt("version"), styles);
        } catch (LinkageError e) { throw new IOException("电台界面无法加载", e); }
    }
    public static SharedPreferences getPrefs(Context c) { return c.getSharedPreferences("radio_ui", Context.MODE_PRIVATE); }
    /**
     * Returns the saved selected_entry only if its id matches the current selection; any failure
     * to read or parse it yields null.
     */
    public static PluginEntry loadSelectedEntry(Context c) { try { PluginEntry e = new PluginEntry(new JSONObject(getPrefs(c).getString("selected_entry", ""))); return getPrefs(c).getString("selected", getPrefs(c).getString("style", "classic")).equals(e.id) ? e : null; } catch (Exception e) { return null; } }
    public static String switchUi(final Context c, JSONObject payload) throws IOException, ClassNotFoundException,
            InterruptedException, NoSuchMethodException, NoSuchAlgorithmException, JSONException {
        // applyUi posts work to the main thread and blocks for it, so running this on the main
        // thread could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("请在后台切换电台界面");
        // Only ids from the offered choices are accepted; payloads carrying a URL are refused.
        if (payload.has("url") || payload.has("download")) throw new IOException("请直接选择电台界面，无需填写地址");
        if (payload.optBoolean("refresh", false)) RadioCatalog.refreshCatalog(c, true);
        // "id" wins over "style". On failure lastError keeps the message, or a default when it is
        // null, and the exception is rethrown.
        if (payload.has("id") || payload.has("style")) synchronized (switchLock) { try { selectStyle(c, payload.optString("id", payload.optString("style"))); } catch (Exception e) { lastError = e.getMessage() == null ? "电台界面切换失败" : e.getMessage(); throw e; } }
        // A payload with neither key simply returns the current state.
        return buildStateJson(c);
    }
    public static void selectStyle(Context c, String id) throws IOException, ClassNotFoundException, InterruptedException,
            NoSuchMethodException, NoSuchAlgorithmException, JSONException {
        // First candidate is the per-id entry that applyUi saved under "cached_entry.", used only
        // if its id matches.
        PluginEntry choice = null; try { PluginEntry cached = new PluginEntry(new JSONObject(getPrefs(c).getString("cached_entry." + id, ""))); if (id.equals(cached.id)) choice = cached; } catch (Exception ignored) {}
        if (choice == null) { PluginEntry selected = loadSelectedEntry(c); if (selected != null && id.equals(selected.id)) choice = selected; }
        RadioHost host = choice == null ? null : loadUi(c, choice);
        // If no saved entry gives a loadable host, the catalog entry is used; findChoice throws
        // when the id is unknown.
        if (host == null) { choice = findChoice(c, id); host = loadUi(c, choice); }
        if (host == null) {
            File dir = new File(c.getFilesDir(), "radio-ui");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建界面目录");
            // Download is capped at 2 MiB, matching loadUiFile's size limit.
            File cache = new File(dir, choice.sha256 + ".jar"); byte[] bytes = RadioCatalog.fetchBytes(choice.url, 2097152, 25000);
            // The hash is checked before anything is written, so a bad download leaves the
            // installed files as they were.
            if (!choice.sha256.equals(sha256Hex(bytes))) throw new IOException("界面文件校验失败，已保留原界面");
            // Writing to a temp file, syncing, making it read-only and renaming means a jar under
            // its hash name is only ever complete; the finally removes the temp file if the rename
            // did not happen.
            File tmp = File.createTempFile("install-", ".tmp", dir); try { FileOutputStream out = new FileOutputStream(tmp); try { out.write(bytes); out.getFD().sync(); } finally { out.close(); } if (!tmp.setReadOnly() || !tmp.renameTo(cache)) throw new IOException("无法保存电台界面"); } finally { tmp.delete(); }
            // A fresh jar that fails to load is deleted and the error propagates.
            try { host = loadUiFile(c, cache, choice.sha256); } catch (Exception e) { cache.delete(); throw e; } if (uiCache.size() >= 6) uiCache.clear(); uiCache.put(choice.sha256, host);
        }
        applyUi(c, choice, host);
    }

    /**
     * Each style is initialised at most once per host, with preferences scoped to that style
     * through PrefsProxyHandler.
     */
    public static void applyUi(final Context c, PluginEntry choice, final RadioHost host) throws IOException, InterruptedException, JSONException {
        // The chosen style must be listed in the package metadata, or "classic" when it lists
        // none.
        if (!host.supportedStyles.contains(choice.style)) throw new IOException("插件不支持所选电台样式");
        if (!host.loadedStyles.contains(choice.style)) {
            final String id = choice.style;
            SharedPreferences prefs = getPrefs(c);
            RadioConfig config = new RadioConfig(c, (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(), new Class<?>[]{SharedPreferences.class}, new PrefsProxyHandler(id, prefs)));
            // The latch and one-slot array carry completion and any thrown error back from the
            // main-thread task.
            final CountDownLatch ready = new CountDownLatch(1); final Throwable[] failure = {null};
            // Initialise the UI on the main thread and wait for it here.
            mainHandler.post(new BackgroundTask(host, config, failure, ready, 4));
            // After 10 seconds the switch fails, and the style is not marked loaded, so a later
            // attempt initialises it again.
            if (!ready.await(10L, TimeUnit.SECONDS)) throw new IOException("电台界面初始化超时");
            if (failure[0] != null) throw new IOException("电台界面初始化失败", failure[0]);
            host.loadedStyles.add(choice.style);
        }
        // commit writes synchronously; if it reports failure, the exception is thrown before
        // currentUi changes. The "cached_entry." key written here is what selectStyle reads first.
        if (!getPrefs(c).edit().putString("selected", choice.id).putString("selected_entry", choice.toJson().toString()).putString("cached_entry." + choice.id, choice.toJson().toString()).putString("style", choice.style).putString("active", host.sha256).commit()) throw new IOException("无法保存电台界面");
        // Clears lastError and lastSwitchTime, then posts a DelayedRestart for the new host to the
        // main thread.
        currentUi = host; lastError = ""; lastSwitchTime = 0; mainHandler.post(new DelayedRestart(host, 6));
    }

    /**
     * Each digest byte becomes two lowercase hex digits, 64 characters in all; the & 255 stops
     * sign extension, so byte -1 gives "ff".
     */
    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.US, "%02x", b & 255)); return out.toString(); }

    public static String buildStateJson(Context c) throws IOException, JSONException {
        RadioCatalog.refreshCatalog(c, false); JSONArray choices = new JSONArray(); JSONArray styles = new JSONArray(); String selected = getPrefs(c).getString("selected", getPrefs(c).getString("style", "classic")); boolean activePresent = false;
        for (Object item : RadioCatalog.loadCatalog(c)) { PluginEntry choice = (PluginEntry) item; choices.put(new JSONObject().put("id", choice.id).put("name", choice.name)); styles.put(choice.id); if (choice.id.equals(selected)) activePresent = true; }
        // If the selection is missing from the catalog, findChoice may still supply it from
        // preferences; any failure is ignored so the state is still returned.
        if (!activePresent) { try { PluginEntry active = findChoice(c, selected); choices.put(new JSONObject().put("id", active.id).put("name", active.name)); styles.put(active.id); } catch (Exception ignored) {} }
        RadioHost running = currentUi;
        // loaded, version and sha256 describe currentUi, with false, 0 and "" when none is
        // running.
        return new JSONObject().put("ok", true).put("selected", selected).put("style", getPrefs(c).getString("style", "classic")).put("choices", choices).put("styles", styles).put("loaded", running != null).put("version", running == null ? 0 : running.version).put("sha256", running == null ? "" : running.sha256).put("error", lastError).put("catalogRefreshing", RadioCatalog.refreshing).put("catalogError", RadioCatalog.statusText).toString();
    }
}
