/*
 * Releases what a catch-up preload held, on whichever thread runs this task: the player, then the
 * surface, the texture and the session. A RuntimeException in one step is logged and the later
 * steps still run. Any kind other than 1 throws IllegalStateException.
 */
package app.tv;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Tears down what a catch-up preload held, off the caller's thread (kind 1): the muted player
 * first, then its offscreen surface and texture, then the proxy session. Any of them may be null.
 */
public final class ResourceReleaseTask implements Runnable {
    public final IjkMediaPlayer player;
    public final Surface surface;
    public final SurfaceTexture surfaceTexture;
    public final HlsPlayer session;
    public final int kind;

    public ResourceReleaseTask(IjkMediaPlayer player, Surface surface, SurfaceTexture surfaceTexture,
                               HlsPlayer session, int kind) {
        this.player = player;
        this.surface = surface;
        this.surfaceTexture = surfaceTexture;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // Each step runs even when an earlier one throws.
                if (player != null) {
                    try {
                        // Detaching the surface first means the player no longer renders into the
                        // Surface that is released just below.
                        player.setSurface(null);
                        player.release();
                    } catch (RuntimeException e) {
                        Log.w("CatchupPreloader", "Unable to release preload player", e);
                    }
                }
                if (surface != null) {
                    try {
                        surface.release();
                    } catch (RuntimeException e) {
                        Log.w("CatchupPreloader", "Unable to release preload surface", e);
                    }
                }
                if (surfaceTexture != null) {
                    try {
                        surfaceTexture.release();
                    } catch (RuntimeException e) {
                        Log.w("CatchupPreloader", "Unable to release preload texture", e);
                    }
                }
                if (session != null) {
                    try {
                        // The session is closed last, after the player that used it is gone.
                        session.close();
                    } catch (RuntimeException e) {
                        Log.w("CatchupPreloader", "Unable to close preload session", e);
                    }
                }
                return;
            default:
                // An unknown kind fails at once rather than silently leaving resources held.
                throw new IllegalStateException("ResourceReleaseTask kind " + kind);
        }
    }
}
