package app.tv;

import android.os.Build;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Preference keys derived from long values (URLs, decoder fingerprints), track preference keys,
 * the list width factor, and the page polyfills every web page gets.
 */
public abstract class KeyHasher {
    /** Read once per activity start; negative until read. */
    public static float listWidthFactor = -1.0F;

    public static final String POLYFILL = "(function(){if(window.__ntvPolyfill)return;window.__ntvPolyfill=1;"
            + "var E=Element.prototype,D=document;"
            + "if(!E.requestFullscreen)E.requestFullscreen=E.webkitRequestFullscreen||E.webkitRequestFullScreen||function(){};"
            + "if(!D.exitFullscreen)D.exitFullscreen=D.webkitExitFullscreen||D.webkitCancelFullScreen||function(){};"
            + "if(!('fullscreenElement' in D))Object.defineProperty(D,'fullscreenElement',{get:function(){return D.webkitFullscreenElement||D.webkitCurrentFullScreenElement||null;}});"
            + "})()";

    public static void initialize() {
        listWidthFactor = -1.0F;
    }

    /**
     * The setting as a number; a missing or malformed value gives 0.
     */
    public static float readFloat(String value) {
        try {
            return value == null ? 0.0F : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0.0F;
        }
    }

    /**
     * prefix, an underscore and the first 32 hex digits of the value's SHA-256.
     */
    public static String hash(String prefix, String value) {
        try {
            StringBuilder out = new StringBuilder(prefix).append('_');
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((value == null ? "" : value).getBytes("UTF-8"));
            for (int i = 0; i < 16; i++) out.append(String.format(Locale.US, "%02x", digest[i] & 255));
            return out.toString();
        } catch (Exception e) {
            return prefix + "_" + Integer.toHexString((value == null ? "" : value).hashCode());
        }
    }

    public static String subtitleKey(String language, String info) {
        return trackKey("subtitle", language, info);
    }

    public static String audioKey(String language, String info) {
        return trackKey("audio", language, info);
    }

    /**
     * kind:language|info, language lower-cased, so the same track of another stream matches.
     */
    public static String trackKey(String kind, String language, String info) {
        return kind + ":" + (language == null ? "" : language.trim().toLowerCase(Locale.US)) + "|" + (info == null ? "" : info.trim());
    }

    public static void prepare(WebView view) {
        if (Build.VERSION.SDK_INT >= 19) view.evaluateJavascript(POLYFILL, null);
        else view.loadUrl("javascript:" + POLYFILL);
    }
}
