package callbacks;

import app.tv.AudioArtworkView;
import app.tv.RadioHost;

/**
 * Transition listener handed to a radio UI. kind 2: the UI finished a channel transition, so the
 * artwork view's own listener hears of it and a UI switch that waited for it goes ahead.
 * kind 20: PlaybackSession's clearTask: ends the session (stop) when it fires.
 * kind 22: WebRenderState's clearTask: a render still marked pending or running when it fires no
 * longer counts as one (setRenderStatus removes it once a status is stored).
 */
public final class TransitionCallback implements Runnable {
    public final int kind;
    public final Object target;

    public TransitionCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                AudioArtworkView view = (AudioArtworkView) target;
                Runnable listener = view.transitionListener;
                if (listener != null) listener.run();
                RadioHost pending = view.pendingItem;
                if (pending != null && (view.ui == null || !view.ui.isTransitionRunning())) view.showItem(pending);
                return;
            }
            case 20: {
                ((app.tv.PlaybackSession) target).stop();
                return;
            }
            case 22: {
                app.tv.WebRenderState state = (app.tv.WebRenderState) target;
                state.pending = false;
                state.rendering = false;
                return;
            }
            default:
                throw new IllegalStateException("TransitionCallback kind " + kind);
        }
    }
}
