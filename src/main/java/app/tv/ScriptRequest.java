package app.tv;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

/**
 * One Ku9 script run in the ScriptRunner: the script calls ntvKu9.resolve(url) or
 * ntvKu9.reject(message). Exactly one of onResult / onError hears about it, on the UI thread, and
 * only while the request is still the runner's pending one and not cancelled.
 */
public final class ScriptRequest {
    public final ScriptRunner host;
    public final ValueCallback<String> onResult;
    public final ValueCallback<String> onError;
    public volatile boolean cancelled;
    public boolean done;

    public ScriptRequest(ScriptRunner host, ValueCallback<String> onResult, ValueCallback<String> onError) {
        this.host = host;
        this.onResult = onResult;
        this.onError = onError;
    }

    @JavascriptInterface
    public final void resolve(final String url) {
        host.handler.post(new Answer(this, url, true));
    }

    @JavascriptInterface
    public final void reject(final String message) {
        host.handler.post(new Answer(this, message, false));
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void cancel() {
        cancelled = true;
        if (host.pending2 == this) host.clearPending2();
    }

    public final void fail(String message) {
        if (done || cancelled) return;
        done = true;
        if (host.pending2 == this) host.clearPending2();
        onError.onReceiveValue(message);
    }

    public final void succeed(String url) {
        if (done || cancelled || host.pending2 != this) return;
        if (url == null || url.trim().length() == 0) {
            fail("\u811a\u672c\u6ca1\u6709\u8fd4\u56de\u64ad\u653e\u5730\u5740");
            return;
        }
        done = true;
        host.clearPending2();
        onResult.onReceiveValue(url.trim());
    }

    /** An answer of the script, handed to the UI thread. */
    public static final class Answer implements Runnable {
        public final ScriptRequest request;
        public final String value;
        public final boolean success;

        public Answer(ScriptRequest request, String value, boolean success) {
            this.request = request;
            this.value = value;
            this.success = success;
        }

        @Override
        public final void run() {
            if (success) {
                request.succeed(value);
            } else if (request.host.pending2 == request) {
                request.fail(value == null || value.length() == 0 ? "\u811a\u672c\u89e3\u6790\u5931\u8d25" : value);
            }
        }
    }
}
