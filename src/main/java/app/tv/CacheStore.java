package app.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small synchronous KV store with per-key expiry, backed by SharedPreferences.
 * 值键带 {@code v:} 前缀、过期时间键带 {@code e:} 前缀；直接传入 SharedPreferences 时，
 * 值键即原键，过期时间键为原键加 {@code __expires} 后缀。
 */
public final class CacheStore {
    public final SharedPreferences prefs;

    /** SharedPreferences 文件名前缀，后接命名空间。 */
    private static final String SP_PREFIX = "cjs-ku9-cache-";
    public final boolean rawKeys;

    /**
     * Each namespace gets its own private preferences file.
     */
    public CacheStore(MainActivity ctx, String namespace) {
        this.prefs = ctx.getSharedPreferences(SP_PREFIX + namespace, Context.MODE_PRIVATE);
        this.rawKeys = false;
    }

    public CacheStore(SharedPreferences sp) {
        this.prefs = sp;
        this.rawKeys = true;
    }

    public String valueKey(String k) {
        return rawKeys ? k : "v:" + k;
    }

    public String expiryKey(String k) {
        return rawKeys ? k + "__expires" : "e:" + k;
    }

    /** Get string or empty. Returns {@code ""} when key missing or TTL expired. */
    public String get(String k) {
        String eKey = expiryKey(k);
        long expMs = prefs.getLong(eKey, 0);
        // An expiry of 0 means no expiry, and an expiry equal to now already counts as expired.
        // Expired entries are removed with asynchronous apply().
        if (expMs > 0 && expMs <= System.currentTimeMillis()) {
            prefs.edit().remove(valueKey(k)).remove(expiryKey(k)).apply();
            return "";
        }
        return prefs.getString(valueKey(k), "");
    }

    /**
     * Put value with TTL.
     *
     * @param ttlMs time to live in ms; 0 or less = never expire
     */
    public void put(String k, String v, double ttlMs) {
        long now = System.currentTimeMillis();
        // The sum is capped at Long.MAX_VALUE, and fractional milliseconds are dropped. A NaN or
        // non-positive TTL stores 0, which never expires.
        long expAt = ttlMs > 0
                ? now + Math.min(Long.MAX_VALUE - now, (long) ttlMs)
                : 0;
        // A null value is stored as "". Writing expiry 0 also clears any earlier expiry for the
        // key.
        prefs.edit()
                .putString(valueKey(k), v != null ? v : "")
                .putLong(expiryKey(k), expAt)
                .apply();
    }

}
