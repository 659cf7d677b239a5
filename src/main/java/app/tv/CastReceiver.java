/*
 * Opens a UDP socket on a system-chosen port and starts a daemon thread running BackgroundTask
 * with this receiver, the host, channel and handler. close() sets the volatile flag, which that
 * thread can read, and then closes the socket.
 */
package app.tv;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class CastReceiver implements Closeable {
    public final DatagramSocket socket = new DatagramSocket(0);
    public volatile boolean closed;

    public CastReceiver(InetAddress host, String channel, MessageHandler messageHandler) throws SocketException {
        Thread receiveThread = new Thread(new BackgroundTask(this, host, channel, messageHandler, 0),
            "cast-cursor-receive");
        // A daemon thread does not keep the JVM alive once other threads finish.
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    @Override
    public final void close() {
        this.closed = true;
        this.socket.close();
    }
}
