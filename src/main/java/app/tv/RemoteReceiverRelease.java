package app.tv;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work of the takeover receiver on its own thread, chosen by kind. 3 ("remote-receiver-release",
 * applySettings when the remote catalog URL changes): tells the previous controller, at
 * receiverUrl, that this TV left its session, with the request this app's management server
 * answers for the end of a takeover: POST /api/control {"action":"endTakeover"}, the session it
 * ended as "controllerSessionId" (the key /api/control names a controller session by). A failure
 * is only logged: the TV has already moved on.
 */
public final class RemoteReceiverRelease implements Runnable {
    public final MainActivity activity;
    public final String receiverUrl;
    public final String sessionId;
    public final int kind;

    public RemoteReceiverRelease(MainActivity activity, String receiverUrl, String sessionId, int kind) {
        this.activity = activity;
        this.receiverUrl = receiverUrl;
        this.sessionId = sessionId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                String base = HttpHelper.normalizeHostUrl(receiverUrl);
                if (base.length() == 0) return;
                try {
                    JSONObject body = new JSONObject().put("action", "endTakeover")
                            .put("controllerSessionId", sessionId == null ? "" : sessionId);
                    TvCastClient.requestJson(base + "/api/control", "POST", body.toString(), 3000, 5000);
                } catch (IOException | JSONException e) {
                    Log.w("MainActivity", "Unable to release previous takeover session at " + base, e);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("RemoteReceiverRelease kind " + kind);
        }
    }
}
