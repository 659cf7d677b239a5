/*
 * Mutable record for one style: a fixed key and initial data, plus flags, a file and a second JSON
 * object set later.
 */
package app.tv;

import java.io.File;

import org.json.JSONObject;

public final class StyleEntry { public final String key; public boolean enabled, selected; public File file; public JSONObject json; public JSONObject data; public StyleEntry(String key, JSONObject data) { this.key = key; this.data = data; } }
