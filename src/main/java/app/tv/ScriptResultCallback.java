/*
 * Receives the JSON result of a script run in a WebView and applies it as the source view's
 * display state and derived playback.
 */
package app.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScriptResultCallback implements ValueCallback {
    public final WebSourceView view;
    public final long token;
    public final long serial;
    public final WebView webView;
    public ScriptResultCallback(WebSourceView view, long token, long serial, WebView webView) { this.view = view; this.token = token; this.serial = serial; this.webView = webView; }
    /**
     * The result is ignored unless load stamp, request serial and WebView all still match, so
     * replies from earlier loads cannot overwrite state. Null, unparsable or 300000-plus character
     * results become an empty object.
     */
    @Override public final void onReceiveValue(Object value) { String json = (String)value; if (token == view.loadStamp && serial == view.requestSerial && webView == view.webView) { view.loading = false; if (view.isReady()) { try { view.displayState = json == null || json.length() >= 300000 ? new JSONObject() : new JSONObject(json); } catch (JSONException ignored) { view.displayState = new JSONObject(); } view.playback = WebPlayback.from(view.displayState); } } }
}
