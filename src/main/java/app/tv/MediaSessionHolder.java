package app.tv;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;

/**
 * The activity's media session (API 21+): the remote's previous/next buttons step the channel
 * through the two runners. session is typed Object so this class loads on older systems; the
 * activity activates and releases it.
 */
public final class MediaSessionHolder {
    public final Object session;

    public MediaSessionHolder(MainActivity activity, ActivityTaskRunner previousAction, ActivityTaskRunner nextAction) {
        MediaSession mediaSession = new MediaSession(activity, "nTv");
        mediaSession.setCallback(new TransportCallback(previousAction, nextAction));
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        this.session = mediaSession;
    }
}
