package app.tv;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * One cached resource on disk: its file, size, type and etag, and the byte ranges already written.
 * ranges maps each range start to its exclusive end; ranges never overlap or touch. Callers lock
 * the owning cache around ranges.
 */
public final class CacheEntry {
    public final File file;
    public final long totalSize;
    public final String mimeType;
    public final String etag;
    public final TreeMap<Long, Long> ranges = new TreeMap<>();

    public CacheEntry(File file, CacheChunk chunk) {
        this.file = file;
        this.totalSize = chunk.totalSize;
        this.mimeType = chunk.contentType;
        this.etag = chunk.etag;
    }

    /**
     * Adds [start, end) and merges it with every range it overlaps or touches, so 0-100 and
     * 100-200 become 0-200.
     */
    public void addRange(long start, long end) {
        if (end <= start) {
            return;
        }
        Map.Entry<Long, Long> before = ranges.floorEntry(start);
        if (before != null && before.getValue() >= start) {
            start = before.getKey();
            end = Math.max(end, before.getValue());
        }
        Map.Entry<Long, Long> next = ranges.ceilingEntry(start);
        while (next != null && next.getKey() <= end) {
            end = Math.max(end, next.getValue());
            ranges.remove(next.getKey());
            next = ranges.ceilingEntry(start);
        }
        ranges.put(start, end);
    }
}
