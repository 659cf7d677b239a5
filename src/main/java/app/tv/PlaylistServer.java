package app.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A loopback HTTP server that hands one playlist text to whoever asks (a player or another app
 * reading the Ku9 list). TaskDispatcher kind 8 runs its accept loop over serverSocket and passes
 * each connection, one at a time, to handleConnection; activeSocket is the connection being
 * answered, so another thread can close it.
 */
public final class PlaylistServer {
    public ServerSocket serverSocket;
    public Socket activeSocket;
    public volatile String playlist;

    public PlaylistServer(String playlist) {
        this.playlist = playlist;
    }

    /** GET and HEAD get the playlist (200); any other method 405, a request without a line 400. */
    public void handleConnection(Socket socket) throws IOException {
        try {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line = HlsPlayer.readRequestLine(in);
            if (line == null || line.trim().length() == 0) {
                HlsPlayer.writeStatus(out, 400, "Bad Request");
                return;
            }
            HlsPlayer.readRangeHeader(in);
            String method = line.split(" ", 2)[0];
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                HlsPlayer.writeStatus(out, 405, "Method Not Allowed");
                return;
            }
            String text = playlist;
            byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            HlsPlayer.writeHeaders(out, 200, "audio/x-mpegurl; charset=utf-8", body.length, null);
            if ("GET".equals(method)) {
                out.write(body);
            }
            out.flush();
        } finally {
            socket.close();
        }
    }
}
