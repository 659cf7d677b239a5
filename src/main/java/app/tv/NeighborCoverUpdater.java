package app.tv;

import android.graphics.Bitmap;

import xiao.bu.tv.radio.RadioUi;

/**
 * Hands a prefetched neighbour cover (BackgroundTask2 kind 0) to the radio UI on the UI thread,
 * unless the loader was released or a newer prefetch round began in the meantime.
 */
public final class NeighborCoverUpdater implements Runnable {
    public final CpuStatsPoller tracker;
    public final int generation;
    public final RemoteControlApi callback;
    public final String url;
    public final Bitmap bitmap;

    public NeighborCoverUpdater(CpuStatsPoller tracker, int generation, RemoteControlApi callback, String url, Bitmap bitmap) {
        this.tracker = tracker;
        this.generation = generation;
        this.callback = callback;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (tracker.released || generation != tracker.generation) {
            return;
        }
        AudioArtworkView view = callback.activity.audioArtworkView;
        RadioUi ui = view == null ? null : view.ui;
        // The radio UI keys neighbour covers by their artwork URL, as in previewSlide.
        if (ui != null) {
            ui.updateNeighborCover(url, bitmap);
        }
    }
}
