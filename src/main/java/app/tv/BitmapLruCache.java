/*
 * Caches bitmaps by string key, sizing each as row bytes times height, so eviction keeps total
 * pixel bytes within 8 MiB.
 */
package app.tv;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache() {
            super(8 * 1024 * 1024);
        }

        @Override
        public final int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    }
