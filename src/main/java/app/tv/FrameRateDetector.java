package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Watches the IJK player's video output frame rate against a rate it should not settle on.
 * check() is fed about once per statistics refresh; it answers true once the output rate has
 * stayed more than 10% away from rate, with playback advancing, for 3 s in a row (then starts
 * over). An ineligible sample, a non-IJK player or a stalled position starts over too.
 * maybeSwitchDecoder uses one to find 1080i stutter on the hardware decoder (output away from the
 * display rate) and one to confirm a software switch (output away from the field-pair rate).
 */
public final class FrameRateDetector {
    private static final long WINDOW_MS = 3000L;

    private long mismatchSince = -1L;
    private long lastPosition = -1L;

    public final synchronized boolean check(IMediaPlayer player, long nowElapsed, long positionMs, boolean eligible,
            float rate) {
        if (!eligible || !(player instanceof IjkMediaPlayer) || rate <= 0.0F || positionMs <= lastPosition) {
            lastPosition = eligible ? positionMs : -1L;
            mismatchSince = -1L;
            return false;
        }
        lastPosition = positionMs;
        float outputRate = ((IjkMediaPlayer) player).getVideoOutputFramesPerSecond();
        if (Math.abs(outputRate - rate) <= rate * 0.1F) {
            mismatchSince = -1L;
            return false;
        }
        if (mismatchSince < 0L) {
            mismatchSince = nowElapsed;
            return false;
        }
        if (nowElapsed - mismatchSince < WINDOW_MS) {
            return false;
        }
        mismatchSince = -1L;
        return true;
    }
}
