package app.tv;

/**
 * The HDR mode setting as the player's "ntv-hdr-mode" option: the mode's place in MODES, the
 * order in which the settings offer them. An unknown mode is read as "hardware", as the
 * settings normalise it.
 */
public final class HdrUtils {
    public static final String[] MODES = {"hardware", "mapping", "hardware_sdr", "bt709"};

    private HdrUtils() {
    }

    public static long modeCode(String mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) return i;
        }
        return 0L;
    }
}
