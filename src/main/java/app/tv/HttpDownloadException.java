/*
 * An IOException for a failed plugin download that keeps the HTTP status code for callers.
 */
package app.tv;

import java.io.IOException;

public final class HttpDownloadException extends IOException {
    public final int statusCode;

    public HttpDownloadException(int statusCode) {
        super("插件下载失败：HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
