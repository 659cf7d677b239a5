package app.tv;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one navigation key pressed on this TV, while it is taken over, to the controller at
 * receiverUrl (forwardKey; its own thread). It uses the key request this app's management server
 * answers: POST /api/mouse {"action":"key","key":name} (handleMouseButton's key names), and
 * {"action":"back"} / {"action":"menu"} for Back and Menu. A key without such a name, or a failed
 * send, is only logged.
 */
public final class KeyForwardTask implements Runnable {
    public final MainActivity activity;
    public final int keyCode;
    public final String receiverUrl;

    public KeyForwardTask(MainActivity activity, int keyCode, String receiverUrl) {
        this.activity = activity;
        this.keyCode = keyCode;
        this.receiverUrl = receiverUrl;
    }

    // The name handleMouseButton maps back to this key, or null.
    public static String keyName(int keyCode) {
        int mapped = MainActivity.mapKeyCode(keyCode);
        if (mapped >= 7 && mapped <= 16) return String.valueOf((char) ('0' + mapped - 7));
        if (mapped >= 144 && mapped <= 153) return String.valueOf((char) ('0' + mapped - 144));
        switch (mapped) {
            case 19: return "up";
            case 20: return "down";
            case 21: return "left";
            case 22: return "right";
            case 23:
            case 66: return "enter";
            case 85: return "playpause";
            default: return null;
        }
    }

    @Override
    public void run() {
        String base = HttpHelper.normalizeHostUrl(receiverUrl);
        if (base.length() == 0) return;
        int mapped = MainActivity.mapKeyCode(keyCode);
        try {
            JSONObject body;
            if (mapped == 4) {
                body = new JSONObject().put("action", "back");
            } else if (mapped == 82) {
                body = new JSONObject().put("action", "menu");
            } else {
                String name = keyName(keyCode);
                if (name == null) {
                    Log.w("MainActivity", "Key not forwarded to controller: " + keyCode);
                    return;
                }
                body = new JSONObject().put("action", "key").put("key", name);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/mouse").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try {
                OutputStream output = connection.getOutputStream();
                output.write(body.toString().getBytes("UTF-8"));
                output.close();
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w("MainActivity", "Controller refused forwarded key " + keyCode + ": HTTP " + code);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w("MainActivity", "Unable to forward key to controller", e);
        }
    }
}
