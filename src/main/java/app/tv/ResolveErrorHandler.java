/*
 * Handles a failed stream resolve for a channel on MainActivity. Errors tagged with a session
 * other than the activity's current one are dropped. If the primary source has a URL, playback
 * switches to the fallback source at its index. Otherwise the error is either reported as a
 * playback error or ends playback with a message.
 */
package app.tv;

import android.util.Log;

public final class ResolveErrorHandler {
    public final MainActivity activity;
    public final ChannelInfo2 primarySource;
    public final ChannelInfo2 fallbackSource;
    public final int fallbackIndex;

    public ResolveErrorHandler(MainActivity activity, ChannelInfo2 primarySource,
                        ChannelInfo2 fallbackSource, int fallbackIndex) {
        this.activity = activity;
        this.primarySource = primarySource;
        this.fallbackSource = fallbackSource;
        this.fallbackIndex = fallbackIndex;
    }

    public final void onResolveError(int session, String message) {
        // Ignore errors from a resolve that belongs to an outdated session
        if (session != this.activity.currentSession) {
            return;
        }
        if (this.primarySource.url != null) {
            Log.w("MainActivity", "Falling back to VDN for " + this.fallbackSource.name + ": " + message);
            this.activity.playChannel(this.fallbackSource, this.fallbackIndex);
            return;
        }
        // Player state 3 with distinct sources goes to handlePlaybackError. Every other case
        // releases the player, clears the error display and shows a message.
        if (this.activity.getPlayerState() == 3
                && this.primarySource != this.fallbackSource) {
            Log.w("MainActivity", "Embedded YSP resolve failed for " + this.fallbackSource.name + ": " + message);
            this.activity.handlePlaybackError("央视频解析失败", message);
        } else {
            Log.w("MainActivity", "YSP resolve failed for " + this.fallbackSource.name + ": " + message);
            this.activity.releasePlayer();
            this.activity.clearErrorOnUi();
            this.activity.showMessage(this.fallbackSource.name, "央视频源解析失败: " + message);
        }
    }
}
