/*
 * FutureTask that, once finished by success, failure or cancellation, cancels its linked task if
 * that is still running and drops itself from the owner's primaryTasks (mode 0) or secondaryTasks
 * (any other mode).
 */
package app.tv;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class TrackedFutureTask extends FutureTask {
    public final HlsPlayer owner; public final FutureTask linkedTask;
    public final String key; public final int mode;
    public TrackedFutureTask(HlsPlayer owner, Callable callback, FutureTask linkedTask,
            String key, int mode) {
        super(callback); this.mode = mode; this.owner = owner;
        this.linkedTask = linkedTask; this.key = key;
    }
    @Override public final void done() {
        switch (mode) {
        case 0:
            if (!linkedTask.isDone()) linkedTask.cancel(true);
            // Removal happens only while the key still maps to this task, so a newer task
            // registered under the same key is kept; the map is locked while checking.
            synchronized (owner.primaryTasks) { if (owner.primaryTasks.get(key) == this) owner.primaryTasks.remove(key); }
            break;
        default:
            if (!linkedTask.isDone()) linkedTask.cancel(true);
            synchronized (owner.secondaryTasks) { if (owner.secondaryTasks.get(key) == this) owner.secondaryTasks.remove(key); }
        }
    }
}
