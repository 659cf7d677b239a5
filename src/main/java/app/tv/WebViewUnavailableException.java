/*
 * Unchecked exception that wraps the cause with a fixed Chinese message telling the user to
 * install or update the system WebView.
 */
package app.tv;

public final class WebViewUnavailableException extends RuntimeException {
    public WebViewUnavailableException(Throwable cause) {
        super("系统 WebView 不可用，请安装或更新系统 WebView 后重启应用；仍可播放普通频道", cause);
    }
}
