/*
 * Parses one plugin catalog entry from JSON, resolves its URL and rejects any entry whose fields
 * fail validation. toJson writes the same five fields back.
 */
package app.tv;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginEntry {
    public final String id;
    public final String name;
    public final String style;
    public final String url;
    public final String sha256;

    public PluginEntry(JSONObject object) throws IOException, JSONException {
        id = object.getString("id");
        name = object.getString("name").trim();
        // Style falls back to the id when absent.
        style = object.optString("style", id);
        // A relative url resolves against the catalog's address, while an absolute one replaces
        // it, so the https check below still matters.
        url = new URL(new URL("https://catalog.example/plugins/radio-ui/catalog.json"),
                object.getString("url")).toString();
        sha256 = object.getString("sha256");
        URL parsedUrl = new URL(url);
        // The id and style need 1 to 48 lowercase letters, digits, underscores or hyphens,
        // starting alphanumeric. The trimmed name needs 1 to 48 characters, and the hash needs 64
        // lowercase hex digits.
        if (!id.matches("[a-z0-9][a-z0-9_-]{0,47}")
                || !style.matches("[a-z0-9][a-z0-9_-]{0,47}") || name.length() == 0
                || name.length() > 48 || !sha256.matches("[a-f0-9]{64}") || url.length() > 4096
                || !"https".equalsIgnoreCase(parsedUrl.getProtocol())
                || parsedUrl.getHost().length() == 0 || parsedUrl.getUserInfo() != null) {
            throw new IOException("电台界面配置无效");
        }
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("style", style).put("url", url)
                .put("sha256", sha256);
    }
}
