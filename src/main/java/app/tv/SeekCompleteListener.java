package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Ends the activity's pending seek. A target asked for while the seek ran is sought next;
 * otherwise the seek state is cleared.
 */
public final class SeekCompleteListener implements IMediaPlayer.OnSeekCompleteListener {
    public final MainActivity activity;
    public final IMediaPlayer player;

    public SeekCompleteListener(MainActivity activity, IMediaPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        if (activity.mediaPlayer != player) {
            return;
        }
        SeekState seek = activity.seekState;
        long next = seek.target;
        if (next >= 0L && next != seek.pending) {
            seek.pending = next;
            try {
                player.seekTo(next);
                return;
            } catch (RuntimeException ignored) {
                // Falls through: the state is cleared so the next request reaches the player.
            }
        }
        seek.pending = -1L;
        seek.target = -1L;
    }
}
