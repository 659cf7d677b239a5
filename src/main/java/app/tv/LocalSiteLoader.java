/*
 * Looks up the site plugin config for a site id off the UI thread and posts the result to the UI
 * thread. If no newer load generation has started, it posts a PlaybackToken. Any exception,
 * including a missing site, is posted as an error.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public final class LocalSiteLoader implements Runnable {
    public final SiteLoader host; public final String siteId, sourceUrl, referer, extra; public final int generation, requestId; public final SiteCallback loadCallback;
    public LocalSiteLoader(SiteLoader host, String siteId, int generation, int requestId, String sourceUrl, String referer, String extra, SiteCallback loadCallback) { this.host = host; this.siteId = siteId; this.generation = generation; this.requestId = requestId; this.sourceUrl = sourceUrl; this.referer = referer; this.extra = extra; this.loadCallback = loadCallback; }
    @Override public void run() {
        // start is used only for the elapsed time logged after a successful lookup.
        final long start = SystemClock.elapsedRealtime();
        try {
            SiteConfig p = CjsPlugin.findSite(siteId);
            if (p == null) throw new IOException("没有匹配该网页的在线站点插件");
            // A newer load request has superseded this one.
            if (generation != host.generation) return;
            final PlaybackToken token = new PlaybackToken(requestId, generation, sourceUrl, siteId, referer, extra, p, loadCallback);
            Log.i("CjsSiteResolver", "CJS local load site=" + p.name + " request=" + requestId + " elapsedMs=" + (SystemClock.elapsedRealtime() - start));
            // The trailing int tells TaskDispatcher which path this is: 4 here for a token, 5
            // below for an exception.
            host.activity.runOnUiThread(new TaskDispatcher(this, token, 4));
        } catch (Exception e) { host.activity.runOnUiThread(new TaskDispatcher(this, e, 5)); }
    }
}
