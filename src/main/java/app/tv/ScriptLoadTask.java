/*
 * Runnable with two jobs chosen by constructor. Mode 1, built from MainActivity, continues a
 * channel switch if its generation is still the current session: it clears the pending proxy URL,
 * detaches the active stats player and hands it to a PlayerResetTask on serialExecutor, with a
 * ChannelSwitchTask as the continuation. Mode 0, built from RemoteHelper, loads the script source
 * by name, registers a ScriptJob and posts it to the UI thread with TaskDispatcher mode 9, or
 * posts the IOException with mode 10.
 */
package app.tv;

import android.util.Log;

import java.io.IOException;

public final class ScriptLoadTask implements Runnable {
    public final int mode;
    public final Object callback;
    public final int generation;
    public final Object extra;
    public final Object auxiliary;
    public final String scriptName;
    public final int index;

    public ScriptLoadTask(MainActivity origin, int generation,
            ChannelInfo2 targetChannel, TimeSpan switchAction, String url, int id) {
        mode = 1; callback = origin;
        this.generation = generation; extra = targetChannel;
        auxiliary = switchAction; scriptName = url; index = id;
    }

    public ScriptLoadTask(RemoteHelper host, String name, int index,
            int generation, String resource, ActivityBinding router) {
        mode = 0; callback = host; scriptName = name; this.generation = generation;
        this.index = index; this.extra = resource;
        this.auxiliary = router;
    }

    @Override public final void run() {
        switch (mode) {
        case 1:
        // A newer session or a finishing activity drops this switch without any work.
        if (generation == ((MainActivity) callback).currentSession
                && !((MainActivity) callback).isFinishing()) {
            MainActivity activity = (MainActivity) callback;
            activity.pendingProxyUrl = null; activity.logSwitchStage(generation, "proxy-reset-begin");
            ChannelSwitchTask continuation = new ChannelSwitchTask(this, generation, (ChannelInfo2) extra,
                (TimeSpan) auxiliary, scriptName, index);
            final HlsPlayer retireConnector = activity.activeStatsPlayer;
            final boolean retireSoftwarePlayer = activity.softwareDecode;
            // The field is cleared before the reset is queued, while the retired player stays
            // reachable through retireConnector.
            activity.activeStatsPlayer = null;
            // The hardware player is reset when playback is not web-based and either the state is
            // not 3 or it is buffering, or when a software-decoded player existed.
            final boolean resetHardwarePlayer = (!activity.isWebPlaybackActive()
                    && (activity.getPlayerState() != 3
                        || activity.buffering)) || (retireSoftwarePlayer
                            && retireConnector != null);
            // The retired player is reset off the UI thread before the switch continues.
            MainActivity.serialExecutor.execute(new PlayerResetTask(activity, retireConnector, retireSoftwarePlayer,
                generation, resetHardwarePlayer, continuation));
        } break;
        default:
        try {
            String resolved = scriptName;
            RemoteHelper host = (RemoteHelper) callback;
            String source = host.scriptSource.load(resolved);
            final ScriptJob task = new ScriptJob(generation,
                    index, (String) extra, resolved, source, (ActivityBinding) auxiliary);
            // The handle is set before the job is posted, so the UI-thread code sees it.
            task.handle = RemoteHelper.register(host, task);
            // The loaded script is handed to the UI thread.
            host.activity.runOnUiThread(new TaskDispatcher(this, task, 9));
        } catch (IOException e) {
            final IOException captured = e;
            // Only IOException is caught; it is logged with the script name and then delivered to
            // the UI thread.
            Log.w("Ku9ScriptResolver", "Unable to load Ku9 script ".concat(scriptName), e);
            RemoteHelper host = (RemoteHelper) callback;
            host.activity.runOnUiThread(new TaskDispatcher(this, captured, 10));
        } break;
        }
    }
}
