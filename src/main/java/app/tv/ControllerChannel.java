package app.tv;

import org.json.JSONObject;

/**
 * The channel a controller (the phone or TV taking this one over) is showing, from its takeover
 * message: kept until syncControllerChannel finds it in this catalog. catalogId is the controller
 * session it came with; names win over the positional indices; id is the channel's stream id.
 */
public final class ControllerChannel {
    public final String catalogId;
    public final String groupName;
    public final String channelName;
    public final String id;
    public final int groupIndex;
    public final int channelIndex;
    public final int sourceIndex;

    public ControllerChannel(String sessionId, JSONObject message) {
        this.catalogId = sessionId;
        this.groupName = message.optString("groupName", "").trim();
        this.channelName = message.optString("channelName", "").trim();
        this.id = message.optString("streamId", "").trim();
        this.groupIndex = message.optInt("group", -1);
        this.channelIndex = message.optInt("channel", -1);
        this.sourceIndex = message.optInt("source", 0);
    }
}
