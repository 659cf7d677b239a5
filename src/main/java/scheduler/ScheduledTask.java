package scheduler;

import android.view.View;

/**
 * A job posted to a view after a delay. handle.remove() takes it off the view's queue again.
 */
public final class ScheduledTask implements Runnable {
    public final Runnable action;
    public final Handle handle;

    public ScheduledTask(View view, Runnable action, long delayMs) {
        this.action = action;
        this.handle = new Handle(view, this);
        view.postDelayed(this, delayMs);
    }

    @Override
    public final void run() {
        action.run();
    }

    public static final class Handle {
        public final View view;
        public final Runnable task;

        public Handle(View view, Runnable task) {
            this.view = view;
            this.task = task;
        }

        public final void remove() {
            view.removeCallbacks(task);
        }
    }
}
