/*
 * Runs a timeout action for a process ID or a pending callback ID on a `CastLauncher`, chosen by
 * `kind`. Kind 0 kills the process if the owner still reports that it owns the ID. Kind 1
 * completes a waiting JSON callback with an empty object. Kind 2 and any other kind complete a
 * waiting result callback with a timeout message. Each callback is removed from its map before
 * being invoked, so it is invoked only if it was still waiting.
 */
package app.tv;

import org.json.JSONObject;

/** 超时任务：结束仍归属的进程，或以超时错误结束等待中的回调 */
public final class WebTimeoutTask implements Runnable {
    public final CastLauncher owner;
    /**
     * The process ID for kind 0, and the key into the callback maps for the other kinds.
     */
    public final int pid;
    public final int kind;

    public WebTimeoutTask(CastLauncher owner, int pid, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.pid = pid;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (owner.isOwnedPid(pid)) android.os.Process.killProcess(pid);
                return;
            case 1: {
                ContextMenuCallback callback = (ContextMenuCallback) owner.jsonCallbacks.remove(pid);
                if (callback != null) callback.showContextMenu(new JSONObject());
                return;
            }
            case 2: {
                ResultCallback2 callback = (ResultCallback2) owner.resultCallbacks.remove(pid);
                if (callback != null) callback.onResult("网页媒体控制超时");
                return;
            }
            default: {
                ResultCallback2 callback = (ResultCallback2) owner.resultCallbacks.remove(pid);
                if (callback != null) callback.onResult("网页缓存清理超时");
            }
        }
    }
}
