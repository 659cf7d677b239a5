package app.tv;

/** A fetched body and the elapsed-clock time it was fetched at. */
public final class CachedResource {
    public final byte[] data;
    public final long storedAt;

    public CachedResource(byte[] data, long storedAt) {
        this.data = data;
        this.storedAt = storedAt;
    }
}
