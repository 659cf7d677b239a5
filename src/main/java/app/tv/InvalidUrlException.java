/*
 * IOException for a source URL that failed URI parsing; it keeps the parse error as cause and
 * replaces a null source with a placeholder.
 */
package app.tv;

import java.io.IOException;
import java.net.URISyntaxException;

public final class InvalidUrlException extends IOException {
    public final String source;
    public final String url;

    public InvalidUrlException(String source, String url, URISyntaxException cause) {
        super("源地址格式错误：" + url, cause);
        this.source = source == null ? "（空地址）" : source;
        this.url = url;
    }
}
