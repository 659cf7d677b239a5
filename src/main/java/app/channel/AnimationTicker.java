package app.channel;

/**
 * Numbered runnable; kind picks the job for target.
 * kind 0: one frame of a ProgramView's equalizer (the row posts the next frame while it animates).
 */
public final class AnimationTicker implements Runnable {
    public final int kind;
    public final Object target;

    public AnimationTicker(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ProgramView view = (ProgramView) target;
                // The posted tick has run, so updateAnimation may post the next one.
                view.refreshScheduled = false;
                view.animFrame = (view.animFrame + 1) & 7;
                view.invalidate();
                view.updateAnimation();
                return;
            }
            default:
                throw new IllegalStateException("AnimationTicker kind " + kind + " has no job");
        }
    }
}
