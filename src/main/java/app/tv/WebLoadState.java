package app.tv;

import android.os.Build;
import android.webkit.WebView;

/**
 * Starts the page's video once per load: clicks a play button if the page shows one and plays the
 * first video, unmuted. Only for http(s) sources; local pages start nothing.
 */
public final class WebLoadState {
    public static final String START_SCRIPT = "(function(){var v=document.querySelector('video');"
            + "if(!v){var b=document.querySelector('[class*=play i],[id*=play i]');if(b&&b.click)b.click();return 'none';}"
            + "try{v.muted=false;var p=v.play();if(p&&p.catch)p.catch(function(){});}catch(e){}return 'started';})()";

    public final WebSourceView owner;
    public final WebView webView;
    public boolean started;

    public WebLoadState(WebSourceView owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    public static boolean shouldStart(String source) {
        return WebSourceView.isWebUrl(source) && !WebSourceView.isLocalUrl(source);
    }

    public final void start() {
        started = true;
        if (Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(START_SCRIPT, null);
        else webView.loadUrl("javascript:" + START_SCRIPT);
    }
}
