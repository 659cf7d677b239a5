package app.tv;

/**
 * What one screenshot copies: the video view, the bitmap size, the size the view shows it at,
 * and the playback session it was taken in (channelToken).
 */
public final class ScreenshotRequest {
    public final DirectVideoView host;
    public final int width;
    public final int height;
    public final int viewWidth;
    public final int viewHeight;
    public final int channelToken;

    public ScreenshotRequest(DirectVideoView host, int width, int height, int viewWidth,
            int viewHeight, int channelToken) {
        this.host = host;
        this.width = width;
        this.height = height;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.channelToken = channelToken;
    }

    /**
     * The same capture at no more than the size the view shows, keeping the frame's aspect: a
     * 3840x2160 frame in a 1920x1080 view gives 1920x1080. A frame already within the view, or an
     * unmeasured view, is kept as it is.
     */
    public final ScreenshotRequest crop() {
        if (viewWidth <= 0 || viewHeight <= 0 || width <= viewWidth && height <= viewHeight) return this;
        float ratio = Math.min(viewWidth / (float) width, viewHeight / (float) height);
        return new ScreenshotRequest(host, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), viewWidth, viewHeight, channelToken);
    }
}
