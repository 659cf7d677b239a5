/*
 * Relays a PixelCopy result code unchanged to the GlassBlurCallback it was built with, via
 * onBlurDone.
 */
package app.tv;

import android.view.PixelCopy;

public final class PixelCopyForwarder implements PixelCopy.OnPixelCopyFinishedListener {
    public final GlassBlurCallback callback;

    public PixelCopyForwarder(GlassBlurCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPixelCopyFinished(int result) {
        this.callback.onBlurDone(result);
    }
}
