package app.tv;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The two result holders that background loads fill on the UI thread: session takes a fetched
 * segment timeline with its time stamp and up to six cached entries (TaskRunnable kind 0), state a
 * timeline with per-key id lists (BackgroundTask kind 2).
 */
public final class PlayerBinding {
    public final Session session = new Session();
    public final State state = new State();

    public static final class Session {
        /** Once ready, later results are dropped. */
        public boolean ready;
        public SegmentList segments;
        public long timestamp;
        /** Kept in insertion order, so the oldest entries are the first dropped. */
        public final LinkedHashMap cache = new LinkedHashMap();
        /** elapsedRealtime of the last result. */
        public long lastUpdate;
        public boolean refreshing;
    }

    public static final class State {
        /** Once closed, later results are dropped. */
        public boolean closed;
        public SegmentList segments;
        public final HashMap<String, IdList> metadata = new HashMap<>();
        public boolean pending;
    }
}
