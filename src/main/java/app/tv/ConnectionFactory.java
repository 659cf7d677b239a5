package app.tv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Opens upstream connections through an opener and keeps every connection still in use, so that
 * closing the factory cancels them all at once. A cancelled connection fails on its next request
 * call.
 */
public final class ConnectionFactory {
    public final ConnectionOpener opener;
    public final HashSet<CancellableConnection> open = new HashSet<>();
    public boolean closed;

    public ConnectionFactory(ConnectionOpener opener) {
        this.opener = opener;
    }

    public CancellableConnection open(URL url) throws IOException {
        HttpURLConnection delegate = opener.open(url);
        CancellableConnection connection = new CancellableConnection(this, delegate);
        synchronized (this) {
            // A connection opened after close is cancelled before it is handed out.
            if (closed) {
                connection.disconnect();
                throw new IOException("HLS request cancelled");
            }
            open.add(connection);
        }
        return connection;
    }

    /** Forgets a finished connection; the pool may be null for a connection made without one. */
    public static void release(ConnectionFactory pool, CancellableConnection connection) {
        if (pool == null) {
            return;
        }
        synchronized (pool) {
            pool.open.remove(connection);
        }
    }

    /** Cancels every connection in use; with closeForGood, later opens fail too. */
    public void cancelAll(boolean closeForGood) {
        ArrayList<CancellableConnection> current;
        synchronized (this) {
            if (closeForGood) {
                closed = true;
            }
            current = new ArrayList<>(open);
            open.clear();
        }
        for (CancellableConnection connection : current) {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
