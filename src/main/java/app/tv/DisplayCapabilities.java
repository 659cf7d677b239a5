package app.tv;

import java.util.Locale;

/**
 * What the video's display can show, read by DisplayCapabilityReader (API 34+): whether it has
 * HDR modes, and its current HDR/SDR ratio (NaN when not known). known is false for
 * DisplayInfoCache.NONE, when nothing could be read.
 */
public final class DisplayCapabilities {
    public final boolean known;
    public final boolean hdr;
    public final float hdrSdrRatio;

    public DisplayCapabilities(boolean known, boolean hdr, float hdrSdrRatio) {
        this.known = known;
        this.hdr = hdr;
        this.hdrSdrRatio = hdrSdrRatio;
    }

    /** "unknown", "hdr" or "sdr", for the phone's statistics. */
    public final String getHdrStatus() {
        return !known ? "unknown" : hdr ? "hdr" : "sdr";
    }

    /** Short text for the on-screen statistics, e.g. "屏幕HDR 2.0x". */
    public final String summary() {
        String text = "\u5c4f\u5e55" + (!known ? "\u672a\u77e5" : hdr ? "HDR" : "SDR");
        return Float.isNaN(hdrSdrRatio) ? text : text + String.format(Locale.US, " %.1fx", hdrSdrRatio);
    }
}
