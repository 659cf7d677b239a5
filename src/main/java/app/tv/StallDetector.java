/*
 * Watches successive playback samples and returns true once, per player, when rendered frames have
 * tracked position for a while. Each call compares position and frame count with the previous
 * call; changing the player resets all state.
 */
package app.tv;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public final class StallDetector {
    public AbstractMediaPlayer player;
    public long stableSince;
    public long lastPosition;
    public long lastFrames;
    public long candidateSince;
    public boolean reported;

    public StallDetector() {
    }

    public boolean checkStall(AbstractMediaPlayer mp, long position, long frames, boolean visible, float speed) {
        if (this.player != mp) {
            this.player = mp;
            this.stableSince = position;
            this.lastPosition = position;
            this.lastFrames = frames;
            this.candidateSince = 0;
            this.reported = false;
            return false;
        }
        long playDelta = position - this.lastPosition;
        long frameDelta = frames - this.lastFrames;
        this.lastPosition = position;
        this.lastFrames = frames;
        // Only visible steps that advance by 1 to 2500 ms count; a pause, seek or backwards jump
        // restarts the stable window.
        if (visible && playDelta > 0 && playDelta <= 2500L) {
            // With playDelta 1000, frameDelta must fall between 800 and 1300, so 700 resets the
            // window.
            if (((double) frameDelta) < (((double) playDelta) * 0.8d) || ((double) frameDelta) > (((double) playDelta) * 1.3d)) {
                this.stableSince = position;
                this.candidateSince = 0;
                return false;
            } else if (position - this.stableSince >= 3000L && !Float.isNaN(speed) && speed >= 1.0f && speed < 40.0f) {
                if (!this.reported) {
                    if (this.candidateSince == 0) {
                        this.candidateSince = position;
                    }
                    // The candidate window runs in position time; once reported, nothing more is
                    // returned until the player changes.
                    if (position - this.candidateSince >= 5000L) {
                        this.reported = true;
                        return true;
                    }
                }
                return false;
            } else {
                this.candidateSince = 0;
                return false;
            }
        } else {
            this.stableSince = position;
            this.candidateSince = 0;
            return false;
        }
    }
}
