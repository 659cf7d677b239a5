package app.tv;

import java.util.List;

/**
 * EpgProgramAdapter's memo of its last filter: the list it was given (matched by identity), the
 * day start and catch-up window it was filtered for, and the filtered result.
 */
public final class hideOverlayTask {
    public List<TimeSpan> source;
    public long dayStart;
    public double windowDays;
    public List<TimeSpan> filtered;
}
