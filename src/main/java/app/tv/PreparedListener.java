package app.tv;

import android.graphics.Bitmap;
import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

/**
 * The system player's prepared listener (playWithSystemPlayer). It starts the player; an audio
 * stream is ready at once (artwork from the shared one-slot holder, as the IJK player's audio path
 * does), a video stream when InfoListener sees its first frame. With passthrough output (decoder
 * mode 3) the frames go to the display and no first-frame event comes, so readiness is inferred
 * here.
 */
public final class PreparedListener implements IMediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final int session;
    public final boolean radio;
    public final boolean video;
    public final String url;
    public final ChannelInfo2 channel;
    public final Bitmap[] artwork;
    public final AndroidMediaPlayer player;
    public final boolean passthrough;

    public PreparedListener(MainActivity activity, int session, boolean radio, boolean video, String url,
            ChannelInfo2 channel, Bitmap[] artwork, AndroidMediaPlayer player, boolean passthrough) {
        this.activity = activity;
        this.session = session;
        this.radio = radio;
        this.video = video;
        this.url = url;
        this.channel = channel;
        this.artwork = artwork;
        this.player = player;
        this.passthrough = passthrough;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        MainActivity activity = this.activity;
        // Events of a replaced player or an older session are ignored.
        if (activity.mediaPlayer != player || session != activity.currentSession) return;
        activity.logSwitchStage(session, "player-prepared");
        activity.prepared = true;
        activity.cancelPendingRetry();
        activity.audioOnly = !video;
        player.start();
        if (!video) {
            Log.i("MainActivity", "Android MediaPlayer audio ready channel=" + channel.name + " url=" + url);
            activity.audioArtworkView.showArtwork(channel.name, radio, artwork[0]);
            activity.audioArtworkView.setPlaying(true);
            activity.onLoadReady(session);
            activity.clearErrorOnUi();
            activity.markSessionActive(session);
            activity.rememberLastChannel(channel, session);
            activity.refreshInfoText();
        } else if (passthrough) {
            activity.onVideoReady(player, channel, session, false);
        }
    }
}
