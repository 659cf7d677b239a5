package app.tv;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds the phone's media state (MainActivity.buildPlaybackState) on the UI thread for
 * fetchPageSource: the JSON text goes into result, a failure into error.
 */
public final class FetchPageTask implements Runnable {
    public final MainActivity activity;
    public final AtomicReference<String> result;
    public final boolean trackAudio;
    public final AtomicReference<Exception> error;

    public FetchPageTask(MainActivity activity, AtomicReference<String> result, boolean trackAudio,
            AtomicReference<Exception> error) {
        this.activity = activity;
        this.result = result;
        this.trackAudio = trackAudio;
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            result.set(MainActivity.buildPlaybackState(activity, trackAudio).toString());
        } catch (Exception e) {
            error.set(e);
        }
    }
}
