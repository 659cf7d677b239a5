/*
 * Titled millisecond interval that stores a null title as empty. contains is half-open, so a span
 * from 1000 to 2000 holds 1000 but not 2000.
 */
package app.tv;

public final class TimeSpan {
    public final long startMs;
    public final long endMs;
    public final String title;
    public final String id;

    public TimeSpan(long start, long end, String id, String title) {
        this.startMs = start;
        this.endMs = end;
        this.title = title == null ? "" : title;
        this.id = id;
    }

    public final boolean contains(long time) {
        return time >= startMs && time < endMs;
    }
}
