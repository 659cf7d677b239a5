/*
 * Applies an automatic live-buffering level to the running player, but only if the target player,
 * session and "auto" delay mode still match when it runs. The level is stored on the target, and
 * when the active player is an IjkMediaPlayer its buffering options are set from it.
 */
package app.tv;

import android.util.Log;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class AutoBufferAdjuster implements Runnable {
    public final MainActivity activity; public final HlsPlayer target; public final int expectedSession, level; public final double processingRatio;
    public AutoBufferAdjuster(MainActivity activity, HlsPlayer target, int expectedSession, int level, double processingRatio) { this.activity = activity; this.target = target; this.expectedSession = expectedSession; this.level = level; this.processingRatio = processingRatio; }
    @Override public void run() {
        final MainActivity a = activity; final HlsPlayer target = this.target; final int session = expectedSession, level = this.level; final double ratio = processingRatio;
        // Stale guard: a player swap, session change or non-auto mode since construction makes
        // this run do nothing.
        if (a.activeStatsPlayer != target || a.currentSession != session || !"auto".equals(a.liveDelayMode)) return;
        // Clamped to 0..2, so level 5 stores 2 and level -1 stores 0.
        target.bufferLevel = Math.max(0, Math.min(2, level));
        AbstractMediaPlayer p = a.mediaPlayer;
        if (p instanceof IjkMediaPlayer) { IjkMediaPlayer ijk = (IjkMediaPlayer) p;
            // Buffering is off only at level 0, and only for low-latency, direct-host, or
            // cached low-latency-capable uncached-bypass sources.
            ijk.setOption(4, "packet-buffering", ((a.isLowLatencyMode() || a.directHostSource || (target.cacheBypassed ? false : a.isCachedSource(a.playingUrl) && target.isLowLatencyCapable())) && level == 0) ? 0L : 1L);
            // These options use the unclamped level. Level 0 gives 1000/3000 ms marks and 360
            // frames, level 1 gives 5000/5000 ms and 480, and any other value gives 5000/5000 ms
            // and 720.
            ijk.setOption(4, "next-high-water-mark-ms", level == 0 ? 1000L : 5000L);
            ijk.setOption(4, "last-high-water-mark-ms", level == 0 ? 3000L : 5000L);
            ijk.setOption(4, "min-frames", level == 0 ? 360L : level == 1 ? 480L : 720L);
        }
        Log.i("MainActivity", "Automatic live buffering level=" + level + " processingRatio=" + ratio);
    }
}
