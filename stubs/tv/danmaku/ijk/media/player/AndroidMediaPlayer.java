/*
 * Stand-in for the native IJK player package's wrapper of the system player. Like the rest of
 * the stand-in it opens the data source to reach the prepared or the error listener and decodes
 * and draws nothing (see StandInPlayer). The wrapped android.media.MediaPlayer is only there for
 * settings the app makes on it; it is never given the source.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class AndroidMediaPlayer extends StandInPlayer {
    private MediaPlayer internalMediaPlayer;

    public MediaPlayer getInternalMediaPlayer() {
        synchronized (this) {
            if (internalMediaPlayer == null) {
                internalMediaPlayer = new MediaPlayer();
            }
            return internalMediaPlayer;
        }
    }

    @Override
    public void release() {
        super.release();
        synchronized (this) {
            if (internalMediaPlayer != null) {
                internalMediaPlayer.release();
                internalMediaPlayer = null;
            }
        }
    }
}
