package app.tv;

import org.json.JSONObject;

/** Handles one JSON message received from a paired device. */
public interface MessageHandler {
    void handle(JSONObject data) throws Exception;
}
