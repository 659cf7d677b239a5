package app.tv;

/**
 * The seek in progress: pending is the position handed to the player and not yet completed,
 * target the latest position asked for (requests made while one is pending only move the
 * target), requestedAt when it was asked. -1 means none.
 */
public final class SeekState {
    public long target = -1L;
    public long pending = -1L;
    public long requestedAt = -1L;

    /**
     * The position to show: while a seek is under way the asked-for target, so the playhead does
     * not jump back to the player's old position; otherwise the player's position. The time of
     * the call (elapsedRealtime) does not change the answer.
     */
    public long displayPosition(long playerPosition, long now) {
        long asked = target >= 0L ? target : pending;
        return asked >= 0L ? asked : playerPosition;
    }
}
