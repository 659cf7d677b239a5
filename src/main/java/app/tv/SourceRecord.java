/*
 * Holds one source's id, name, location and enabled flag, and writes them as a JSON object under
 * the keys id, name, location and enabled.
 */
package app.tv;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourceRecord {
    public final String sourceId;
    public final String sourceName;
    public final String location;
    public final boolean enabled;

    public SourceRecord(String id, String sourceName, String location, boolean enabled) {
        this.sourceId = id;
        this.sourceName = sourceName;
        this.location = location;
        this.enabled = enabled;
    }

    public final JSONObject toJson() {
        JSONObject j = new JSONObject();
        // A JSONException is swallowed, so the returned object may lack the keys from the failing
        // put onward.
        try {
            j.put("id", sourceId).put("name", sourceName).put("location", location).put("enabled", enabled);
        } catch (JSONException ignored) {
        }
        return j;
    }
}
