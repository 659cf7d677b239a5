package app.tv;

import android.util.Log;

/**
 * The off-UI-thread part of a channel switch (ScriptLoadTask mode 1, on MainActivity.executorC):
 * the retired stream proxy (the activity's activeStatsPlayer, already detached) is closed, then
 * the switch goes on with continuation on the UI thread through DispatchTask kind 1, which drops
 * it when the session changed meanwhile.
 */
public final class PlayerResetTask implements Runnable {
    public final MainActivity activity;
    public final HlsPlayer connector;
    public final boolean softwarePlayer;
    public final int generation;
    public final boolean resetHardwarePlayer;
    public final ChannelSwitchTask continuation;

    public PlayerResetTask(MainActivity activity, HlsPlayer connector, boolean softwarePlayer, int generation,
            boolean resetHardwarePlayer, ChannelSwitchTask continuation) {
        this.activity = activity;
        this.connector = connector;
        this.softwarePlayer = softwarePlayer;
        this.generation = generation;
        this.resetHardwarePlayer = resetHardwarePlayer;
        this.continuation = continuation;
    }

    @Override
    public final void run() {
        HlsPlayer retired = connector;
        if (retired != null) {
            try {
                retired.close();
            } catch (RuntimeException e) {
                Log.w("MainActivity", "Unable to close the retired stream proxy", e);
            }
        }
        Log.i("MainActivity", "Player reset session=" + generation + " proxy=" + (retired != null)
                + " software=" + softwarePlayer + " hardwareReset=" + resetHardwarePlayer);
        activity.runOnUiThread(new DispatchTask(activity, generation, continuation, 1));
    }
}
