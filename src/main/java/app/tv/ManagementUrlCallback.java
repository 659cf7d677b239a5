/*
 * Handles the string result of a script run in ManagementActivity's WebView. Results are dropped
 * once the activity is finishing or the WebView is on another URL. "false" finishes the activity
 * and "true" does nothing. Anything else, null included, goes to handleFailure.
 */
package app.tv;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class ManagementUrlCallback implements ValueCallback {
    public final ManagementActivity activity;
    public final String url;

    public ManagementUrlCallback(ManagementActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String u = (String) value;
        if (activity.isFinishing() || activity.webView == null || !TextUtils.equals(url, activity.webView.getUrl())) {
            return;
        }
        if ("false".equals(u)) {
            activity.finish();
        } else if (!"true".equals(u)) {
            activity.handleFailure();
        }
    }
}
