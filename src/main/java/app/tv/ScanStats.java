package app.tv;

import java.util.Locale;

/**
 * What a stream's headers say about its picture: pixel format, bit depth, scan type and colour. Values are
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
     * The picture's colour: dynamic range ("HDR" or "SDR"), transfer, primaries and colour space
     * as the stream states them, the transfer its primaries usually go with (transferHint), whether
     * the dynamic range is guessed rather than stated (colorInferred), and Dolby Vision. UNKNOWN
     * and false while not known.
     */
    public static final String UNKNOWN = "\u672a\u77e5";
    public final String dynamicRange, colorTransfer, colorPrimaries, colorSpace, transferHint;
    public final boolean colorInferred, dolbyVision;

    public ScanStats(String formatName, int bitDepth, String scanType) {
        this(formatName, bitDepth, scanType, UNKNOWN, UNKNOWN, UNKNOWN, false);
    }

    /** Colour values are names as the player gives them; the dynamic range follows from them. */
    public ScanStats(String formatName, int bitDepth, String scanType, String colorTransfer,
                     String colorPrimaries, String colorSpace, boolean dolbyVision) {
        this.formatName = formatName == null || formatName.length() == 0 ? "unknown" : formatName;
        this.bitDepth = Math.max(0, bitDepth);
        this.scanType = scanType == null || scanType.length() == 0 ? "unknown" : scanType;
        this.label = this.bitDepth | 0x1000000L | ("interlaced".equals(this.scanType) ? 2L : 1L) << 27;
        this.colorTransfer = colorTransfer == null ? UNKNOWN : colorTransfer;
        this.colorPrimaries = colorPrimaries == null ? UNKNOWN : colorPrimaries;
        this.colorSpace = colorSpace == null ? UNKNOWN : colorSpace;
        this.dolbyVision = dolbyVision;
        this.transferHint = "BT.2020".equals(this.colorPrimaries) && this.bitDepth >= 10 ? "PQ/HLG"
                : "BT.709".equals(this.colorPrimaries) || "BT.601".equals(this.colorPrimaries) ? this.colorPrimaries : UNKNOWN;
        boolean hdrTransfer = "PQ".equals(this.colorTransfer) || "HLG".equals(this.colorTransfer);
        // Only a stated transfer or Dolby Vision decides; otherwise the hint's HDR guess is marked.
        this.colorInferred = UNKNOWN.equals(this.colorTransfer) && !dolbyVision && !UNKNOWN.equals(transferHint);
        this.dynamicRange = hdrTransfer || dolbyVision || colorInferred && "PQ/HLG".equals(transferHint) ? "HDR"
                : UNKNOWN.equals(this.colorTransfer) && !colorInferred ? UNKNOWN : "SDR";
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
                "unknown".equals(scanType) ? other.scanType : scanType,
                UNKNOWN.equals(colorTransfer) ? other.colorTransfer : colorTransfer,
                UNKNOWN.equals(colorPrimaries) ? other.colorPrimaries : colorPrimaries,
                UNKNOWN.equals(colorSpace) ? other.colorSpace : colorSpace,
                dolbyVision || other.dolbyVision);
    }

    public String describe() {
        return String.format(Locale.US, "format=%s depth=%d scan=%s", formatName, bitDepth, scanType);
    }
}
