package app.tv;

import java.io.IOException;

/**
 * Where a CJS site request (MainActivity.loadSitePlugin) ends, on the UI thread: the resolved
 * stream is played for the channel (and kept in result, which the next request of the channel
 * passes along), progress is shown, a failure is shown over the channel.
 */
public final class SiteCallback {
    public final MainActivity activity;
    public final ChannelInfo2 channel;
    public final String script;
    public Object result;

    public SiteCallback(MainActivity activity, ChannelInfo2 channel, String script) {
        this.activity = activity;
        this.channel = channel;
        this.script = script;
    }

    public final void onResult(int requestId, String url) {
        result = url;
        activity.siteCallback = this;
        if (activity.isFinishing()) return;
        try {
            activity.playWithFallback(channel, url, false);
        } catch (IOException e) {
            onError(requestId, e.getMessage());
        }
    }

    public final void onStatus(int requestId, String message) {
        if (!activity.isFinishing()) activity.showStatusLine(message);
    }

    public final void onError(int requestId, String message) {
        if (activity.isFinishing()) return;
        activity.releasePlayer();
        activity.clearErrorOnUi();
        activity.showMessage(channel.name, message);
    }
}
