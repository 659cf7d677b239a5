package app.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Hands the page of a WebSourceView to the legacy web activity (LegacyWebActivity) and talks to it
 * there. launch(url) starts it through TaskRunnable2 kind 0, which waits (shouldWait) while the web
 * activity of an earlier launch is still closing; DeferredAction brings it back to the front when
 * MainActivity is active again. Requests (evaluate a script, clear the caches) go to it as intent
 * extras "id", "action", "receiver" (and "script"), the form LegacyWebActivity reads; each is
 * answered once, by the activity (Bundle "id", "error", "json") or by WebTimeoutTask kinds 1-3.
 */
public final class CastLauncher {
    public final WebSourceView view;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Callbacks of "evaluate" requests by id (ContextMenuCallback: the page's JSON object). */
    public final HashMap<Integer, Object> jsonCallbacks = new HashMap<>();
    /** Callbacks of the other requests by id (ResultCallback2: null on success, else the error). */
    public final HashMap<Integer, Object> resultCallbacks = new HashMap<>();
    /** A page is handed to the web activity. */
    public boolean active;
    /** The web activity answered: it is up and can take requests. */
    public boolean ready;
    /** The launch under token is in progress or its page is open. */
    public boolean running;
    public String token = "";
    /** The page shown in the web activity. */
    public String target;
    /** The page being launched; TaskRunnable2 kind 0 drops a launch for any other. */
    public String pendingUrl;
    /** The process the web activity runs in, when it is not this one; 0 when unknown. */
    public int pid;
    public int launches;
    public int nextId;
    public long launchStartedAt;

    public CastLauncher(WebSourceView view) {
        this.view = view;
    }

    /** Opens url in the web activity (once an earlier one has closed). */
    public final void launch(String url) {
        launches++;
        token = launches + ":" + SystemClock.elapsedRealtime();
        active = true;
        running = true;
        ready = false;
        target = url;
        pendingUrl = url;
        launchStartedAt = SystemClock.uptimeMillis();
        handler.post(new TaskRunnable2(this, launches, url, 0));
    }

    /**
     * True while launch launchId must wait: the web activity of an earlier launch still runs in
     * its own process, for at most 5 seconds after the launch.
     */
    public final boolean shouldWait(int launchId) {
        if (launchId != launches || pid <= 0 || pid == Process.myPid()) return false;
        if (SystemClock.uptimeMillis() - launchStartedAt >= 5000L) return false;
        return new java.io.File("/proc/" + pid).exists();
    }

    public final Intent buildIntent() {
        Intent intent = new Intent(view.getContext(), LegacyWebActivity.class);
        intent.putExtra("url", target);
        return intent;
    }

    /** pid is the web activity's process of the running launch (never this process). */
    public final boolean isOwnedPid(int pid) {
        return running && pid > 0 && pid == this.pid && pid != Process.myPid();
    }

    /** Runs script in the page of the web activity; callback gets its JSON object ({} on timeout). */
    public final void evaluate(String script, ContextMenuCallback callback) {
        int id = ++nextId;
        jsonCallbacks.put(id, callback);
        send(id, "evaluate", script, 1);
    }

    /** Clears the web activity's caches; callback gets null or the error. */
    public final void clearCache(ResultCallback2 callback) {
        int id = ++nextId;
        resultCallbacks.put(id, callback);
        send(id, "clear-cache", null, 3);
    }

    public final void send(int id, String action, String script, int timeoutKind) {
        if (!active || target == null) {
            deliver(id, "\u7f51\u9875\u672a\u6253\u5f00", null);
            return;
        }
        Intent intent = buildIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("id", id);
        intent.putExtra("action", action);
        intent.putExtra("receiver", new Reply(this));
        if (script != null) intent.putExtra("script", script);
        handler.postDelayed(new WebTimeoutTask(this, id, timeoutKind), 10000L);
        try {
            view.getContext().startActivity(intent);
        } catch (RuntimeException e) {
            deliver(id, "\u65e0\u6cd5\u542f\u52a8\u7f51\u9875\u8fdb\u7a0b", null);
        }
    }

    /** Completes request id once: a ContextMenuCallback gets the JSON ({} on error), a ResultCallback2 the error. */
    public final void deliver(int id, String error, String json) {
        Object menu = jsonCallbacks.remove(id);
        if (menu != null) {
            JSONObject result;
            try {
                result = error == null && json != null ? new JSONObject(json) : new JSONObject();
            } catch (Exception e) {
                result = new JSONObject();
            }
            ((ContextMenuCallback) menu).showContextMenu(result);
        }
        Object callback = resultCallbacks.remove(id);
        if (callback != null) {
            ((ResultCallback2) callback).onResult(error);
        }
    }

    /** The launch failed or its page died: every open request gets message, and the user is told. */
    public final void fail(String message) {
        running = false;
        active = false;
        ready = false;
        pendingUrl = null;
        while (!jsonCallbacks.isEmpty()) deliver(jsonCallbacks.keySet().iterator().next(), message, null);
        while (!resultCallbacks.isEmpty()) deliver(resultCallbacks.keySet().iterator().next(), message, null);
        showError(message);
    }

    public final void showError(String message) {
        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
        if (view.listener != null && view.sourceIndex >= 0) view.listener.onNotice(view.sourceIndex, message);
    }

    /** The web activity's answers, on the main thread. */
    public static final class Reply extends ResultReceiver {
        public final CastLauncher owner;

        public Reply(CastLauncher owner) {
            super(owner.handler);
            this.owner = owner;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (data == null) return;
            owner.ready = true;
            owner.pendingUrl = null;
            owner.deliver(data.getInt("id"), data.getString("error"), data.getString("json"));
        }
    }
}
