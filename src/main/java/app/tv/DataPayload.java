/*
 * Holds a byte array with its MIME type and a charset; omitting the charset or passing null stores
 * an empty string.
 */
package app.tv;

public final class DataPayload {
    public final String mimeType;
    public final byte[] data;
    public final String charset;
    public DataPayload(byte[] data, String type) {
        this(data, type, "");
    }
    public DataPayload(byte[] data, String type, String charset) {
        this.mimeType = type;
        this.data = data;
        this.charset = charset == null ? "" : charset;
    }
}
