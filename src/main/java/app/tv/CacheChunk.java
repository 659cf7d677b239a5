package app.tv;

/**
 * One queued piece of a cached resource: its bytes and where they belong, waiting for the replay
 * cache's writer thread.
 */
public final class CacheChunk {
    public final String key;
    public final String contentType;
    public final String etag;
    public final long totalSize;
    public final long offset;
    public final byte[] data;

    public CacheChunk(String key, String contentType, String etag, long totalSize, long offset, byte[] data) {
        this.key = key;
        this.contentType = contentType;
        this.etag = etag;
        this.totalSize = totalSize;
        this.offset = offset;
        this.data = data;
    }
}
