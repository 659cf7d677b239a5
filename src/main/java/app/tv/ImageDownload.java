package app.tv;

/** An image the browser page offered for download: where to fetch it, with which headers, under which name. */
public final class ImageDownload {
    public final String url;
    public final String referer;
    public final String userAgent;
    public final String cookie;
    public final String fileName;

    public ImageDownload(String url, String referer, String userAgent, String cookie, String fileName) {
        this.url = url;
        this.referer = referer;
        this.userAgent = userAgent;
        this.cookie = cookie;
        this.fileName = fileName;
    }
}
