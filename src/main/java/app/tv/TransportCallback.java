/*
 * Routes media-session skip commands to two supplied actions, with next running nextAction and
 * previous running previousAction. Other transport commands keep the default MediaSession.Callback
 * handling.
 */
package app.tv;

import android.media.session.MediaSession;

public final class TransportCallback extends MediaSession.Callback {
    public final ActivityTaskRunner previousAction;
    public final ActivityTaskRunner nextAction;

    public TransportCallback(ActivityTaskRunner previousAction, ActivityTaskRunner nextAction) {
        this.previousAction = previousAction;
        this.nextAction = nextAction;
    }

    @Override
    public void onSkipToNext() {
        this.nextAction.run();
    }

    @Override
    public void onSkipToPrevious() {
        this.previousAction.run();
    }
}
