/*
 * Holds the outcome of probing a media source, with defaults that describe an unprobed source.
 * toJson exports only type, status, error, duration, bitrate, size and the estimated flag.
 */
package app.tv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of probing a media source.
 */
public final class ProbeResult {
    /**
     * These defaults appear in the JSON unless reassigned before toJson.
     */
    public String type = "unknown";
    public String probeStatus = "unavailable";
    public String probeError = "";

    public String container;
    public String codecName;
    public boolean hasAudio;
    public String resolutionLabel = "--";
    public ScanStats source = ScanStats.EMPTY;
    public long durationMs;
    public long bitrate;
    public int width, height;
    public float frameRate;
    public double ratio;
    public boolean bitrateEstimated;
    public boolean probed;

    /** Summary as a JSON object. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("probeStatus", probeStatus);
        o.put("probeError", probeError);
        o.put("durationMs", durationMs);
        o.put("bitrate", bitrate);
        o.put("width", width);
        o.put("height", height);
        o.put("bitrateEstimated", bitrateEstimated);
        return o;
    }
}
