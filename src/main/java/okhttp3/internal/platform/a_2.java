package okhttp3.internal.platform;

import android.os.VibrationEffect;

/**
 * The app's own helper (despite the package): the haptic tick of the management page on API 29+.
 */
public final class a_2 {

    private a_2() {
    }

    /** The system's predefined short tick effect (API 29+). */
    public static VibrationEffect a() {
        return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
    }
}
