package app.tv;

import android.os.Bundle;
import android.os.SystemClock;
import app.channel.ProgramListener;

/**
 * {@link ProgramListener} backed by {@link MainActivity}; also exposes its playback state.
 */
public final class PlaybackBridge implements ProgramListener {
    public final MainActivity activity;

    public PlaybackBridge(MainActivity a) {
        this.activity = a;
    }

    @Override
    public Bundle getProgramData(int modeGroupIndex) {
        // selected is the last index whose id matches the current option, or 0 when none matches
        // or current is null. The loop reads six entries of ids.
        Bundle data = new Bundle();
        data.putStringArray("items", UiSkinManager.uiNames);
        int selected = 0;
        for (int i = 0; i < 6; i++) {
            if (UiSkinManager.currentUi != null && UiSkinManager.uiIds[i].equals(UiSkinManager.currentUi.name)) {
                selected = i;
            }
        }
        data.putInt("selected", selected);
        return data;
    }

    public long getCurrentOffset() {
        return activity.getDuration();
    }

    /** Nothing pending and, when a start time is set, an update within the last 25 s; otherwise the activity's flag. */
    public boolean isBuffering() {
        // When startedAt is negative no start time is set, so the activity's buffering flag
        // decides. Any pending entry always gives false.
        StallTracker tracker = activity.stallTracker;
        long now = SystemClock.elapsedRealtime();
        boolean fallback = activity.buffering;
        return tracker.pending.isEmpty() && (tracker.startedAt >= 0L ? now - tracker.lastUpdateAt < 25000L : fallback);
    }

    /** Playhead in milliseconds, or 0 without video. */
    public long getPlayheadMs() {
        // The raw player position is passed through seekState together with the current elapsed
        // time.
        return activity.prepared && activity.mediaPlayer != null
                ? activity.seekState.displayPosition(activity.mediaPlayer.getCurrentPosition(), SystemClock.elapsedRealtime())
                : 0;
    }

    public boolean isPlaying() {
        return activity.prepared && activity.canSeek(activity.mediaPlayer);
    }

    /**
     * While activeCatchup is set, the title becomes "回看 · channel · radio title".
     */
    public String getTitle() {
        return activity.activeCatchup == null ? activity.getCurrentChannel().name
                : ("回看 · " + activity.getCurrentChannel().name + " · " + activity.activeCatchup.title);
    }

    /**
     * 关闭浮层，并在后台应用所选项。
     *
     * @param modeGroupIndex 未使用
     * @param cycleSlot      所选项的索引
     */
    @Override
    public void onSelectionChanged(int modeGroupIndex, int cycleSlot) {
        activity.displayState.refresh();
        // cycleSlot must be a valid index into ids. The choice is applied on UiSkinManager.executor
        // with the application context, not on the calling thread.
        String id = UiSkinManager.uiIds[cycleSlot];
        UiSkinManager.executor.execute(new DispatchTask2(activity.getApplicationContext(), id, 9));
    }

    @Override
    public void onRefresh() {
        activity.displayState.refresh();
    }
}
