package app.tv;

/** A prefetched resource held in the proxy's memory cache, with when it was stored. */
public final class UrlEntry {
    public final NamedBytes resource;
    public final long storedAt;

    public UrlEntry(NamedBytes resource, long storedAt) {
        this.resource = resource;
        this.storedAt = storedAt;
    }
}
