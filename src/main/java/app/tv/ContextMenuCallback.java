package app.tv;

import org.json.JSONObject;

/**
 * Receives a JSON answer from a page: what lies under the pointer for the context menu, or a reply
 * from the web service. An answer that can't be had arrives as an empty object.
 */
public interface ContextMenuCallback {
    void showContextMenu(JSONObject data);
}
