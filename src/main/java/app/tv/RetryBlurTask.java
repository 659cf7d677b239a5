package app.tv;

/**
 * kind 0: capture the video frame again for the panel blur, if no newer capture started since.
 * kind 1: scroll the shown web page sideways by the given distance (the phone's web swipe).
 */
public final class RetryBlurTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public RetryBlurTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                FrameSampler sampler = (FrameSampler) target;
                if (value == sampler.generation) sampler.captureFrame();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                WebSourceView view = activity.webSourceView;
                if (view != null) view.scrollBy(value, 0);
            }
        }
    }
}
