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

    /**
     * How well a track fits a remembered trackKey (any kind): 3 when language and info both
     * match, 2 for the language alone, 1 for the info alone, 0 for no match.
     */
    public static int matchScore(String preferred, String language, String info) {
        if (preferred == null) return 0;
        int colon = preferred.indexOf(':');
        int bar = preferred.indexOf('|', colon + 1);
        if (colon < 0 || bar < 0) return 0;
        String wantLanguage = preferred.substring(colon + 1, bar);
        String wantInfo = preferred.substring(bar + 1);
        String lang = language == null ? "" : language.trim().toLowerCase(Locale.US);
        String inf = info == null ? "" : info.trim();
        boolean langMatch = wantLanguage.length() > 0 && wantLanguage.equals(lang);
        boolean infoMatch = wantInfo.length() > 0 && wantInfo.equals(inf);
        return langMatch && infoMatch ? 3 : langMatch ? 2 : infoMatch ? 1 : 0;
    }

    public static void prepare(WebView view) {
        if (Build.VERSION.SDK_INT >= 19) view.evaluateJavascript(POLYFILL, null);
        else view.loadUrl("javascript:" + POLYFILL);
    }
}
