package app.tv;

import android.graphics.Bitmap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Receives a channel logo loaded for a player being opened: kind 0 the system player
 * (playWithSystemPlayer), 1 the IJK player (openPlayer); both are handled alike. The bitmap is kept
 * in the one-slot artwork holder that the prepared listener also reads, so a logo that arrives
 * before preparation is used then; one that arrives later is shown at once while the same player
 * and session still play audio.
 */
public final class ArtworkCallback implements BitmapCallback {
    public final MainActivity activity;
    public final IMediaPlayer player;
    public final int session;
    public final Bitmap[] artwork;
    public final int kind;

    public ArtworkCallback(MainActivity activity, IMediaPlayer player, int session, Bitmap[] artwork, int kind) {
        this.activity = activity;
        this.player = player;
        this.session = session;
        this.artwork = artwork;
        this.kind = kind;
    }

    @Override
    public void accept(Bitmap bitmap) {
        if (bitmap == null) return;
        artwork[0] = bitmap;
        // Late bitmaps of a replaced player or session are only kept in the holder.
        if (activity.mediaPlayer == player && session == activity.currentSession && activity.audioOnly) {
            activity.audioArtworkView.setCover(bitmap);
        }
    }
}
