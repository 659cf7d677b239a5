/*
 * Handles the result of a frame copy for a FrameSampler. A failed copy frees the bitmap and, for
 * the current generation only, clears copyInFlight and may post a RetryBlurTask after 200 ms. A
 * successful copy hands the bitmap and its blur parameters to a ShadowBlurTask.
 */
package app.tv;

import android.graphics.Bitmap;

/**
 * 处理帧拷贝结果：失败时回收位图并有限次重试，成功时在后台线程继续处理。
 */
public final class GlassBlurCallback {
    public final FrameSampler owner;
    public final Bitmap bitmap;
    public final int generation;
    public final int width;
    public final int height;
    public final int radius;
    public final int alpha;

    public GlassBlurCallback(FrameSampler owner, Bitmap bitmap, int generation, int width, int height,
                             int radius, int alpha) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.generation = generation;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.alpha = alpha;
    }

    public final void onBlurDone(int status) {
        FrameSampler sampler = owner;
        Bitmap blurred = bitmap;
        int token = generation;
        if (status != 0) {
            blurred.recycle();
            // A stale token leaves the sampler's flag and retry count untouched.
            if (token == sampler.generation) {
                sampler.copyInFlight = false;
                // Post-increment tests the old value: counts 0 and 1 post a retry, but 2 or more
                // do not.
                if (sampler.retryCount++ < 2) {
                    sampler.host.postDelayed(new RetryBlurTask(sampler, token, 0), 200L);
                }
            }
            return;
        }
        // On success the bitmap is kept, and the blur continues on a new thread named theme-glass.
        ShadowBlurTask t = new ShadowBlurTask(sampler, blurred, token, width, height, radius, alpha);
        new Thread(t, "theme-glass").start();
    }
}
