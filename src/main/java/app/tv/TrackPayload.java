/*
 * Pairs a SourceRecord header with a raw byte payload in two final fields.
 */
package app.tv;

public final class TrackPayload {
    public final SourceRecord header;
    public final byte[] payload;

    public TrackPayload(SourceRecord header, byte[] payload) {
        this.header = header;
        this.payload = payload;
    }
}
