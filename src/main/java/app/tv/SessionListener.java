package app.tv;

/**
 * Hears a play session's proxy events (HlsPlayer.postEvent, on a proxy thread). "media-ready" (a
 * playlist or a known entry was served) runs the session's callbacks on the UI thread, as long as
 * the session is still the activity's current one for its play generation.
 */
public final class SessionListener {
    public final MainActivity activity;
    public final HlsPlayer session;
    public final int generation;

    public SessionListener(MainActivity activity, HlsPlayer session, int generation) {
        this.activity = activity;
        this.session = session;
        this.generation = generation;
    }

    public void onEvent(String event, long value) {
        if (!"media-ready".equals(event) || activity.currentSession != generation || activity.activeStatsPlayer != session) {
            return;
        }
        SessionCallback load = session.loadCallback;
        if (load != null) {
            activity.runOnUiThread(load);
        }
        SessionCallback range = session.rangeCallback;
        if (range != null) {
            activity.runOnUiThread(range);
        }
    }
}
