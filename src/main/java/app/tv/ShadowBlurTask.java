/*
 * Blurs a captured frame and installs it as a FrameSampler's shader in two steps, chosen by mode.
 * Mode 0 blurs and tints the bitmap in place, then posts a mode 1 copy of itself to the sampler's
 * host view. Mode 1 compares its token with the sampler's generation: a stale result is recycled,
 * a current one clears copyInFlight, maps the capture rectangle into view coordinates and redraws.
 * The two constructors differ only in the order of the Bitmap and int token arguments, and that
 * order selects the mode.
 */
package app.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class ShadowBlurTask implements Runnable {
    public final int mode;
    public final FrameSampler sampler;
    public final int token;
    public final Bitmap bitmap;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    // Blurs the captured bitmap, then posts itself in apply mode to the sampler's view.
    public ShadowBlurTask(FrameSampler sampler, Bitmap bitmap, int token, int x, int y, int width, int height) {
        this.mode = 0;
        this.sampler = sampler;
        this.bitmap = bitmap;
        this.token = token;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Installs the blurred bitmap as the sampler's shader if the token is still current.
    public ShadowBlurTask(FrameSampler sampler, int token, Bitmap bitmap, int x, int y, int width, int height) {
        this.mode = 1;
        this.sampler = sampler;
        this.token = token;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                FrameSampler sampler = this.sampler;
                Bitmap bitmap = this.bitmap;
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                int count = bitmapWidth * bitmapHeight;
                int[] source = new int[count];
                int[] blurred = new int[count];
                // Pixels are read into source and written into blurred, so blurred output never
                // feeds later samples.
                bitmap.getPixels(source, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                for (int row = 0; row < bitmapHeight; row++) {
                    for (int col = 0; col < bitmapWidth; col++) {
                        int red = 0;
                        int samples = 0;
                        int green = 0;
                        int blue = 0;
                        // Box blur with a radius of 4 pixels.
                        for (int sampleRow = Math.max(0, row - 4); sampleRow <= Math.min(bitmapHeight - 1, row + 4); sampleRow++) {
                            for (int sampleCol = Math.max(0, col - 4); sampleCol <= Math.min(bitmapWidth - 1, col + 4); sampleCol++) {
                                int pixel = source[sampleRow * bitmapWidth + sampleCol];
                                red += pixel >> 16 & 0xff;
                                green += pixel >> 8 & 0xff;
                                blue += pixel & 0xff;
                                samples++;
                            }
                        }
                        // Darken to 30% and add a diagonal gradient lift.
                        int span = bitmapWidth + bitmapHeight;
                        // shade falls from 5 at the top-left to 0 near the bottom-right; with
                        // width 100 and height 50, span is 150, (0,0) gives 5 and (99,49) gives
                        // 10/150, which is 0.
                        int shade = (span - col - row) * 5 / Math.max(1, span);
                        // Addition binds tighter than shift, so each channel is summed before
                        // shifting; the largest value, 76 + 5 + 33 = 114, stays below 256 and
                        // never spills into the next channel.
                        int outRed = red / samples * 3 / 10 + (shade + 33);
                        int base = shade + 32;
                        blurred[row * bitmapWidth + col] = 0xff000000 | outRed << 16 | green / samples * 3 / 10 + base << 8
                                | blue / samples * 3 / 10 + base;
                    }
                }
                // Writes back into the captured bitmap, so it must be mutable.
                bitmap.setPixels(blurred, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                // Posting to the host view runs the apply step on that view's thread.
                sampler.host.post(new ShadowBlurTask(sampler, this.token, bitmap, this.x, this.y, this.width, this.height));
                return;
            }
            default: {
                FrameSampler sampler = this.sampler;
                if (this.token != sampler.generation) {
                    this.bitmap.recycle();
                } else {
                    sampler.copyInFlight = false;
                    View view = sampler.host;
                    view.getLocationOnScreen(sampler.location);
                    // Screen coordinates become view-local: x = 300 with the view at screen x 100
                    // gives left 200.
                    sampler.bounds.set(this.x - sampler.location[0], this.y - sampler.location[1], this.x - sampler.location[0] + this.width, this.y - sampler.location[1] + this.height);
                    sampler.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = sampler.matrix;
                    RectF bounds = sampler.bounds;
                    // A 64-pixel-wide bitmap in 256-pixel-wide bounds scales by 4, then shifts to
                    // the bounds' origin.
                    matrix.setScale(bounds.width() / ((float) this.bitmap.getWidth()), bounds.height() / ((float) this.bitmap.getHeight()));
                    matrix.postTranslate(bounds.left, bounds.top);
                    sampler.shader.setLocalMatrix(matrix);
                    view.invalidate();
                }
                return;
            }
        }
    }
}
