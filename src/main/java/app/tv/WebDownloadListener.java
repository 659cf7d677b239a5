/*
 * Watches WebView download starts for a WebSourceView; a URL that isUserScriptUrl accepts is
 * passed to the view's listener through onTitle when a listener is set, and every other download
 * is ignored.
 */
package app.tv;

import android.webkit.DownloadListener;

import java.util.regex.Pattern;

public final class WebDownloadListener implements DownloadListener {
    public final WebSourceView sourceView;
    public WebDownloadListener(WebSourceView sourceView) { this.sourceView = sourceView; }
    @Override public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) { Pattern pattern = WebSourceView.URL_PATTERN; WebSourceView view = sourceView; if (WebSourceView.isUserScriptUrl(url)) { PlayerEventListener listener = view.listener; if (listener != null) listener.onTitle(url); } }
}
