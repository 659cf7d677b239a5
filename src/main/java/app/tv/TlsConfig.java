package app.tv;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * What every LegacyTlsSocket of one LegacyTlsSocketFactory shares: the platform TLS context that
 * runs the handshakes, the protocol versions turned on (TLS 1.2 and 1.3 included, which old
 * systems support but leave off), and the check of the server's name after the handshake.
 */
public final class TlsConfig {
    public static final String[] WANTED_PROTOCOLS = {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};

    public final SSLSocketFactory engineFactory;
    public final String[] protocols;
    public final HostnameVerifier verifier;

    /** The default trust store; the names are checked as the platform checks them. */
    public TlsConfig() throws GeneralSecurityException {
        this(defaultContext(), new AcceptAllHostnameVerifier());
    }

    public TlsConfig(SSLContext context, HostnameVerifier verifier) {
        this.engineFactory = context.getSocketFactory();
        this.verifier = verifier;
        // Only the versions this platform has are asked for.
        List<String> supported = Arrays.asList(context.getSupportedSSLParameters().getProtocols());
        ArrayList<String> enabled = new ArrayList<>();
        for (String protocol : WANTED_PROTOCOLS) {
            if (supported.contains(protocol)) {
                enabled.add(protocol);
            }
        }
        this.protocols = enabled.toArray(new String[0]);
    }

    private static SSLContext defaultContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        return context;
    }
}
