/*
 * Holds a list of segments with a timeout (6000 ms by default) and an enabled flag. findSegmentAt
 * returns the first segment whose range [start, start+length) contains the position, or null when
 * none does.
 */
package app.tv;

import java.util.ArrayList;
import java.util.Iterator;

public final class SegmentList {
    public final ArrayList segments = new ArrayList();
    public long timeoutMillis = 6000L;
    public boolean enabled;

    public final Segment findSegmentAt(long position) {
        Iterator<Segment> iterator = this.segments.iterator();
        while (iterator.hasNext()) {
            Segment segment = iterator.next();
            long start = segment.start;
            if (position >= start && position < start + segment.length) {
                return segment;
            }
        }
        return null;
    }
}
