package app.tv;

import java.util.ArrayList;

/**
 * Progress bookkeeping of the current playback, read to tell buffering from steady playback.
 * -1 in a time field means it has not been sampled yet.
 */
public final class StallTracker {
    // Entries still waiting for data; while any is pending the playback is not counted as buffering.
    public final ArrayList<Object> pending = new ArrayList<>();
    // elapsedRealtime when tracking started, or -1 when no start time is set.
    public long startedAt = -1L;
    // elapsedRealtime of the last progress update.
    public long lastUpdateAt = -1L;
    // The first and the last progress sample of the current playback.
    public long firstSample = -1L;
    public long lastSample = -1L;
}
