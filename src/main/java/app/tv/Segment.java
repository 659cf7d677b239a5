package app.tv;

/** One piece of a timeline: it covers [start, start + length). */
public final class Segment {
    public final long start;
    public final long length;

    public Segment(long start, long length) {
        this.start = start;
        this.length = length;
    }
}
