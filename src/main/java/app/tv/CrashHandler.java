package app.tv;

import android.content.Context;
import android.util.Log;

/**
 * The process-wide handler for uncaught exceptions: logs the crash with the app's package and
 * thread, then hands it to the handler that was installed before, or ends the process when there
 * was none.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            Log.e("CrashHandler", "Uncaught exception in " + context.getPackageName() + " thread="
                    + (thread == null ? "?" : thread.getName()), error);
        } catch (Throwable ignored) {
            // Logging must never keep the crash from reaching the previous handler.
        }
        Thread.UncaughtExceptionHandler next = previous;
        if (next != null) {
            next.uncaughtException(thread, error);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
