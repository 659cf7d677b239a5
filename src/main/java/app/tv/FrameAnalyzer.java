/*
 * Runs background metadata probes over copies of incoming byte buffers on one shared single-thread
 * executor. It retries up to three times, at least 1500 ms apart, until headers holds a result
 * whose format is not "unknown". cancelPending stops any queued or running probe and blocks all
 * later scheduling.
 */
package app.tv;

import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FrameAnalyzer {

    /**
     * The executor has one worker and a queue of two, so further submissions are rejected; the
     * idle worker exits after 10 seconds.
     */
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(2), new NamedThreadFactory(0));

    public final File cacheDir;
    public volatile boolean cancelled;
    public int attempts;
    public FutureTask task;
    public long lastAttemptTime;
    public volatile ScanStats headers;

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    public FrameAnalyzer(File cacheDir) {
        this.headers = ScanStats.EMPTY;
        this.cacheDir = cacheDir;
        this.headers = ScanStats.EMPTY;
    }

    public final synchronized void scheduleAnalysis(byte[] buffer) {
        if (Build.VERSION.SDK_INT <= 15) return;
        // Buffers shorter than 188*16 = 3008 bytes are ignored.
        if (cancelled || cacheDir == null || buffer == null || buffer.length < 188 * 16) return;
        if (attempts >= 3 || (headers.hasResult() && !"unknown".equals(headers.formatName))) return;
        if (task != null && !task.isDone()) return;
        if (attempts > 0 && SystemClock.elapsedRealtime() - lastAttemptTime < 1500) return;
        // The probe gets its own copy of at most 188*64*32 = 385024 bytes, so the caller can keep
        // reusing its buffer.
        final byte[] snapshot = Arrays.copyOf(buffer, Math.min(buffer.length, 188 * 64 * 32));
        FutureTask current = new FutureTask<>(new MetadataProbe(this, snapshot, 0));
        try {
            executor.execute(current);
            task = current;
            attempts++;
            lastAttemptTime = SystemClock.elapsedRealtime();
        } catch (RejectedExecutionException ignored) {
            current.cancel(false);
        }
    }

    public final synchronized void cancelPending() {
        cancelled = true;
        if (task != null) {
            task.cancel(true);
            executor.remove(task);
        }
    }
}
