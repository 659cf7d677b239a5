package app.tv;

import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

/**
 * The system player's info listener for one playback session (playWithSystemPlayer). A video
 * stream's first frame marks it ready; 701/702 set and clear the buffering state, and the end of
 * buffering on a video stream that never reported a frame counts as ready too.
 */
public final class InfoListener implements IMediaPlayer.OnInfoListener {
    public final MainActivity activity;
    public final int session;
    public final AndroidMediaPlayer player;
    public final boolean hls;
    public final boolean video;
    public final ChannelInfo2 channel;

    public InfoListener(MainActivity activity, int session, AndroidMediaPlayer player, boolean hls, boolean video, ChannelInfo2 channel) {
        this.activity = activity;
        this.session = session;
        this.player = player;
        this.hls = hls;
        this.video = video;
        this.channel = channel;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        MainActivity activity = this.activity;
        // Events of a replaced player or an older session are ignored.
        if (activity.mediaPlayer != player || session != activity.currentSession) return false;
        // 3: first video frame rendered
        if (what == 3 && video) {
            Log.i("MainActivity", "Android MediaPlayer " + (hls ? "HLS" : "MP4") + " first frame channel=" + channel.name);
            activity.onVideoReady(player, channel, session, true);
            return false;
        }
        // 701: buffering started
        if (what == 701) {
            activity.buffering = true;
            activity.refreshInfoText();
            if (!video) activity.audioArtworkView.setPlaying(false);
            return false;
        }
        // 702: buffering finished
        if (what == 702) {
            activity.buffering = false;
            activity.refreshInfoText();
            if (!video) activity.audioArtworkView.setPlaying(player.isPlaying());
            else if (player.getVideoWidth() > 0) activity.onVideoReady(player, channel, session, false);
        }
        return false;
    }
}
