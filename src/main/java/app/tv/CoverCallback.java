/*
 * Passes a cover bitmap that finished loading to the audio artwork view, but only if playback is
 * still the one the load was started for.
 */
package app.tv;

import android.graphics.Bitmap;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class CoverCallback implements BitmapCallback {
    public final Object holder;
    public final Object player;
    public final int sessionId;
    public CoverCallback(Object holder, Object player, int sessionId) { this.holder = holder; this.player = player; this.sessionId = sessionId; }
    /**
     * The bitmap is dropped unless the activity still uses the same player and session and is in
     * audio-only mode, so a late load cannot show a stale cover.
     */
    @Override public void accept(Bitmap bitmap) { if (((PlaybackPreparedListener)holder).activity.mediaPlayer == (IjkMediaPlayer)player && sessionId == ((PlaybackPreparedListener)holder).activity.currentSession && ((PlaybackPreparedListener)holder).activity.audioOnly) ((PlaybackPreparedListener)holder).activity.audioArtworkView.setCover(bitmap); }
}
