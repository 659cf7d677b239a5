/*
 * Input stream wrapper that ties a connection's lifetime to the stream. Closing it closes the
 * wrapped stream and then, even if that throws, either disconnects the HttpURLConnection (kind 0)
 * or returns the CancellableConnection to its pool (kind 1).
 */
package app.tv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class TrackingInputStream extends FilterInputStream {
    public final int kind;
    public final HttpURLConnection source;

    public TrackingInputStream(InputStream i, HttpURLConnection c) {
        super(i);
        this.kind = 0;
        this.source = c;
    }

    /**
     * The CancellableConnection is stored in the HttpURLConnection-typed field, so it must be a
     * subtype; close casts it back when kind is 1.
     */
    public TrackingInputStream(CancellableConnection c, InputStream i) {
        super(i);
        this.kind = 1;
        this.source = c;
    }

    @Override
    public final void close() throws IOException {
        switch (this.kind) {
            case 0:
                HttpURLConnection httpURLConnection = this.source;
                // The finally block runs after the return as well, so cleanup happens both on a
                // normal close and when super.close throws.
                try {
                    super.close();
                    return;
                } finally {
                    httpURLConnection.disconnect();
                }
            default:
                CancellableConnection cancellableConnection = (CancellableConnection) this.source;
                try {
                    super.close();
                    return;
                } finally {
                    ConnectionFactory.release(cancellableConnection.pool, cancellableConnection);
                }
        }
    }
}
