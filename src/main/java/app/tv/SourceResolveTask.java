/*
 * Resolves one source URL on the current worker thread and hands the outcome to the UI thread.
 * Only http and https URLs go through SourceUtils.resolve, whose result replaces the URL and the
 * playable, stream and proxy flags. Other URLs stay unchanged, with stream and proxy off. A failed
 * resolve is logged and reported through TimedTextTask instead of starting playback.
 */
package app.tv;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SourceResolveTask implements Runnable {
    public final ChannelInfo2 listener;
    public final MainActivity activity;
    public final int index;
    public final String sourceUrl;
    public final boolean allowRetry;

    public SourceResolveTask(
            MainActivity activity,
            String u,
            boolean allowRetry,
            int requestId,
            ChannelInfo2 requestSession) {
        this.activity = activity;
        this.sourceUrl = u;
        this.allowRetry = allowRetry;
        this.index = requestId;
        this.listener = requestSession;
    }

    @Override
    public final void run() {
        Thread worker = Thread.currentThread();
        Activity activity = this.activity;
        String resolvedSourceUrl = this.sourceUrl;
        // For URLs that are not resolved, playable requires both allowRetry and a direct-media
        // URL.
        boolean sourcePlayable = this.allowRetry && MainActivity.isDirectMediaUrl(
                  resolvedSourceUrl
          );

        ResolvedSource resolvedSource = null;
        boolean streamMode = false;
        boolean proxyMode = false;
        Pattern urlPattern = SourceUtils.URL_PATTERN;
        if (resolvedSourceUrl.toLowerCase(Locale.US).startsWith("http://")
                || resolvedSourceUrl.toLowerCase(Locale.US).startsWith("https://")) {
            try {
                resolvedSource = SourceUtils.resolve(resolvedSourceUrl);
                resolvedSourceUrl = resolvedSource.resolvedUrl;
                sourcePlayable = resolvedSource.isPlayable;
                streamMode = resolvedSource.isStream;
                proxyMode = resolvedSource.isProxied;
            } catch (IOException exception) {
                Log.w("MainActivity", "Unable to resolve dynamic source " + resolvedSourceUrl + ": " + exception, exception);
                activity.runOnUiThread(
                          new TimedTextTask(this, worker, exception, 7)
                );
                // After a failed resolve PlaybackStartTask is not posted.
                return;
            }
        }

        activity.runOnUiThread(
                new PlaybackStartTask(
                        this, worker, resolvedSource, streamMode, resolvedSourceUrl, proxyMode, sourcePlayable
                )
        );
    }
}
