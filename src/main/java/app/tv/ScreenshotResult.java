package app.tv;

/** A saved screenshot: its preview (a JPEG data URL) and the full image size. */
public final class ScreenshotResult {
    public final String id;
    public final int width;
    public final int height;

    public ScreenshotResult(String id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }
}
