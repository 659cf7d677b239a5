/*
 * Creates client sockets by wrapping a TCP socket in a LegacyTlsSocket built from the shared
 * TlsConfig. The convenience overloads open that TCP socket themselves. Cipher suite queries
 * return a copy of LegacyTlsSocket's fixed list.
 */
package app.tv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public final class LegacyTlsSocketFactory extends SSLSocketFactory {
    public final TlsConfig tlsConfig;

    public LegacyTlsSocketFactory(TlsConfig tlsConfig){this.tlsConfig=tlsConfig;}

    @Override public Socket createSocket(Socket s,String host,int port,boolean autoClose)throws IOException{
        // The port is not passed on. The wrapper receives the host, the autoClose flag, the config
        // and null.
        return new LegacyTlsSocket(s,host,autoClose,tlsConfig,null);
    }
    /**
     * Cloning stops callers from altering the shared array.
     */
    @Override public String[] getDefaultCipherSuites(){return LegacyTlsSocket.CIPHERS.clone();}
    @Override public String[] getSupportedCipherSuites(){return LegacyTlsSocket.CIPHERS.clone();}

    @Override public Socket createSocket(String h,int p)throws IOException{
        // autoClose is true because the TCP socket is created here and nothing else holds it.
        return createSocket(new Socket(h,p),h,p,true);
    }
    @Override public Socket createSocket(String h,int p,InetAddress l,int lp)throws IOException{
        return createSocket(new Socket(h,p,l,lp),h,p,true);
    }
    @Override public Socket createSocket(InetAddress h,int p)throws IOException{
        // getHostName may do a reverse lookup when the address was built without a name.
        return createSocket(new Socket(h,p),h.getHostName(),p,true);
    }
    @Override public Socket createSocket(InetAddress h,int p,InetAddress l,int lp)throws IOException{
        return createSocket(new Socket(h,p,l,lp),h.getHostName(),p,true);
    }
}
