/*
 * InputStream over a LegacyTlsSocket that forwards reads to the socket's native read while holding
 * the engine lock. Closing the stream closes the whole socket.
 */
package app.tv;

import java.io.IOException;
import java.io.InputStream;

public final class TlsInputStream extends InputStream {
    public final LegacyTlsSocket socket;

    public TlsInputStream(final LegacyTlsSocket socket) {
        this.socket = socket;
    }

    @Override
    public final int read() throws IOException {
        final byte[] buffer = new byte[1];
        // For a single-byte read, a negative count maps to -1, and otherwise the byte is masked
        // into the range 0 to 255.
        return this.read(buffer, 0, 1) < 0 ? -1 : buffer[0] & 255;
    }

    @Override
    public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
        LegacyTlsSocket.bounds(buffer, offset, length);
        // A zero length returns at once, skipping both the handshake and the native call.
        if (length == 0) {
            return 0;
        }
        // Reads go through the native engine, which completes the handshake first.
        synchronized (socket.engine) {
            socket.startHandshake();
            return socket.nativeRead(socket.handle, buffer, offset, length);
        }
    }

    @Override
    public final void close() throws IOException {
        this.socket.close();
    }
}
