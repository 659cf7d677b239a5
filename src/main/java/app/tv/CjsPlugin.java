package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The CJS site plug-ins: a catalog at the user's manifest address ("catalog_url", set from the
 * settings' cjsPluginManifestUrl) lists sites (SiteConfig); each site's script is downloaded on
 * install and run by SiteLoader for the pages of its hosts. Catalog and scripts are kept in the
 * preferences "cjs_plugin" (prefs()). The catalog is read as the app's one other plug-in catalog,
 * radio-ui/catalog.json, is laid out: {"schema": 1, "sites": [entry...]}, an entry giving id,
 * name, version, hosts, url (the script) and optionally sha256, json and legacy (SiteConfig).
 */
public final class CjsPlugin {
    public static volatile Context appContext;
    /** The app's ABI differs from the one stored at the last start (MainActivity.onCreate). */
    public static volatile boolean abiChanged;
    /** The context the plug-ins run with (the application's), once the catalog has been read. */
    public static volatile Context context;
    public static volatile String lastError = "";
    public static volatile boolean updating;
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    private CjsPlugin() {
    }

    public static SharedPreferences prefs() {
        return appContext.getSharedPreferences("cjs_plugin", Context.MODE_PRIVATE);
    }

    public static void setManifestUrl(String url) {
        prefs().edit().putString("catalog_url", url == null ? "" : url.trim()).apply();
    }

    /** The sites of the catalog last downloaded. */
    public static synchronized ArrayList<SiteConfig> sites() {
        ArrayList<SiteConfig> sites = new ArrayList<>();
        if (appContext == null) return sites;
        context = appContext;
        try {
            JSONArray list = new JSONArray(prefs().getString("sites", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && entry.optString("id", "").trim().length() > 0) sites.add(new SiteConfig(entry));
            }
        } catch (JSONException e) {
            lastError = "\u7ad9\u70b9\u63d2\u4ef6\u5217\u8868\u65e0\u6548";
        }
        return sites;
    }

    /** Plug-ins are usable: a catalog is installed for this ABI. */
    public static boolean isEnabled() {
        return appContext != null && !abiChanged && !sites().isEmpty();
    }

    public static String hostOf(String address) {
        if (address == null) return "";
        String text = address.trim();
        if (text.regionMatches(true, 0, SitePluginBridge.WEBVIEW_PREFIX, 0, SitePluginBridge.WEBVIEW_PREFIX.length())) {
            text = text.substring(SitePluginBridge.WEBVIEW_PREFIX.length());
        }
        if (!text.contains("://")) return text.toLowerCase(Locale.US);
        String host = Uri.parse(text).getHost();
        return host == null ? "" : host.toLowerCase(Locale.US);
    }

    /** The site with id key, else the site whose hosts cover key's host (a page address or a host). */
    public static SiteConfig findSite(String key) {
        if (key == null) return null;
        ArrayList<SiteConfig> sites = sites();
        for (SiteConfig site : sites) {
            if (site.id.equals(key.trim())) return site;
        }
        String host = hostOf(key);
        for (SiteConfig site : sites) {
            if (site.matchesHost(host)) return site;
        }
        return null;
    }

    /**
     * A channel's referer host has nothing left to install: no site of the catalog serves it (a
     * page such as a bookmark plays as it is), or the site serving it has its script.
     */
    public static boolean isAllowed(String host) {
        SiteConfig site = findSite(host);
        return site == null || hasScript(site);
    }

    /** The page of a web-page channel has nothing left to install (as isAllowed, for its page). */
    public static boolean isLoaded(SitePluginBridge plugin) {
        return plugin == null || isAllowed(plugin.script);
    }

    /** The page is one a loaded site resolves itself (no generic web-page playback). */
    public static boolean isDirectHost(String url) {
        SiteConfig site = findSite(url);
        return site != null && hasScript(site);
    }

    // The site's script has been downloaded.
    private static boolean hasScript(SiteConfig site) {
        return prefs().getString("script:" + site.id, "").length() > 0;
    }

    /**
     * The address a channel plays: trimmed; a "webview://" address must name an http(s) page
     * (IOException otherwise).
     */
    public static String rewriteUrl(String url) throws IOException {
        if (url == null) throw new IOException("\u7ad9\u70b9\u63d2\u4ef6\u5730\u5740\u4e3a\u7a7a");
        String trimmed = url.trim();
        if (trimmed.regionMatches(true, 0, SitePluginBridge.WEBVIEW_PREFIX, 0, SitePluginBridge.WEBVIEW_PREFIX.length())) {
            SitePluginBridge.load(trimmed);
        }
        return trimmed;
    }

