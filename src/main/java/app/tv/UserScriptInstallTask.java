package app.tv;

import org.json.JSONObject;

/**
 * Runs on its own thread: downloads the UserScript at url and reads its metadata, then hands the
 * result to the UI thread, where TaskDispatcher kind 16 shows the install dialog (kind 17 the
 * error). requestId is the activity's refreshCount when the reading dialog opened; a later
 * refresh or a cancel makes the result stale, and the UI side drops it.
 */
public final class UserScriptInstallTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final int requestId;

    public UserScriptInstallTask(MainActivity activity, String url, int requestId) {
        this.activity = activity;
        this.url = url;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            JSONObject response = UserScriptParser.fromUrl(url);
            activity.runOnUiThread(new TaskDispatcher(this, response, 16));
        } catch (Exception error) {
            activity.runOnUiThread(new TaskDispatcher(this, error, 17));
        }
    }
}
