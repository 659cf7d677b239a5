/*
 * Static helpers that enable third-party cookies for a WebView and set mixed content to
 * compatibility mode.
 */
package app.tv;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class WebViewConfigurer {
    public static void acceptThirdPartyCookies(CookieManager c, WebView w) {
        c.setAcceptThirdPartyCookies(w, true);
    }

    public static void allowMixedSecureContent(WebSettings s) {
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
}
