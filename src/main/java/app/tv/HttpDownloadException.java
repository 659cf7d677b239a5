package app.tv;

import java.io.IOException;

public final class HttpDownloadException extends IOException {
    /**
     * Kept so the status can be read without parsing the message.
     */
    public final int statusCode;

    public HttpDownloadException(int statusCode) {
        super(com.tencent.bugly.crashreport.a_2.b(statusCode, "插件下载失败：HTTP "));
        this.statusCode = statusCode;
    }
}
