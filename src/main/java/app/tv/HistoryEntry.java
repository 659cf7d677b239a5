/*
 * Immutable holder that pairs a timestamp and title with a list of items; the list is stored as
 * passed.
 */
package app.tv;

import java.util.ArrayList;

public final class HistoryEntry {
    public final long timestamp;
    public final String title;
    public final ArrayList items;

    public HistoryEntry(long timestamp, String title, ArrayList items) {
        this.timestamp = timestamp;
        this.title = title;
        this.items = items;
    }
}
