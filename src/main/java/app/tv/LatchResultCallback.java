package app.tv;

import android.webkit.ValueCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 1: the page's answer to a media control sent from the phone (MediaControlTask). The
 * evaluateJavascript result is a JSON value; an object with ok false (or an error text) becomes an
 * IOException in result. The latch is released in every case, so the waiting request goes on.
 */
public final class LatchResultCallback implements ValueCallback {
    public final AtomicReference result;
    public final CountDownLatch latch;
    public final int kind;

    public LatchResultCallback(AtomicReference result, CountDownLatch latch, int kind) {
        this.result = result;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(Object value) {
        try {
            String json = (String) value;
            if (json == null || "null".equals(json)) {
                result.compareAndSet(null, new IOException("网页没有响应媒体控制"));
                return;
            }
            // A JSON-encoded string is unwrapped first, then read as an object when it is one.
            Object answer = new JSONArray("[" + json + "]").opt(0);
            if (answer instanceof String && ((String) answer).trim().startsWith("{")) {
                answer = new JSONObject((String) answer);
            }
            if (answer instanceof JSONObject) {
                JSONObject reply = (JSONObject) answer;
                String error = reply.optString("error", "");
                if (!reply.optBoolean("ok", error.length() == 0)) {
                    String message = reply.optString("message", error);
                    result.compareAndSet(null, new IOException(message.length() > 0 ? message : "网页媒体控制失败"));
                }
            } else if (Boolean.FALSE.equals(answer)) {
                result.compareAndSet(null, new IOException("网页媒体控制失败"));
            }
        } catch (Exception error) {
            result.compareAndSet(null, new IOException("网页媒体控制结果无效", error));
        } finally {
            latch.countDown();
        }
    }
}
