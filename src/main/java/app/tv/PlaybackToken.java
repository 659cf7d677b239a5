package app.tv;

import android.content.Context;

import org.json.JSONObject;

/**
 * One CJS site request (LocalSiteLoader): the page to resolve with its site, the quality asked
 * for (the "resolution_mode" setting: high, medium or low) and the site's configuration for it
 * (options), the key of its cached answer, and, once SiteLoader.resolve has run, the site's
 * script (result). loadCallback hears the outcome.
 */
public final class PlaybackToken {
    public final int requestId;
    public final int generation;
    public final String label;
    public final String pageUrl;
    public final String playSource;
    public final String previousResult;
    public final SiteConfig source;
    public final SiteCallback loadCallback;
    public final String quality;
    public final String cacheKey;
    public final JSONObject options;
    public volatile String result;

    public PlaybackToken(int requestId, int generation, String label, String pageUrl, String playSource,
            String previousResult, SiteConfig source, SiteCallback loadCallback) {
        this.requestId = requestId;
        this.generation = generation;
        this.label = label;
        this.pageUrl = pageUrl;
        this.playSource = playSource;
        this.previousResult = previousResult;
        this.source = source;
        this.loadCallback = loadCallback;
        Context context = CjsPlugin.appContext;
        String mode = context == null ? "high" : context.getSharedPreferences("tv_player", Context.MODE_PRIVATE).getString("resolution_mode", "high");
        quality = "medium".equals(mode) || "low".equals(mode) ? mode : "high";
        cacheKey = source.id + ":" + quality + ":" + pageUrl;
        JSONObject config = CjsPlugin.isJsonSource(pageUrl) ? source.jsonConfig : source.legacyConfig;
        JSONObject qualities = config.optJSONObject("qualities");
        JSONObject chosen = qualities == null ? null : qualities.optJSONObject(quality);
        options = chosen == null ? new JSONObject() : chosen;
    }
}
