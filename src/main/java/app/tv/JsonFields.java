package app.tv;

import org.json.JSONObject;

/** Reads fields that sources spell in more than one way. */
public final class JsonFields {
    private JsonFields() {
    }

    /**
     * The string under key, else under altKey (e.g. "userAgent" or "User-Agent"); "" when neither
     * holds a non-null value.
     */
    public static String optString(JSONObject node, String key, String altKey) {
        if (node == null) {
            return "";
        }
        if (node.has(key) && !node.isNull(key)) {
            return node.optString(key, "");
        }
        if (altKey != null && node.has(altKey) && !node.isNull(altKey)) {
            return node.optString(altKey, "");
        }
        return "";
    }
}
