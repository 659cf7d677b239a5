package app.tv;

/**
 * Follow-up of an ActivityTaskRunner, picked by kind. Kind 17 (posted 500 ms after a video surface
 * setting changed, ActivityTaskRunner kind 27) plays the current channel again on its current
 * source, so the player opens on the new surface. Kind 17 is the only kind.
 */
public final class SurfaceReplayTask implements Runnable {
    public final ActivityTaskRunner owner;
    public final int kind;

    public SurfaceReplayTask(ActivityTaskRunner owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = owner.activity;
        if (kind == 17 && !a.isFinishing()) {
            a.selectSource(a.channelIndex, a.sourceIndex);
        }
    }
}
