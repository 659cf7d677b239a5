package app.tv;

/**
 * Receives the background probe of one media resource sniffed from a web page (RemoteControlApi
 * onInfo / onRequest) and keeps the result on that resource, where the phone's sniffed-resource
 * list (buildProbeStatusJson) reads it; until then the resource is listed as "pending".
 */
public final class SniffedProbeCallback implements ResultCallback {
    public final MainActivity activity;
    public final PlayerState state;

    public SniffedProbeCallback(MainActivity activity, PlayerState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void onResult(ProbeResult result) {
        // The sniffed maps are read and written under this lock.
        synchronized (activity.channelCache) {
            state.probe = result;
            activity.sniffedMediaJson = null;
        }
        // A source parked in pendingSniff until its probe reported is opened now (DispatchTask2
        // kind 5 drops it unless it is still the parked one).
        activity.runOnUiThread(new DispatchTask2(activity, state, 5));
    }
}
