/*
 * Deferred decoder switch for the main activity. It first confirms that the player, session, auto
 * decode mode and stats player captured when it was scheduled are still current. It then waits for
 * playback to reach a threshold position, records or clears a decoder hint, shows a toast and
 * restarts the track through playWithFallback with software or hardware decoding. Every exit
 * clears pendingDecoderSwitch except the path that reposts, and a failed restart resets the staged
 * seek and shows an error.
 */
package app.tv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public final class SoftwareFallbackTask implements Runnable {
    public final MainActivity activity;
    public final tv.danmaku.ijk.media.player.AbstractMediaPlayer player;
    public final int sessionId;
    public final HlsPlayer playbackToken;
    public final long thresholdPosition;
    public final long deadline;
    public final boolean restoreHardware;
    public final float fpsLimit;
    public final PlaybackStats decoderInfo;
    public final boolean compatibilityWarning;
    public final long seekPosition;
    public final String seekTag;
    public final ChannelInfo2 track;
    public final String codecName;

    public SoftwareFallbackTask(final MainActivity activity, final tv.danmaku.ijk.media.player.AbstractMediaPlayer player, final int sessionId, final HlsPlayer playbackToken, final long thresholdPosition, final long deadline, final boolean restoreHardware, final float fpsLimit, final PlaybackStats decoderInfo, final boolean compatibilityWarning, final long seekPosition, final String seekTag, final ChannelInfo2 track, final String codecName) {
        this.activity = activity;
        this.player = player;
        this.sessionId = sessionId;
        this.playbackToken = playbackToken;
        this.thresholdPosition = thresholdPosition;
        this.deadline = deadline;
        this.restoreHardware = restoreHardware;
        this.fpsLimit = fpsLimit;
        this.decoderInfo = decoderInfo;
        this.compatibilityWarning = compatibilityWarning;
        this.seekPosition = seekPosition;
        this.seekTag = seekTag;
        this.track = track;
        this.codecName = codecName;
    }

    @Override
    public final void run() {
        // These are identity comparisons, so any replacement of the player, the session, the
        // decode mode or the stats player since scheduling makes the task stale and it drops
        // itself.
        if (this.activity.mediaPlayer != this.player || this.activity.currentSession != this.sessionId || !"auto".equals(this.activity.decodeMode) || this.activity.activeStatsPlayer != this.playbackToken) {
            this.activity.pendingDecoderSwitch = null;
            return;
        }
        // Wait until playback reaches the threshold position, polling until the deadline passes.
        if (this.thresholdPosition >= 0L && this.activity.mediaPlayer.getCurrentPosition() < this.thresholdPosition) {
            // Each repost after 100 ms runs the staleness checks again, and once the deadline
            // passes the switch is abandoned without touching the decoders.
            if (SystemClock.elapsedRealtime() < this.deadline) {
                this.activity.rootView.postDelayed(this, 100L);
                return;
            }

            this.activity.pendingDecoderSwitch = null;
            return;
        }

        this.activity.pendingDecoderSwitch = null;
        // restoreHardware picks the direction of the switch: true goes back to hardware decoding
        // and false moves to software.
        boolean useSoftware = !this.restoreHardware;
        if (this.restoreHardware) {
            // Going back to hardware removes the hint stored under lastHintKey in the tv_player
            // preferences and sets the known score to zero.
            this.activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().remove(this.activity.lastHintKey).apply();
            this.activity.knownDecoderScore = 0F;
        } else {
            // Moving to software records the current session as the hint index and the fps limit
            // as the known score.
            this.activity.decoderHintIndex = this.activity.currentSession;
            this.activity.knownDecoderScore = this.fpsLimit;
        }

        Log.w("MainActivity", "1080i50 adaptive decode fps=" + this.decoderInfo.frameRate + " decoder=" + this.decoderInfo.statusText + " software=" + useSoftware);
        final String message;
        // The toast text is chosen by restoreHardware first, then compatibilityWarning, and
        // otherwise falls to the default.
        if (this.restoreHardware) {
            message = "\u8F6F\u4EF6\u89E3\u7801\u6027\u80FD\u4E0D\u8DB3\uFF0C\u6B63\u5728\u6062\u590D\u786C\u4EF6\u89E3\u7801";
        } else if (this.compatibilityWarning) {
            message = "\u6B64\u7C7B\u89C6\u9891\u5DF2\u8BB0\u5F55\u786C\u89E3\u517C\u5BB9\u95EE\u9898\uFF0C\u6B63\u5728\u4F7F\u7528\u8F6F\u4EF6\u89E3\u7801";
        } else {
            message = "1080i \u786C\u89E3\u5E27\u7387\u4E0D\u8DB3\uFF0C\u6B63\u5728\u5207\u6362\u8F6F\u4EF6\u89E3\u7801";
        }

        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        try {
            // Only a non-negative seekPosition is staged together with seekTag before the restart,
            // and -1 serves as the no-seek value.
            if (this.seekPosition >= 0L) {
                this.activity.pendingSeekMs = this.seekPosition;
                this.activity.pendingProxyUrl = this.seekTag;
            }

            this.activity.playWithFallback(this.track, this.codecName, useSoftware);
        } catch (IOException problem) {
            // On IOException the staged seek is reset to -1 and null.
            this.activity.pendingSeekMs = -1L;
            this.activity.pendingProxyUrl = null;
            Log.e("MainActivity", "Unable to switch interlaced stream to software", problem);
            this.activity.clearErrorOnUi();
            this.activity.showMessage(this.track.name, "\u8F6F\u4EF6\u89E3\u7801\u542F\u52A8\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5\u6216\u8C03\u6574\u89E3\u7801\u6A21\u5F0F");
        }
    }
}
