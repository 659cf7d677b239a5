/*
 * ConnectionOpener that delegates every open call to the shared HttpClientHolder factory.
 */
package app.tv;

import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpConnectionFactory implements ConnectionOpener {
    @Override
    public final HttpURLConnection open(URL url) {
        return HttpClientHolder.factory().open(url);
    }
}
