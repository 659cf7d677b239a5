package app.tv;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scheduler.ScheduledTask;

/**
 * Keeps a plug-in's media page ("ntv-channel-media") fitted: the chosen browser identity and page
 * size, and the page's video scrolled into view a moment after each change.
 */
public final class ScrollHelper implements Runnable {
    public static final Pattern CHROME_VERSION = Pattern.compile("Chrome/([0-9.]+)");
    /** The page reports that its video is in view. */
    public static final String SCROLL_SCRIPT = "(function(){var v=document.querySelector('video');"
            + "if(!v)return 'none';v.scrollIntoView({block:'center',inline:'center'});return 'done';})()";

    public final WebView webView;
    public ScheduledTask scheduledTask;
    public boolean scrolling;
    public boolean busy;
    public String userAgentMode = "windows";
    public String defaultUserAgent;
    public String browserVersion = "native";
    public int pageWidth;
    public int pageHeight;
    public float zoom = 1.0f;

    public ScrollHelper(WebView webView) {
        this.webView = webView;
    }

    /**
     * A scroll is due until the page reported its video in view (state 1).
     */
    public static boolean needsScroll(int scrollState) {
        return scrollState != 1;
    }

    public static String chromeVersion(String defaultUserAgent, String version) {
        if (version != null && !"native".equals(version) && version.length() > 0) return version;
        Matcher m = CHROME_VERSION.matcher(defaultUserAgent == null ? "" : defaultUserAgent);
        return m.find() ? m.group(1) : "120.0.0.0";
    }

    /**
     * Safari on an iPad. "native" keeps iPadOS 17.
     */
    public static String ipadUserAgent(String defaultUserAgent, String version) {
        String os = version == null || "native".equals(version) || version.length() == 0 ? "17.0" : version;
        return "Mozilla/5.0 (iPad; CPU OS " + os.replace('.', '_') + " like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/"
                + os + " Mobile/15E148 Safari/604.1";
    }

    /**
     * Desktop Chrome on Windows, macOS or Linux, or Chrome on Android; the Chrome version is the
     * WebView's own unless one is chosen.
     */
    public static String userAgentFor(String mode, String defaultUserAgent, String version) {
        String chrome = chromeVersion(defaultUserAgent, version);
        String platform;
        switch (mode == null ? "" : mode.toLowerCase(Locale.US)) {
            case "mac": platform = "Macintosh; Intel Mac OS X 10_15_7"; break;
            case "linux": platform = "X11; Linux x86_64"; break;
            case "android": platform = "Linux; Android " + Build.VERSION.RELEASE + "; K"; break;
            default: platform = "Windows NT 10.0; Win64; x64"; break;
        }
        return "Mozilla/5.0 (" + platform + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + chrome
                + ("android".equalsIgnoreCase(mode) ? " Mobile" : "") + " Safari/537.36";
    }

    public final void configure(String mode, String defaultUserAgent, String version, int width, int height, float zoom) {
        this.userAgentMode = mode;
        this.defaultUserAgent = defaultUserAgent;
        this.browserVersion = version;
        this.pageWidth = width;
        this.pageHeight = height;
        this.zoom = zoom;
    }

    /**
     * Schedules one scroll pass 300 ms on, replacing a pass still waiting.
     */
    public final void apply() {
        ScheduledTask pending = scheduledTask;
        if (pending != null) pending.handle.remove();
        scrolling = true;
        scheduledTask = new ScheduledTask(webView, this, 300L);
    }

    @Override
    public final void run() {
        scheduledTask = null;
        if (!scrolling) return;
        scrolling = false;
        start();
    }

    /**
     * Scrolls the page's video into view; busy until the page answered.
     */
    public final void start() {
        if (busy) return;
        busy = true;
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(SCROLL_SCRIPT, new ScrollResult(this));
        } else {
            webView.loadUrl("javascript:" + SCROLL_SCRIPT);
            busy = false;
        }
    }

    public static final class ScrollResult implements ValueCallback<String> {
        public final ScrollHelper helper;

        public ScrollResult(ScrollHelper helper) {
            this.helper = helper;
        }

        @Override
        public final void onReceiveValue(String value) {
            helper.busy = false;
        }
    }
}
