package app.tv;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Watches the IJK player's HTTP opens and seeks. A status of 400 or above marks the load as
 * refused (the flag the completion and error listeners read) and posts the download error to the
 * UI thread ({@link DispatchTask} kind 2).
 */
public final class PlaybackErrorHandler implements IjkMediaPlayer.OnNativeInvokeListener {
    public final MainActivity activity;
    public final IjkMediaPlayer player;
    public final AtomicBoolean refused;

    public PlaybackErrorHandler(MainActivity activity, IjkMediaPlayer player, AtomicBoolean refused) {
        this.activity = activity;
        this.player = player;
        this.refused = refused;
    }

    @Override
    public boolean onNativeInvoke(int type, Bundle data) {
        // 2: an HTTP open finished, 4: an HTTP seek finished.
        if ((type == 2 || type == 4) && data != null) {
            int code = data.getInt("http_code");
            if (code >= 400) {
                refused.set(true);
                activity.channelCard.post(new DispatchTask(this, player, code, 2));
            }
        }
        return false;
    }
}
