package app.channel;

/**
 * Numbered runnable; kind picks the job for target.
 * kind 0: one frame of a ProgramView's equalizer (the row posts the next frame while it animates).
 * kind 3: the app update check on the "update-check" thread (AppUpdater).
 * kind 14: the EPG changed (RemoteControlApi.runOnMainThread, posted to the UI thread): refresh the selection.
 * kind 19: 500 ms after an IJK prepare (PlaybackPreparedListener): restore the remembered tracks.
 * kind 15: a system player finished releasing (TaskRunnable2 kind 1, posted to the UI thread): the
 *          newest release ends the wait, and the start or the channel parked meanwhile goes ahead.
 * kind 21: PlaybackCache's writer thread: stores queued chunks until the cache stops.
 * kind 23: Wi-Fi Direct discovery stopped (100 ms after stopPeerDiscovery succeeded).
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
            case 3:
                ((app.tv.AppUpdater) target).runCheck(this);
                return;
            case 14: {
                app.tv.MainActivity activity = ((app.tv.RemoteControlApi) target).activity;
                // Requires the activity to be neither finishing nor marked destroyed.
                if (!activity.isFinishing() && !activity.destroyed) {
                    activity.refreshSelection();
                }
                return;
            }
            case 15: {
                app.tv.TaskRunnable2 release = (app.tv.TaskRunnable2) target;
                app.tv.MainActivity activity = (app.tv.MainActivity) release.target;
                // retryCount is the release generation: an older release finishing changes nothing.
                if (release.token != activity.retryCount || !activity.releasePending) {
                    return;
                }
                activity.endReleaseWait();
                return;
            }
            case 21: {
                app.tv.PlaybackCache cache = (app.tv.PlaybackCache) target;
                // Runs until close() stops the cache and interrupts the wait; a write failure
                // leaves the cache read-only.
                while (!cache.stopped) {
                    app.tv.CacheChunk chunk;
                    try {
                        chunk = cache.writeQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        cache.storeChunk(chunk);
                    } catch (java.io.IOException e) {
                        cache.enterReadOnly();
                    }
                }
                return;
            }
            case 19: {
                // 500 ms after an IJK prepare: the remembered tracks are restored, unless the
                // player was replaced meanwhile (restoreVideoTrack checks that).
                app.tv.PlaybackPreparedListener prepared = (app.tv.PlaybackPreparedListener) target;
                app.tv.MainActivity.restoreVideoTrack(prepared.activity, prepared.mediaPlayer, prepared.source);
                return;
            }
            case 23: {
                app.tv.WifiDirectRetryTask task =
                        (app.tv.WifiDirectRetryTask) ((app.tv.WifiDirectActionListener) target).target;
                // A newer discovery round replaced this one: its stop is ignored.
                if (task.token == task.controller.discoveryToken) {
                    app.tv.WifiDirectController.onDiscoveryStopped(task.controller);
                }
                return;
            }
            default:
                throw new IllegalStateException("AnimationTicker kind " + kind + " has no job");
        }
    }
}