    /** The site serving hub (a host or page address); IOException when none does. */
    public static SiteConfig loadSite(String hub) throws IOException {
        SiteConfig site = findSite(hub);
        if (site == null) throw new IOException("\u6ca1\u6709\u5339\u914d\u7684\u7ad9\u70b9\u63d2\u4ef6");
        return site;
    }

    /** The site serving hub has a configuration for JSON sources, which then applies. */
    public static boolean isJsonSource(String hub) {
        SiteConfig site = findSite(hub);
        return site != null && site.jsonConfig.length() > 0;
    }

    /** The script of site, downloaded on first use (off the UI thread). */
    public static String loadScript(SiteConfig site) throws IOException {
        String script = prefs().getString("script:" + site.id, "");
        if (script.length() > 0) return script;
        return download(site);
    }

    /** Downloads site's script, checks its sha256 when the catalog gives one, and keeps it. */
    public static String download(SiteConfig site) throws IOException {
        if (site.scriptUrl.length() == 0) throw new IOException(site.id + " \u6ca1\u6709\u811a\u672c\u5730\u5740");
        byte[] data = RadioCatalog.fetchBytes(site.scriptUrl, MAX_BYTES, 20000);
        String sha = site.entry.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (sha.length() > 0 && !sha.equals(sha256(data))) throw new IOException(site.id + " \u811a\u672c\u6821\u9a8c\u5931\u8d25");
        String script = new String(data, Charset.forName("UTF-8"));
        prefs().edit().putString("script:" + site.id, script).putString("version:" + site.id, site.version).apply();
        return script;
    }

    public static String sha256(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Downloads the catalog from the manifest address and keeps its sites. */
    public static ArrayList<SiteConfig> refreshCatalog() throws IOException {
        String url = prefs().getString("catalog_url", "").trim();
        if (url.length() == 0) throw new IOException("\u672a\u8bbe\u7f6e\u7ad9\u70b9\u63d2\u4ef6\u6e05\u5355\u5730\u5740");
        byte[] data = RadioCatalog.fetchBytes(url, MAX_BYTES, 20000);
        JSONArray list;
        try {
            JSONObject root = new JSONObject(new String(data, Charset.forName("UTF-8")));
            if (root.optInt("schema", 0) != 1) throw new IOException("\u7ad9\u70b9\u63d2\u4ef6\u6e05\u5355\u7248\u672c\u4e0d\u652f\u6301");
            list = root.getJSONArray("sites");
        } catch (JSONException e) {
            throw new IOException("\u7ad9\u70b9\u63d2\u4ef6\u6e05\u5355\u65e0\u6548", e);
        }
        prefs().edit().putString("sites", list.toString()).putLong("updated_at", System.currentTimeMillis()).apply();
        return sites();
    }

    /** Downloads the catalog and every site's script; answers with a message for the user. */
    public static String updateAll() {
        updating = true;
        try {
            ArrayList<SiteConfig> sites = refreshCatalog();
            int done = 0;
            for (SiteConfig site : sites) {
                try {
                    download(site);
                    done++;
                } catch (IOException e) {
                    lastError = site.id + ": " + e.getMessage();
                }
            }
            if (done == sites.size()) lastError = "";
            return "\u7ad9\u70b9\u63d2\u4ef6\u5df2\u66f4\u65b0 " + done + "/" + sites.size();
        } catch (IOException e) {
            lastError = e.getMessage() == null ? "\u66f4\u65b0\u5931\u8d25" : e.getMessage();
            return "\u7ad9\u70b9\u63d2\u4ef6\u66f4\u65b0\u5931\u8d25\uff1a" + lastError;
        } finally {
            updating = false;
        }
    }

    /** Downloads the catalog and the script of site id; answers with the version installed. */
    public static String updateSite(String id) throws IOException {
        refreshCatalog();
        SiteConfig site = findSite(id);
        if (site == null || !site.id.equals(id)) throw new IOException("\u6ca1\u6709\u7ad9\u70b9\u63d2\u4ef6 " + id);
        download(site);
        return site.version;
    }

    /** The plug-ins' state for the management page. */
    public static JSONObject statusJson() {
        JSONObject status = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            if (appContext != null) {
                for (SiteConfig site : sites()) {
                    list.put(new JSONObject().put("id", site.id).put("name", site.name).put("version", site.version)
                            .put("installedVersion", prefs().getString("version:" + site.id, ""))
                            .put("loaded", hasScript(site)));
                }
            }
            status.put("manifestUrl", appContext == null ? "" : prefs().getString("catalog_url", ""))
                    .put("enabled", isEnabled()).put("abiChanged", abiChanged).put("updating", updating)
                    .put("updatedAt", appContext == null ? 0L : prefs().getLong("updated_at", 0L))
                    .put("error", lastError).put("sites", list);
        } catch (JSONException ignored) {
        }
        return status;
    }
}
