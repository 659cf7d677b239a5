/*
 * Wraps an already connected plain socket in a client TLS connection made by the TlsConfig's
 * engine factory, turning on the config's protocols and the listed cipher suites the engine
 * supports. The handshake runs lazily, on the first non-empty write or an explicit startHandshake,
 * and then the server name is checked with the config's verifier. Each stream object is created on
 * first request and reused, and closing either stream closes the whole socket. Socket options and
 * addresses are delegated to the plain socket, while TLS settings and sessions go to the engine's
 * connection.
 */
package app.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A client TLS connection over an already connected socket, run by the TLS engine of its
 * TlsConfig with the protocols and cipher suites old systems leave off turned on. The server's
 * name is checked once the handshake is done; a connection that fails the check is closed.
 * Reads (TlsInputStream) and the handshake take the engine lock; once the handshake is done,
 * writes go straight through.
 */
public final class LegacyTlsSocket extends SSLSocket {
    /** Offered in this order, as far as the engine has them: forward-secret AEAD first. */
    public static final String[] CIPHERS = {
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
    };

    /**
     * The plain connected socket under the TLS layer; ports, addresses, timeouts and shutdowns are
     * answered from it.
     */
    public final Socket socket;
    /**
     * The server name given to the engine for the handshake and checked against the session once
     * it ends.
     */
    public final String host;
    /**
     * Passed to the engine's factory, and also read by close to decide whether the plain socket is
     * closed as well.
     */
    public final boolean autoClose;
    public final TlsConfig config;
    /** Lock of the TLS state: the handshake and reads run under it. */
    public final Object engine = new Object();
    /** The engine's connection over socket. */
    public final SSLSocket handle;
    /**
     * Volatile so the fast path of startHandshake sees a finished handshake without taking the
     * engine lock; it turns true only after the name check passes.
     */
    public volatile boolean handshakeDone;
    /**
     * Created on demand by the synchronized stream getters, so every caller shares one instance of
     * each stream.
     */
    private TlsInputStream input;
    private OutputStream output;

    /** cipherSuites null offers CIPHERS. */
    public LegacyTlsSocket(Socket socket, String host, boolean autoClose, TlsConfig config, String[] cipherSuites)
            throws IOException {
        this.socket = socket;
        this.host = host;
        this.autoClose = autoClose;
        this.config = config;
        // The engine's connection is layered over socket at that socket's remote port, with host
        // passed for the handshake.
        this.handle = (SSLSocket) config.engineFactory.createSocket(socket, host, socket.getPort(), autoClose);
        handle.setUseClientMode(true);
        handle.setEnabledProtocols(config.protocols);
        // If the engine supports only TLS_RSA_WITH_AES_128_CBC_SHA and
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, offered holds just those two, with the ECDHE GCM
        // suite first as in CIPHERS.
        String[] offered = available(cipherSuites == null ? CIPHERS : cipherSuites, handle.getSupportedCipherSuites());
        // With no overlap the enabled list is left alone, so the engine keeps its own default
        // suites rather than being handed an empty list.
        if (offered.length > 0) {
            handle.setEnabledCipherSuites(offered);
        }
    }

    /** The wanted suites the engine has, in the wanted order. */
    public static String[] available(String[] wanted, String[] supported) {
        List<String> have = Arrays.asList(supported);
        ArrayList<String> result = new ArrayList<>();
        // The order follows wanted, not supported, and a suite named twice in wanted appears twice
        // in the result.
        for (String suite : wanted) {
            if (have.contains(suite)) {
                result.add(suite);
            }
        }
        return result.toArray(new String[0]);
    }

