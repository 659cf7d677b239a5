/*
 * Bridges the ijk player's completion callback to the activity: each completion posts a
 * CompletionTask through channelCard's View.post, carrying the player plus the token, firstFrame
 * and vlcMode values fixed at construction.
 */
package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class CompletionForwarder implements IMediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final int token;
    public final boolean firstFrame;
    public final boolean vlcMode;

    public CompletionForwarder(MainActivity activity, int token, boolean firstFrame, boolean vlcMode) {
        this.activity = activity;
        this.token = token;
        this.firstFrame = firstFrame;
        this.vlcMode = vlcMode;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        this.activity.channelCard.post(new CompletionTask(this.activity, mp, this.token, this.firstFrame, this.vlcMode));
    }
}
