/*
 * Deferred task that reports the page's id, cookie URL, chosen URL, user agent and cookies to the
 * view's listener. It reports only while the view still matches the state captured at scheduling.
 */
package app.tv;

import android.webkit.CookieManager;
import android.webkit.WebView;

public final class PageInfoTask implements Runnable {
    public final WebSourceView view;public final WebView webView;public final WebSourceClient listener;
    public final int requestId;public final long timestamp;public final String preferredUrl;public final String cookieUrl;
    public PageInfoTask(WebSourceView view,WebView webView,WebSourceClient listener,int requestId,long timestamp,String preferredUrl,String cookieUrl){
        this.view=view;this.webView=webView;this.listener=listener;this.requestId=requestId;this.timestamp=timestamp;this.preferredUrl=preferredUrl;this.cookieUrl=cookieUrl;
    }
    @Override public void run() {
        // A destroy, a deactivation, a new WebView or client, a different source index or load
        // stamp, or a missing listener makes the run stale, and it does nothing.
        if(view.destroyed||!view.active||webView!=view.webView||listener!=view.client||requestId!=view.sourceIndex||timestamp!=view.loadStamp||view.listener==null)return;
        String visible=view.webView.getUrl();if(visible==null||visible.startsWith("about:"))visible=view.source;
        // The preferred URL is used only when it is usable. Otherwise the visible URL is used,
        // with null or about: pages replaced by the view's source.
        String url=preferredUrl!=null&&WebSourceView.isUsableUrl(preferredUrl)?preferredUrl:visible;
        // Cookies are read for cookieUrl, not for the URL being reported.
        String cookie=CookieManager.getInstance().getCookie(cookieUrl);
        view.listener.onInfo(requestId,cookieUrl,url,view.webView.getSettings().getUserAgentString(),cookie);
    }
}
