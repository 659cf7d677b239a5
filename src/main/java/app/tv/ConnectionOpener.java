package app.tv;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/** Opens an HTTP connection for a URL. */
public interface ConnectionOpener {
    /**
     * Only SocketTimeoutException is declared, so other checked IOExceptions cannot escape this
     * method.
     */
    HttpURLConnection open(URL url) throws SocketTimeoutException;
}
