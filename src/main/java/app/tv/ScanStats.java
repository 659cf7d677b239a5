package app.tv;

import java.util.Locale;

/**
 * What a stream's headers say about its picture: pixel format, bit depth and scan type. Values are
 * fixed once built; "unknown" and 0 mean not known.
 */
public final class ScanStats {
    public static final ScanStats EMPTY = new ScanStats("unknown", 0, "unknown");

    public final String formatName;
    public final int bitDepth;
    public final String scanType;
    /** The packed format hashed into decoder hint keys, as VideoFormatKey's value: the bit depth,
     * bit 24 set, and the scan in bits 27.. (2 interlaced, else 1). */
    public final long label;
    /**
     * The picture's colour: dynamic range ("HDR" when high), transfer, primaries, colour space, a
     * transfer guessed from the codec profile, whether the colour values are guessed, and Dolby
     * Vision. "\u672a\u77e5" (unknown) and false while not known; neither the player metadata read
     * here (PlayerInfo) nor the proxy's header scan carries colour yet, so nothing sets them.
     */
    public final String dynamicRange = "\u672a\u77e5", colorTransfer = "\u672a\u77e5", colorPrimaries = "\u672a\u77e5",
            colorSpace = "\u672a\u77e5", transferHint = "\u672a\u77e5";
    public final boolean colorInferred = false, dolbyVision = false;

    public ScanStats(String formatName, int bitDepth, String scanType) {
        this.formatName = formatName == null || formatName.length() == 0 ? "unknown" : formatName;
        this.bitDepth = Math.max(0, bitDepth);
        this.scanType = scanType == null || scanType.length() == 0 ? "unknown" : scanType;
        this.label = this.bitDepth | 0x1000000L | ("interlaced".equals(this.scanType) ? 2L : 1L) << 27;
    }

    /** True once any of the three values is known. */
    public boolean hasResult() {
        return bitDepth > 0 || !"unknown".equals(formatName) || !"unknown".equals(scanType);
    }

    /** True only when the bit depth and the scan type are both known. */
    public boolean isKnown() {
        return bitDepth > 0 && !"unknown".equals(scanType);
    }

    /** Keeps this object's known values and takes the other's where this one has none. */
    public ScanStats mergeWith(ScanStats other) {
        if (other == null) {
            return this;
        }
        return new ScanStats(
                "unknown".equals(formatName) ? other.formatName : formatName,
                bitDepth > 0 ? bitDepth : other.bitDepth,
                "unknown".equals(scanType) ? other.scanType : scanType);
    }

    public String describe() {
        return String.format(Locale.US, "format=%s depth=%d scan=%s", formatName, bitDepth, scanType);
    }
}
