/*
 * Gives page JavaScript a cache keyed per source, backed by a CacheStore opened with the tab's
 * source id, and posts its status and error reports to the UI thread through StatusPoster. The
 * bridge is stale once the loader's generation moves on, another token becomes pending, or the
 * calling thread is interrupted.
 */
package app.tv;

import android.webkit.JavascriptInterface;

public final class JsCacheBridge extends JsBridge {
    public final SiteLoader host; public final PlaybackToken tab; public final CacheStore cache;
    public JsCacheBridge(SiteLoader host, PlaybackToken tab) {
        this.host = host; this.tab = tab; cache = new CacheStore(host.activity, tab.source.id);
    }
    /**
     * The token check is by identity, so only the exact PlaybackToken that is still pending keeps
     * this bridge live.
     */
    @Override public final boolean isStale() { return host.generation != tab.generation || host.pendingRequest != tab || Thread.currentThread().isInterrupted(); }
    /**
     * Both report methods use StatusPoster and differ only in its mode argument: 1 here, 0 for
     * status.
     */
    @Override public final void reportError(final String message) { host.activity.runOnUiThread(new StatusPoster(JsCacheBridge.this, message, 1)); }
    @Override public final void reportStatus(final String message) { host.activity.runOnUiThread(new StatusPoster(JsCacheBridge.this, message, 0)); }
    @Override @JavascriptInterface public String getCache(String key) { return cache.get(key); }
    @Override @JavascriptInterface public void setCache(String key, String data, double ttl) {
        cache.put(key, data, ttl);
    }
}
