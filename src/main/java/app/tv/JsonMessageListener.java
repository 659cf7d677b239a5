package app.tv;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives the JSON messages of a takeover session, one per line. */
public interface JsonMessageListener {
    void onMessage(JSONObject message) throws IOException, JSONException;
}
