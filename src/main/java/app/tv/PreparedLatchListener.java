/*
 * Prepared listener that flags readiness in a shared one-element array and then releases a latch,
 * so that a thread waiting on the latch can block until the player is prepared. Both modes behave
 * the same way.
 */
package app.tv;

import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PreparedLatchListener implements IMediaPlayer.OnPreparedListener {
    public final int mode;
    public final boolean[] ready;
    public final CountDownLatch latch;

    public PreparedLatchListener(final boolean[] ready, final CountDownLatch latch, final int mode) {
        this.mode = mode;
        this.ready = ready;
        this.latch = latch;
    }

    @Override
    public final void onPrepared(final IMediaPlayer mediaPlayer) {
        switch(this.mode)  {
            case 0:
                // The flag is set before countDown, so a thread that returns from await sees it as
                // true.
                this.ready[0] = true;
                this.latch.countDown();
            break;
            default:
                this.ready[0] = true;
                this.latch.countDown();
            break;
        };
    }
}
