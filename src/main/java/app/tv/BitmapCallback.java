package app.tv;

import android.graphics.Bitmap;

/** Receives an image once it has been loaded. */
public interface BitmapCallback {
    void accept(Bitmap bitmap);
}
