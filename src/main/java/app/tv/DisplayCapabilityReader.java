package app.tv;

import android.os.Build;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * Reads a display's HDR capabilities. method is Display.getHdrSdrRatio (API 34), found by
 * reflection once; null where the platform lacks it.
 */
public final class DisplayCapabilityReader {
    public static final Method method = find();

    private DisplayCapabilityReader() {
    }

    static Method find() {
        if (Build.VERSION.SDK_INT < 34) {
            return null;
        }
        try {
            return Display.class.getMethod("getHdrSdrRatio");
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    public static DisplayCapabilities read(Display display) {
        boolean hdr = false;
        float ratio = Float.NaN;
        try {
            Display.HdrCapabilities capabilities = display.getHdrCapabilities();
            hdr = capabilities != null && capabilities.getSupportedHdrTypes().length > 0;
            if (method != null && display.isHdrSdrRatioAvailable()) {
                ratio = (Float) method.invoke(display);
            }
        } catch (Exception e) {
            // What was read before the failure is kept.
        }
        return new DisplayCapabilities(true, hdr, ratio);
    }
}
