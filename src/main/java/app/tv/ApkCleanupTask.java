/*
 * Runs received-APK cleanup at background priority, optionally first registering a receiver for
 * package add and replace broadcasts, then passing the context and package name to
 * ReceivedApkCleanup.cleanup. If a broadcast's pending result was supplied, it is finished once
 * the work ends, whether cleanup returns or throws.
 */
package app.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

public final class ApkCleanupTask implements Runnable {
    public final boolean registerReceiver;
    public final Context context;
    public final String packageName;
    /**
     * May be null when the task is not started from a broadcast receiver.
     */
    public final BroadcastReceiver.PendingResult pendingResult;

    public ApkCleanupTask(boolean registerReceiver, Context context,
                          String packageName, BroadcastReceiver.PendingResult pendingResult) {
        this.registerReceiver = registerReceiver;
        this.context = context;
        this.packageName = packageName;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        String packageName = this.packageName;
        int flags = ReceivedApkCleanup.flags;
        // Cleanup yields CPU to foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        boolean registerReceiver = this.registerReceiver;
        Context context = this.context;
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        try {
            if (registerReceiver) {
                // Listen for package installs and updates so the received APK can be cleaned up afterwards
                IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_REPLACED");
                // The package scheme is needed for the filter to match these broadcasts, whose
                // data are package URIs.
                filter.addDataScheme("package");
                try {
                    // A failed registration is only logged, so cleanup of the current package
                    // still runs.
                    context.registerReceiver(new ReceivedApkCleanup(), filter);
                } catch (RuntimeException e) {
                    Log.w("ReceivedApkCleanup", "Unable to register install cleanup", e);
                }
            }
            ReceivedApkCleanup.cleanup(context, packageName);
        } finally {
            // Finishing in finally releases the broadcast even if cleanup throws.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }
}
