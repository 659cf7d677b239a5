package app.tv;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The IJK player's error listener for one playback session. The recovery runs later on the UI
 * thread: a sniffed stream's failure goes to recoverPlayback, which returns to its page; a refused
 * download moves to the channel's next line, a plain-HTTP source is opened again, a proxied stream
 * replays the channel, and anything else goes to recoverPlayback.
 */
public final class Screen implements IMediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final int session;
    // Set by PlaybackErrorHandler when the server answered 400 or above.
    public final AtomicBoolean refused;
    public final ChannelInfo2 source;
    public final String url;
    public final boolean plainHttp;
    public final boolean viaProxy;

    public Screen(MainActivity activity, int session, AtomicBoolean refused, ChannelInfo2 source, String url,
            boolean plainHttp, boolean viaProxy) {
        this.activity = activity;
        this.session = session;
        this.refused = refused;
        this.source = source;
        this.url = url;
        this.plainHttp = plainHttp;
        this.viaProxy = viaProxy;
    }

    @Override
    public boolean onError(IMediaPlayer player, int what, int extra) {
        MainActivity activity = this.activity;
        // Errors of a replaced player or an older session are swallowed.
        if (activity.mediaPlayer != player || session != activity.currentSession) return true;
        Runnable next;
        if (what == 100 || activity.sniffedPlaybackActive) {
            next = new PlaybackTask(this, player, what, extra);
        } else if (refused.get() && activity.getCurrentChannel().urls.length > 1) {
            next = new TaskDispatcher(this, player, 20);
        } else if (plainHttp) {
            next = new TaskRunnable2(this, session, player, 3);
        } else if (viaProxy) {
            next = new ViewUpdateTask(this, source, session, 1);
        } else {
            next = new PlaybackTask(this, player, what, extra);
        }
        activity.channelCard.post(next);
        return true;
    }
}
