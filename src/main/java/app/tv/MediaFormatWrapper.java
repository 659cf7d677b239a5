package app.tv;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import events.PageListListener;

/**
 * Holds one object for another: the Wi-Fi lock of a cast lease, the local stream proxy a playlist is
 * read through (restoreOriginalUrl), or the WebSourceView that shows the browser bar's pages (the
 * bar's PageListListener).
 */
public final class MediaFormatWrapper implements PageListListener {
    public Object target;

    public MediaFormatWrapper(Object target) {
        this.target = target;
    }

    /**
     * A playlist line that points at the proxy (/proxy/ or /media/ on its own address) gets back
     * the upstream address it stands for; any other line is returned as it is.
     */
    public String restoreOriginalUrl(String line) {
        HlsPlayer proxy = (HlsPlayer) target;
        String base = "http://" + proxy.host + ":" + proxy.port();
        String encoded = null;
        if (line.startsWith(base + "/proxy/")) {
            encoded = line.substring(base.length() + 7);
        } else if (line.startsWith(base + "/media/")) {
            encoded = line.substring(base.length() + 7);
        }
        if (encoded == null) return line;
        // The encoded part ends at the extension (".m3u8", ".mp3") or the query, if any.
        int end = encoded.length();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '.' || c == '?' || c == '#' || c == '/') {
                end = i;
                break;
            }
        }
        try {
            return new String(Base64.decode(encoded.substring(0, end), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), HlsPlayer.CHARSET);
        } catch (IllegalArgumentException e) {
            return line;
        }
    }

    /** The page comes on screen: its kept WebView state is restored, else its address is loaded. */
    @Override
    public void onPageSelected(WebPageState page) {
        WebSourceView view = (WebSourceView) target;
        Bundle state = page.savedState;
        page.savedState = null;
        WebView webView = view.webView;
        if (state != null && webView != null && view.isActive() && webView.restoreState(state) != null) {
            view.currentUrl = page.url;
            view.setMultimediaPaused(false);
            return;
        }
        view.loadUrl(page.url);
    }

    /** A closed page keeps nothing. */
    @Override
    public void onPageRemoved(WebPageState page) {
        page.savedState = null;
        page.icon = null;
    }

    /** A suspended page that is on screen stops its media; a resumed one plays again. */
    @Override
    public void onPageChanged(WebPageState page) {
        WebSourceView view = (WebSourceView) target;
        if (!WebSourceView.isSameUrl(page.url, view.currentUrl())) return;
        view.setMultimediaPaused(page.suspended);
    }
}
