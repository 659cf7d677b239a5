package app.tv;

import java.net.HttpURLConnection;

/** An open upstream media connection to relay to the phone, with the file name to save it under. */
public final class MediaResponse {
    public final HttpURLConnection connection;
    public final String fileName;
    public final String url;

    public MediaResponse(HttpURLConnection connection, String fileName, String url) {
        this.connection = connection;
        this.fileName = fileName == null || fileName.length() == 0 ? "media" : fileName;
        this.url = url;
    }
}
