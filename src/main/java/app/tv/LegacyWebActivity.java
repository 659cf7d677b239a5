package app.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The legacy web page: a full-screen WebView showing the page given in the "url" extra. Requests
 * sent to it later (onNewIntent) carry an "id", an "action" and a "receiver" (ResultReceiver); each
 * is answered once through deliverResult with a Bundle holding "id", "error" (null on success) and
 * "json".
 * <ul>
 * <li>"clear-cache": clears the WebView caches, web storage and cookies.</li>
 * <li>"evaluate": runs the "script" extra in the page and answers with its JSON object.</li>
 * <li>"brightness": gives this window the screen brightness in the "brightness" extra (1..100).</li>
 * </ul>
 */
public final class LegacyWebActivity extends Activity {
    /** Number of requests received by this process. */
    public static int sequence;

    public WebView webView;
    public final SparseArray<ResultReceiver> receivers = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new JsDialogSuppressingClient());
        setContentView(webView);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return;
        String url = extras.getString("url");
        if (url != null && url.length() > 0 && !url.equals(webView.getUrl())) webView.loadUrl(url);
        String action = extras.getString("action");
        if (action == null) return;
        sequence++;
        ResultReceiver receiver = extras.getParcelable("receiver");
        if (receiver != null) receivers.put(extras.getInt("id"), receiver);
        if ("clear-cache".equals(action)) {
            webView.clearCache(true);
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(null);
            new LegacyWebCallback(this, extras, 0).onResult(null);
        } else if ("evaluate".equals(action) && Build.VERSION.SDK_INT >= 19) {
            String script = extras.getString("script", "");
            webView.evaluateJavascript(script, new EvaluateResult(new WebResponseHandler(this, extras)));
        } else if ("brightness".equals(action)) {
            BrightnessHelper.apply(this, extras.getInt("brightness", 100));
            new LegacyWebCallback(this, extras, 0).onResult(null);
        } else {
            new LegacyWebCallback(this, extras, 1).onResult("不支持的网页请求: " + action);
        }
    }

    /** Answers request id once; a request without a receiver, or already answered, is dropped. */
    public final void deliverResult(int id, String error, String json) {
        ResultReceiver receiver = receivers.get(id);
        if (receiver == null) return;
        receivers.remove(id);
        Bundle data = new Bundle();
        data.putInt("id", id);
        data.putString("error", error);
        data.putString("json", json);
        receiver.send(error == null ? RESULT_OK : RESULT_CANCELED, data);
    }

    @Override
    protected void onDestroy() {
        // Requests still open are answered, so no caller waits for a page that is gone.
        while (receivers.size() > 0) deliverResult(receivers.keyAt(0), "网页已关闭", null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Parses the script's result as a JSON object; anything else gives an empty object. */
    public static final class EvaluateResult implements ValueCallback<String> {
        public final ContextMenuCallback callback;

        public EvaluateResult(ContextMenuCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceiveValue(String value) {
            JSONObject result;
            try {
                result = new JSONObject(new JSONArray("[" + value + "]").optString(0, "{}"));
            } catch (Exception e) {
                result = new JSONObject();
            }
            callback.showContextMenu(result);
        }
    }
}
