/*
 * Hands one Bitmap from a producer thread to a waiting thread, with a 20-second limit on the wait.
 * complete stores the result or failure under the object lock and releases the latch, and
 * awaitBitmap waits on that latch, then under the same lock returns the bitmap or throws an
 * IOException without declaring it. If the wait times out, cancelled is set, so a complete that
 * arrives later recycles its bitmap instead of storing it.
 */
package app.tv;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BitmapFuture {
    public final Object latch;
    public Object bitmap;
    public Object error;
    public boolean cancelled;
    public BitmapFuture() {
        latch = new CountDownLatch(1);
    }
    public Bitmap awaitBitmap() {
        boolean ok;
        try {
            // Returns false after 20 seconds without a countDown, which is treated the same as an
            // interrupt below.
            ok = ((CountDownLatch) latch).await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the wait cleared, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            ok = false;
        }
        synchronized (this) {
            if (!ok) {
                cancelled = true;
                // A complete may run between the timed-out wait and this lock; its bitmap is
                // recycled here because the caller gets an exception instead.
                if (bitmap != null) ((Bitmap) bitmap).recycle();
                throw sneakyThrow(new IOException("截屏超时，请稍后重试"));
            }
            // A stored failure takes precedence over any bitmap.
            if (error != null) throw sneakyThrow((IOException) error);
            if (bitmap == null) throw sneakyThrow(new IOException("未获取到视频画面"));
            return (Bitmap) bitmap;
        }
    }
    public synchronized void complete(Bitmap result, IOException failure) {
        // After a timeout nobody will take the result, so it is recycled here; the latch is still
        // counted down either way.
        if (cancelled) {
            if (result != null) result.recycle();
        } else {
            this.bitmap = result;
            this.error = failure;
        }
        ((CountDownLatch) latch).countDown();
    }
    public synchronized boolean isCancelled() {
        return cancelled;
    }
    public BitmapFuture(String notice) {
        this(notice, "tcp", "");
    }
    public BitmapFuture(String address, String notice, String fallback) {
        error = fallback;
        latch = !"udp".equals(notice) ? "tcp" : "udp";
        bitmap = address;
        cancelled = true;
    }
    public BitmapFuture(
            byte[] screen,
            String mediaType,
            PlaylistParser segments,
            boolean live) {
        latch = screen;
        bitmap = mediaType;
        error = segments;
        cancelled = live;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
