package web;

import android.os.Build;
import android.webkit.WebView;

/** Runs a script in a page: evaluateJavascript from API 19, a javascript: URL before. */
public final class ScriptBridge {

    public static void evaluate(WebView view, String script) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl("javascript:" + script);
        }
    }
}
