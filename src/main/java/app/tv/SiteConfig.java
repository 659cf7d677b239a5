package app.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One CJS site plug-in of the catalog (CjsPlugin): id and name, the version installed, the hosts
 * whose pages it resolves, the address of its script, and its two configurations (jsonConfig for
 * JSON sources, legacyConfig otherwise), each with the "qualities" it offers (high, medium, low).
 */
public final class SiteConfig {
    public final String id;
    public final String name;
    public final String version;
    public final String[] hosts;
    public final String scriptUrl;
    public final JSONObject jsonConfig;
    public final JSONObject legacyConfig;
    public final JSONObject entry;

    public SiteConfig(JSONObject entry) {
        this.entry = entry;
        id = entry.optString("id", "").trim();
        name = entry.optString("name", id);
        version = entry.optString("version", "");
        JSONArray list = entry.optJSONArray("hosts");
        hosts = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < hosts.length; i++) hosts[i] = list.optString(i, "").trim().toLowerCase(Locale.US);
        scriptUrl = entry.optString("url", "").trim();
        JSONObject json = entry.optJSONObject("json");
        JSONObject legacy = entry.optJSONObject("legacy");
        jsonConfig = json == null ? new JSONObject() : json;
        legacyConfig = legacy == null ? new JSONObject() : legacy;
    }

    /** host is one of the site's hosts or a subdomain of one. */
    public final boolean matchesHost(String host) {
        if (host == null || host.length() == 0) return false;
        host = host.toLowerCase(Locale.US);
        for (String h : hosts) {
            if (h.length() > 0 && (host.equals(h) || host.endsWith("." + h))) return true;
        }
        return false;
    }
}
