/*
 * Immutable pair of a byte array and a name. The array reference is stored as passed, without a
 * copy.
 */
package app.tv;

public final class NamedBytes {
    public final String name;
    public final byte[] data;

    public NamedBytes(byte[] data, String name) {
        this.name = name;
        this.data = data;
    }
}
