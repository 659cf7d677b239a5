package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

/**
 * The app's system player: IJK's wrapper of android.media.MediaPlayer, used when a stream is
 * played through the platform decoder instead of IjkMediaPlayer (the app tells the two apart with
 * instanceof). The wrapped player is field a, read for the decoded video size.
 */
public class c_2 extends AndroidMediaPlayer {
    public final MediaPlayer a;

    public c_2() {
        this.a = getInternalMediaPlayer();
    }
}
