package app.tv;

/** Tests on stream addresses. */
public final class StreamUrls {
    private StreamUrls() {
    }

    /** The address names an H.264 stream (avc, h264, h.264 in it, as describeCodec reads names). */
    public static boolean isH264Source(String url) {
        return "H.264".equals(MainActivity.describeCodec(url));
    }
}
