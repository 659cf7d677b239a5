/*
 * Immutable pair of an integer index and a time in milliseconds.
 */
package app.tv;

public final class IndexedTime {
    public final int index;
    public final long timeMillis;

    public IndexedTime(int index, long timeMillis) {
        this.index = index;
        this.timeMillis = timeMillis;
    }
}
