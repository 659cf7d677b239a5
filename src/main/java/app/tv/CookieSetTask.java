/*
 * Runnable that keeps a URL and a cookie string and, when run, sets that cookie for the URL
 * through the shared WebView CookieManager.
 */
package app.tv;

import android.webkit.CookieManager;

/** Simple Runnable that calls {@link CookieManager#setCookie(String, String)}. */
public final class CookieSetTask implements Runnable {
    public final int id;
    public final String url;
    public final String cookie;

    public CookieSetTask(int id, String url, String cookie) {
        this.id = id;
        this.url = url;
        this.cookie = cookie;
    }

    @Override
    public void run() {
        CookieManager.getInstance().setCookie(url, cookie);
    }
}