    /** The InputStream contract: NullPointerException or IndexOutOfBoundsException for bad arguments. */
    public static void bounds(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        }
        // Written as a subtraction so a huge length cannot overflow. With offset 1 and length
        // Integer.MAX_VALUE, offset + length would wrap negative, yet length > buffer.length - 1
        // still catches it. For a 10-byte buffer, offset 8 with length 3 fails because 3 > 2.
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException("offset=" + offset + " length=" + length + " size=" + buffer.length);
        }
    }

    /** Runs the handshake once and checks the server's name; later calls return at once. */
    @Override
    public void startHandshake() throws IOException {
        if (handshakeDone) {
            return;
        }
        // The second check under the lock lets only one of two racing callers run the handshake;
        // the other waits, then returns.
        synchronized (engine) {
            if (handshakeDone) {
                return;
            }
            handle.startHandshake();
            // On a failed name check the connection is closed before the exception is thrown, and
            // handshakeDone stays false.
            if (!config.verifier.verify(host, handle.getSession())) {
                close();
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
            handshakeDone = true;
        }
    }

    /** Reads decrypted bytes from the engine's connection; -1 at its end. */
    public int nativeRead(SSLSocket connection, byte[] buffer, int offset, int length) throws IOException {
        return connection.getInputStream().read(buffer, offset, length);
    }

    /**
     * Writes do not take the engine lock; the output stream calls startHandshake before reaching
     * here.
     */
    public void nativeWrite(SSLSocket connection, byte[] buffer, int offset, int length) throws IOException {
        connection.getOutputStream().write(buffer, offset, length);
    }

    /**
     * Refuses once either layer is closed; otherwise the same input stream is returned on every
     * call.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (input == null) {
            input = new TlsInputStream(this);
        }
        return input;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (output == null) {
            output = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    bounds(buffer, offset, length);
                    // A zero-length write returns before the handshake, so it never starts one.
                    if (length == 0) {
                        return;
                    }
                    // Runs the handshake on first use when the caller has not started it.
                    startHandshake();
                    nativeWrite(handle, buffer, offset, length);
                }

                @Override
                public void flush() throws IOException {
                    // Flush goes straight to the engine's stream and does not start a handshake.
                    handle.getOutputStream().flush();
                }

                @Override
                public void close() throws IOException {
                    // Closing this stream closes the whole TLS socket, and the plain socket too
                    // when autoClose is set.
                    LegacyTlsSocket.this.close();
                }
            };
        }
        return output;
    }

    /** Closes the TLS connection; the plain socket under it too when autoClose. */
    @Override
    public void close() throws IOException {
        handle.close();
        if (autoClose) {
            socket.close();
        }
    }

    /**
     * Counts as closed as soon as either the engine's connection or the plain socket is closed.
     */
    @Override public boolean isClosed() { return handle.isClosed() || socket.isClosed(); }
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isBound() { return socket.isBound(); }
    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public int getLocalPort() { return socket.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    /**
     * Timeouts and TCP options are set on the plain socket, not on the engine's connection.
     */
    @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }

    /**
     * TLS settings, sessions and listeners are forwarded to the engine's connection, so setting
     * suites or protocols here replaces what the constructor enabled.
     */
    @Override public String[] getSupportedCipherSuites() { return handle.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return handle.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(String[] suites) { handle.setEnabledCipherSuites(suites); }
    @Override public String[] getSupportedProtocols() { return handle.getSupportedProtocols(); }
    @Override public String[] getEnabledProtocols() { return handle.getEnabledProtocols(); }
    @Override public void setEnabledProtocols(String[] protocols) { handle.setEnabledProtocols(protocols); }
    @Override public SSLSession getSession() { return handle.getSession(); }
    @Override public SSLSession getHandshakeSession() { return handle.getHandshakeSession(); }
    @Override public SSLParameters getSSLParameters() { return handle.getSSLParameters(); }
    @Override public void setSSLParameters(SSLParameters parameters) { handle.setSSLParameters(parameters); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { handle.addHandshakeCompletedListener(listener); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { handle.removeHandshakeCompletedListener(listener); }
    @Override public void setUseClientMode(boolean mode) { handle.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return handle.getUseClientMode(); }
    @Override public void setNeedClientAuth(boolean need) { handle.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return handle.getNeedClientAuth(); }
    @Override public void setWantClientAuth(boolean want) { handle.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return handle.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(boolean flag) { handle.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return handle.getEnableSessionCreation(); }

    @Override
    public String toString() {
        // Uses the plain socket's port, the same port the engine's connection was created with.
        return "LegacyTlsSocket[" + host + ":" + socket.getPort() + "]";
    }
}
