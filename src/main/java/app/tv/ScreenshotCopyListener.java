/*
 * Handles the end of a PixelCopy screenshot. A failed copy, or a channel switch since the request,
 * becomes an IOException; otherwise the bitmap is passed to the BitmapFuture. The owner's
 * inProgress flag is cleared on error or when the future was cancelled; after a normal delivery it
 * is left set here.
 */
package app.tv;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import java.io.IOException;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final BitmapFuture callback;
    public final CaptureHelper owner;
    public final ScreenshotRequest request;
    public final TrackInfoWrapper channel;
    public final Bitmap bitmap;


    public ScreenshotCopyListener(
            CaptureHelper owner, TrackInfoWrapper channel, ScreenshotRequest request,
            Bitmap bitmap, BitmapFuture callback) {
        this.owner = owner;
        this.channel = channel;
        this.request = request;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public final void onPixelCopyFinished(int r) {
        IOException e = null;
        try {
            if (r != PixelCopy.SUCCESS) {
                throw new IOException("当前视频画面尚不可截取，请出画后重试（" + r + "）");
            }
            ScreenshotRequest current = channel.captureFrame();
            // Compares the token of a fresh capture with the request's token to detect a channel
            // change during the copy.
            if (current.channelToken != request.channelToken) {
                throw new IOException("截屏时频道已切换，请重试");
            }

        } catch (Exception exception) {
            e = new IOException(exception.getMessage(), exception);
        } catch (Throwable throwable) {
            callback.complete(bitmap, null);
            if (callback.isCancelled()) {
                owner.inProgress.set(false);
            }
            throw throwable;
        }
        if (e != null) {
            // The bitmap is recycled because it is not handed over on error.
            bitmap.recycle();
            callback.complete(null, e);
            owner.inProgress.set(false);
            return;
        }
        callback.complete(bitmap, null);
        boolean cancelled;
        synchronized (callback) {
            // Read while holding the future's own lock.
            cancelled = callback.cancelled;
        }
        if (cancelled) {
            owner.inProgress.set(false);
        }
    }
}
