package app.tv;

/**
 * Decode hint for one source: the picture size, codec, bit depth, scan type and frame rate last
 * seen for it. origin tells where the hint came from (0 a background probe, 1 real playback);
 * updated is the wall-clock time it was taken.
 */
public final class ChannelProbe {
    public final int width;
    public final int height;
    public final String codec;
    public final int depth;
    public final String scan;
    public final float fps;
    public final int origin;
    public final long updated;

    public ChannelProbe(int width, int height, String codec, int depth, String scan, float fps, int origin, long updated) {
        this.width = width;
        this.height = height;
        this.codec = codec == null ? "" : codec;
        this.depth = depth;
        this.scan = scan == null ? "unknown" : scan;
        this.fps = fps;
        this.origin = origin;
        this.updated = updated;
    }

    /** The same hint with the codec given first, as a probe result lists it. */
    public ChannelProbe(String codec, int width, int height, int depth, String scan, float fps, int origin, long updated) {
        this(width, height, codec, depth, scan, fps, origin, updated);
    }

    /** A stored hint is usable only with every value present. */
    public boolean isComplete() {
        return isValid() && depth > 0 && !"unknown".equals(scan);
    }

    /** A hint worth keeping: a real picture size, a codec name and a frame rate. */
    public boolean isValid() {
        return width > 0 && height > 0 && codec.length() > 0 && fps > 0.0f;
    }

    /** Same picture, codec, depth and scan; the frame rate may differ by under 0.5. */
    public boolean matches(ChannelProbe other) {
        return other != null && width == other.width && height == other.height && codec.equals(other.codec)
                && depth == other.depth && scan.equals(other.scan) && Math.abs(fps - other.fps) < 0.5f;
    }

    /**
     * For two hints of the same origin: true when this one adds nothing over the stored other, so
     * saveHint keeps the other: the other is complete and this one is not, or this one says the
     * same and is not newer.
     */
    public boolean isNoBetterThan(ChannelProbe other) {
        if (isComplete() != other.isComplete()) {
            return other.isComplete();
        }
        return matches(other) && updated <= other.updated;
    }
}
