/*
 * Checks the shared BitmapFuture for cancellation, sizes an ARGB_8888 bitmap from the requested
 * frame and passes it to PixelCopy, whose result reaches ScreenshotCopyListener on the given
 * handler.
 */
package app.tv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;

import java.io.IOException;

// 截屏异步任务: 通过 PixelCopy 从 SurfaceView 复制当前画面.
public final class ScreenshotTask implements Runnable {
    public final CaptureHelper owner; public final BitmapFuture state; public final TrackInfoWrapper request;
    public final Handler handler; public final boolean cropToView;

    public ScreenshotTask(CaptureHelper owner, BitmapFuture state, TrackInfoWrapper request, boolean cropToView, Handler handler) {
        this.owner = owner; this.state = state; this.request = request;
        this.cropToView = cropToView; this.handler = handler;
    }

    @Override
    public final void run() {
        boolean cancelled;
        synchronized (state) { cancelled = state.cancelled; }
        // inProgress is reset on the cancel exit and on every failure so a later capture is not
        // blocked; the success path leaves it set here.
        if (cancelled) { owner.inProgress.set(false); return; }
        Bitmap bitmap = null;
        try {
            ScreenshotRequest sc = request.captureFrame();
            // Cropping replaces the request before sizing, so the bitmap matches the cropped
            // dimensions.
            if (cropToView) sc = sc.crop();
            bitmap = Bitmap.createBitmap(sc.width, sc.height, Bitmap.Config.ARGB_8888);
            ScreenshotRequest finalSc = sc;
            android.os.Handler internalHandler = handler;
            PixelCopy.request(sc.host.surfaceView,
                    bitmap,
                    new ScreenshotCopyListener(owner, request, finalSc, bitmap, state),
                    internalHandler);
        } catch (Exception e) {
            if (bitmap != null) bitmap.recycle();
            state.complete(null, new IOException(e.getMessage(), e));
            owner.inProgress.set(false);
        } catch (OutOfMemoryError e) {
            if (bitmap != null) bitmap.recycle();
            state.complete(null, new IOException("内存不足，暂时无法截屏"));
            owner.inProgress.set(false);
        }
    }
}
