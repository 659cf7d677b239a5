/*
 * Runnable that routes a remote media-control action either to the embedded web page or to the
 * activity's own command handler. Volume and brightness always go to
 * MainActivity.handleRemoteCommand. Other actions go to the web view when the payload has a
 * webPageKey or a page is open. handled[0] marks web delivery, whose reply arrives through a
 * LatchResultCallback bound to result and latch; any exception thrown is stored in result instead.
 */
package app.tv;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class MediaControlTask implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final JSONObject payload;
    public final boolean[] handled;
    public final AtomicReference result;
    public final CountDownLatch latch;

    public MediaControlTask(MainActivity activity, String action, JSONObject payload, boolean[] handled, AtomicReference result, CountDownLatch latch) {
        this.activity = activity;
        this.action = action;
        this.payload = payload;
        this.handled = handled;
        this.result = result;
        this.latch = latch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            boolean isLocalPictureControl = "volume".equals(this.action) || "brightness".equals(this.action);
            // Enters for local controls or payloads without webPageKey; a payload with webPageKey
            // jumps to the direct web send below, which fails if no web view exists.
            if (isLocalPictureControl || !this.payload.has("webPageKey")) {
                if (!isLocalPictureControl && this.activity.webSourceView != null && this.activity.webSourceView.isPageOpen()) {
                    if (this.activity.webSourceView == null) {
                        throw new IOException("网页已关闭");
                    }
                    this.handled[0] = true;
                    this.activity.webSourceView.sendMediaControl(this.action, this.payload.optString("webPageKey"), this.payload.optString("webMediaToken"), new LatchResultCallback(this.result, this.latch, 1));
                    return;
                }
                // Reached for volume and brightness, and for other actions when no web page is
                // open.
                MainActivity.handleRemoteCommand(this.activity, this.action, this.payload);
                return;
            }
            if (this.activity.webSourceView == null) {
                throw new IOException("网页已关闭");
            }
            this.handled[0] = true;
            this.activity.webSourceView.sendMediaControl(this.action, this.payload.optString("webPageKey"), this.payload.optString("webMediaToken"), new LatchResultCallback(this.result, this.latch, 1));
        } catch (Exception e) {
            // Exceptions are stored rather than rethrown, so the caller reads a failure from the
            // same reference that carries the web reply.
            this.result.set(e);
        }
    }
}
