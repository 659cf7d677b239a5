package app.tv;

/**
 * The packed video format hashed into a decoder hint key ("interlaced_class_v2"): the bit depth,
 * bit 24 set, and the scan in bits 27.. (1 progressive, 2 interlaced). NONE is no format.
 */
public final class VideoFormatKey {
    public static final VideoFormatKey NONE = new VideoFormatKey(0L);

    public final long value;

    public VideoFormatKey(long value) {
        this.value = value;
    }
}
