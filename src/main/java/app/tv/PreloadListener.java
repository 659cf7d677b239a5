package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Listener of the muted catch-up preload player (DispatchTask2 kind 1). The player is built with
 * start-on-prepared off, so "prepared" means the catch-up stream opened: the preloaded stream
 * session is then handed to catch-up playback. An error or an end before that fails the preload.
 */
public final class PreloadListener implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener {
    public final CatchupPreloader preloader;

    public PreloadListener(CatchupPreloader preloader) {
        this.preloader = preloader;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        CatchupPreloader preloader = this.preloader;
        if (preloader.released) return;
        ReplayContext request = preloader.replayContext;
        MainActivity activity = (MainActivity) request.owner;
        // A stale preload (another request, session or a finishing activity) is released and
        // shows nothing, as in onPreloadFailed.
        if (request.index != activity.epgRequestToken || request.sessionId != activity.currentSession
                || activity.isFinishing() || activity.pendingRequest != preloader) {
            preloader.release();
            return;
        }
        // The stream session is taken out before release(), so only the preload player, its
        // surface and the timeout go; the session is kept for the catch-up playback.
        HlsPlayer session = preloader.preloadSession;
        preloader.preloadSession = null;
        preloader.release();
        activity.pendingRequest = null;
        activity.releaseCatchupProxy();
        // playChannel keeps the controller for catch-up playback whose lastIndex is the session it
        // allocates next (currentSession + 1), and openSession then reuses it.
        activity.channelController = session;
        activity.lastIndex = activity.currentSession + 1;
        activity.channelGroupIndex = request.group;
        activity.sourceIndex = request.source;
        activity.playChannel(request.channel, request.programme, request.url);
    }

    /** Info events of the preload player are not needed: only prepared, error and end count. */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        preloader.onPreloadFailed("player error " + what + "/" + extra);
        return true;
    }

    /** An end before prepared means no catch-up stream could be opened. */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        preloader.onPreloadFailed("回看加载失败");
    }
}
