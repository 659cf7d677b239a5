/*
 * Opens the management page named by the "management_url" extra in a WebView that exposes
 * NativeBridge to the page as "NtvNative", and finishes at once when that extra is missing or
 * empty. refresh either reloads the current WebView or, after a crash or retry, tears it down and
 * builds a new one with new bridge and client objects. handleFailure swaps in a retry screen, and
 * openChooser, onActivityResult and cancelPendingChooser share fileCallback so each file request
 * is answered at most once. The static instances map lets onReceiverClaimed close every open
 * screen, and the lifecycle methods pause, resume and finally post the WebView's teardown.
 */
package app.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * 管理界面 — 触屏设备上用 WebView 打开本机管理服务的网页 (intent extra "management_url"),
 * 网页通过 JS 接口 "NtvNative" (NativeBridge) 调用震动、陀螺仪、截屏、返回等本机功能.
 */
public final class ManagementActivity extends Activity {
    /** Live management screens; the values are unused. */
    public static final WeakHashMap<ManagementActivity, Boolean> instances = new WeakHashMap<>();
    /**
     * Request code for the file picker; onActivityResult ignores results carrying any other code.
     */
    public static final int CHOOSER_REQUEST = 4603;

    /**
     * Main-thread handler that onDestroy uses to post the detached WebView's teardown for a later
     * turn of the loop.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public NativeBridge nativeBridge;
    public WebViewClient webBridge;
    public FileChooserClient webCallback;
    /**
     * Holds the retry layout while it is shown; refresh clears it once a new WebView is in place.
     */
    public View fallbackView;
    /** The page the activity was opened with, e.g. http://127.0.0.1:9966/index.html. */
    public String baseUrl = "";
    public String launchSource = "";
    public boolean reopenMain;
    public int crashCount;
    public boolean autoReopen;
    /**
     * When positive, refresh adds it to the URL as an "offset" query parameter.
     */
    public int offset;
    /**
     * Forces refresh to rebuild the WebView; without it, an existing WebView only reloads baseUrl.
     */
    public boolean refreshRequested;
    public boolean orientationLocked;
    public boolean requestedState;
    public boolean systemDark;
    public boolean screenshotPending;
    public boolean capturing;
    public boolean permissionRequested;
    public boolean remoteEnabled;
    public boolean remoteConnected;
    public String screenshotPreview;
    public byte[] lastScreenshot;
    /**
     * Pending answer for the page's file request; every path clears it before calling it, so it is
     * answered once.
     */
    public ValueCallback<Uri> fileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the empty-URL check, so even a screen that finishes at once is in the
        // map until onDestroy removes it.
        instances.put(this, Boolean.TRUE);
        Intent intent = getIntent();
        String url = intent == null ? null : intent.getStringExtra("management_url");
        baseUrl = url == null ? "" : url;
        String source = intent == null ? null : intent.getStringExtra("launch_source");
        launchSource = source == null ? "main" : source;
        systemDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Checked against baseUrl itself, so it is true only when baseUrl is an http URL; an empty
        // baseUrl gives false.
        remoteEnabled = isLocalPage(baseUrl);
        // A missing launch_source counts as "main", so by default the screen was opened from the
        // player.
        reopenMain = "main".equals(launchSource);
        if (baseUrl.length() == 0) {
            finish();
            return;
        }
        refresh();
    }

    /** Builds a fresh WebView and loads the management page from offset 0 (after a crash or a retry). */
    public final void refresh() {
        if (isFinishing()) {
            return;
        }
        // Fast path: the same WebView and bridge are kept and the page is simply loaded again from
        // baseUrl.
        if (webView != null && !refreshRequested) {
            webView.loadUrl(baseUrl);
            return;
        }
        refreshRequested = false;
        WebView old = webView;
        // The old view is removed from its parent and destroyed before a new one is created, so
        // only one WebView is ever live.
        if (old != null) {
            ViewGroup parent = (ViewGroup) old.getParent();
            if (parent != null) parent.removeView(old);
            old.destroy();
        }
        // The bridge is replaced below, so the old one's sensor is unregistered first.
        if (nativeBridge != null) nativeBridge.unregisterSensor();
        WebView view;
        try {
            view = new WebView(this);
        } catch (RuntimeException e) {
            handleFailure();
            return;
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        nativeBridge = new NativeBridge(this);
        webBridge = new ManagementClient(this);
        webCallback = new FileChooserClient(this);
        view.setWebViewClient(webBridge);
        view.setWebChromeClient(webCallback);
        view.addJavascriptInterface(nativeBridge, "NtvNative");
        webView = view;
        fallbackView = null;
        setContentView(view);
        view.loadUrl(offset > 0 ? baseUrl + (baseUrl.indexOf('?') >= 0 ? "&" : "?") + "offset=" + offset : baseUrl);
    }

    public final void refreshPage() {
        if (webView != null) webView.reload();
    }

    /** Pages of the management server itself (same scheme, host and port as baseUrl). */
    public final boolean isLocalPage(String url) {
        if (url == null || baseUrl.length() == 0) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        return "http".equalsIgnoreCase(page.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /** Returning to the player is only offered when the page was opened from the player. */
    public final boolean canReturnTo(String source) {
        return "main".equals(source) && !isFinishing() && ActivityHolder.getActivity() != null;
    }

    /** The page could not be shown: offer a retry button. */
    public final void handleFailure() {
        if (isFinishing()) return;
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        android.widget.TextView label = new android.widget.TextView(this);
        label.setText("管理界面加载失败");
        label.setTextSize(18);
        label.setGravity(android.view.Gravity.CENTER);
        layout.addView(label);
        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("重新打开管理界面");
        // Both buttons share one listener class; the second constructor argument tells their
        // actions apart.
        retry.setOnClickListener(new ManagementClickListener(this, 0));
        layout.addView(retry);
        android.widget.Button close = new android.widget.Button(this);
        close.setText("关闭");
        close.setOnClickListener(new ManagementClickListener(this, 1));
        layout.addView(close);
        fallbackView = layout;
        setContentView(layout);
    }

    /** Applies the page's dark/light request to the window background. */
    public final void applyRequestedState() {
        // requestedState true gives the dark background, false the light one; the WebView gets the
        // same color so no other shade shows through while a page loads.
        int color = requestedState ? 0xFF16181C : 0xFFF7F7F8;
        getWindow().getDecorView().setBackgroundColor(color);
        if (webView != null) webView.setBackgroundColor(color);
    }

    public final void cancelPendingChooser() {
        // Cleared before the call, so a repeated cancel does nothing; null tells the page that no
        // file was chosen.
        ValueCallback<Uri> callback = fileCallback;
        fileCallback = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    /** Opens the system file picker for the given accept types (MIME types or extensions). */
    public static void openChooser(ManagementActivity activity, String[] accept) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> types = new ArrayList<>();
        if (accept != null) {
            for (String value : accept) {
                // Only entries with a '/' after their first character are kept as MIME types, so
                // extensions such as ".png" are dropped.
                if (value != null && value.indexOf('/') > 0) types.add(value.trim());
            }
        }
        intent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1 && Build.VERSION.SDK_INT >= 19) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), CHOOSER_REQUEST);
        } catch (RuntimeException e) {
            activity.cancelPendingChooser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSER_REQUEST) return;
        ValueCallback<Uri> callback = fileCallback;
        fileCallback = null;
        if (callback != null) {
            // A cancelled pick or a result without data answers null.
            callback.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    /**
     * Reads a saved screenshot's size and makes a small JPEG preview as a data URL; null when the
     * bytes are not an image.
     */
    public static ScreenshotResult parseScreenshot(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the image's width and height without allocating pixels; bytes
        // that are not an image leave them at zero or below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 480) sample *= 2;
        options.inSampleSize = sample;
        Bitmap preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (preview == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The preview bitmap is freed right after compression, since only the JPEG bytes are kept.
        preview.recycle();
        String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        // The reported size is the full image's, not the preview's.
        return new ScreenshotResult(dataUrl, bounds.outWidth, bounds.outHeight);
    }

    /** Another controller claimed this device: open management screens close. */
    public static void onReceiverClaimed() {
        // Loops over a copy of the keys, since the map can change while screens finish.
        for (ManagementActivity activity : new ArrayList<>(instances.keySet())) {
            if (activity != null && !activity.isFinishing()) activity.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // remoteConnected is true only between onResume and onPause.
        remoteConnected = true;
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        remoteConnected = false;
        // The sensor is released whenever the screen leaves the foreground.
        if (nativeBridge != null) nativeBridge.unregisterSensor();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and only closes the screen when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        instances.remove(this);
        // Any open file request is answered before the screen goes away.
        cancelPendingChooser();
        if (nativeBridge != null) nativeBridge.unregisterSensor();
        WebView view = webView;
        // webView is set to null first, so any later call on this activity skips the destroyed
        // view.
        webView = null;
        if (view != null) {
            // The page loses access to the bridge right away; the view itself is handed to a
            // posted task.
            view.removeJavascriptInterface("NtvNative");
            handler.post(new TaskDispatcher(view, new boolean[]{false}, 27));
        }
        super.onDestroy();
    }

    /** Keeps the management pages inside this WebView and reports a crashed renderer. */
    public static final class ManagementClient extends WebViewClient {
        public final ManagementActivity activity;

        public ManagementClient(ManagementActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Management pages stay in this WebView; any other URL goes to an outside app, and
            // true is returned even when no app can open it, so the WebView never loads it.
            if (activity.isLocalPage(url)) return false;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException ignored) {
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only an error for the current view's own page URL triggers the retry screen; errors
            // from old views or from sub-resources are ignored.
            if (view == activity.webView && failingUrl != null && failingUrl.equals(view.getUrl())) {
                activity.handleFailure();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
            // Passes the view and whether its renderer crashed to ViewListenerAdapter; returning
            // true tells the WebView that the app has handled the lost renderer.
            new ViewListenerAdapter(activity, 2).onRenderProcessGone(view, detail != null && detail.didCrash());
            return true;
        }
    }
}
