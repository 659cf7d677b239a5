/*
 * Tests HlsPlayer's local proxy against an upstream HttpServer. The upstream serves a VOD playlist
 * with relative and root-relative segment paths, a segment that honours byte ranges, a gzip-packed
 * live playlist, and endpoints answering 500 and 403. Requests are sent to the proxy as raw HTTP
 * over a socket, so the exact status line, headers and body bytes can be checked. proxyUrl gives
 * the /proxy/ address of a playlist, and mediaUrl gives the /media/ address the rewritten playlist
 * must contain for each segment.
 */
package app.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local stream proxy: rewritten playlists under /proxy/, ranged media under /media/, its error answers. */
@RunWith(RobolectricTestRunner.class)
public class HlsProxyTest {
    /**
     * The segment's 1000 bytes are filled in serve() with i as a byte, so a ranged body can be
     * compared by content.
     */
    private static final byte[] SEGMENT = new byte[1000];
    private HttpServer upstream;
    private HlsPlayer proxy;
    private String base;

    @Before
    public void serve() throws Exception {
        // The cast wraps: byte 256 is 0 again, so the pattern repeats every 256 bytes.
        for (int i = 0; i < SEGMENT.length; i++) SEGMENT[i] = (byte) i;
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // seg0.ts is resolved against /live/, while /other/seg1.ts is resolved against the host
        // root. The rewritten playlist is checked for both absolute upstream forms.
        byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\n/other/seg1.ts\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8);
        upstream.createContext("/live/index.m3u8", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            ex.sendResponseHeaders(200, playlist.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(playlist); }
        });
        // Parses "bytes=from-to" as an inclusive range. For example, 100-199 yields
        // copyOfRange(100, 200), which is 100 bytes, with "Content-Range: bytes 100-199/1000" and
        // status 206. Without a Range header it sends all bytes with 200.
        upstream.createContext("/live/seg0.ts", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = SEGMENT;
            if (range != null) {
                String[] span = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(span[0]), to = Integer.parseInt(span[1]);
                body = Arrays.copyOfRange(SEGMENT, from, to + 1);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + SEGMENT.length);
            }
            ex.getResponseHeaders().add("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(range != null ? 206 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        // The live window is gzip-compressed but served with no Content-Encoding header, so the
        // proxy has to recognise the packed body itself.
        byte[] live = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(live); }
        upstream.createContext("/live/packed.m3u8", ex -> {
            ex.sendResponseHeaders(200, packed.size());
            try (OutputStream out = ex.getResponseBody()) { packed.writeTo(out); }
        });
        // A length of −1 tells HttpServer to send no body.
        upstream.createContext("/down.m3u8", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        upstream.createContext("/locked.m3u8", ex -> { ex.sendResponseHeaders(403, -1); ex.close(); });
        upstream.start();
        base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        proxy = new HlsPlayer(null, false, false, false, 0, null, 0, 0, 0);
        // start() binds the proxy's listening socket; port() is read after it.
        proxy.start();
    }

    @After
    public void stop() {
        proxy.close();
        upstream.stop(0);
    }

    /** Sends one raw request to the proxy and returns the whole answer (the proxy closes after it). */
    private byte[] request(String requestLine, String... headers) throws Exception {
        // The 5 s read timeout bounds the wait if the proxy never closes the connection.
        try (Socket socket = new Socket("127.0.0.1", proxy.port())) {
            socket.setSoTimeout(5000);
            StringBuilder head = new StringBuilder(requestLine).append("\r\nHost: 127.0.0.1\r\n");
            for (String header : headers) head.append(header).append("\r\n");
            // ISO-8859-1 maps each character to one byte, so the request goes out byte for byte.
            socket.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Reads until the proxy closes the connection, which the whole-answer result relies
            // on.
            in.transferTo(all);
            return all.toByteArray();
        }
    }

    private static String text(byte[] answer) {
        return new String(answer, StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(byte[] answer) {
        String s = text(answer);
        // The body starts after the first blank line: the index of "\r\n\r\n" plus its 4 bytes.
        return Arrays.copyOfRange(answer, s.indexOf("\r\n\r\n") + 4, answer.length);
    }

    private String get(String localUrl) throws Exception {
        // Only the path of the local URL is sent; the Host header is fixed in request().
        return text(request("GET " + new URL(localUrl).getPath() + " HTTP/1.1"));
    }

    @Test
    public void servesTheRewrittenPlaylistAndRangedSegments() throws Exception {
        String local = proxy.proxyUrl(base + "/live/index.m3u8");
        assertTrue(local.startsWith("http://127.0.0.1:" + proxy.port() + "/proxy/") && local.endsWith(".m3u8"));
        String answer = get(local);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        String segment = proxy.mediaUrl(base + "/live/seg0.ts");
        String playlist = new String(body(answer.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
        // Each segment line is replaced by the mediaUrl of its absolute upstream address, on a
        // line of its own.
        assertTrue(playlist, playlist.contains("\n" + segment + "\n"));
        assertTrue(playlist, playlist.contains("\n" + proxy.mediaUrl(base + "/other/seg1.ts") + "\n"));
        assertTrue(playlist, playlist.contains("#EXT-X-ENDLIST"));

        // The client's Range header is passed upstream, and the upstream's 206 and Content-Range
        // come back to the client.
        byte[] ranged = request("GET " + new URL(segment).getPath() + " HTTP/1.1", "Range: bytes=100-199");
        assertTrue(text(ranged), text(ranged).startsWith("HTTP/1.1 206"));
        assertTrue(text(ranged), text(ranged).contains("Content-Range: bytes 100-199/1000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(SEGMENT, 100, 200), body(ranged));

        byte[] whole = request("GET " + new URL(segment).getPath() + " HTTP/1.1");
        assertTrue(text(whole).startsWith("HTTP/1.1 200"));
        assertArrayEquals(SEGMENT, body(whole));
    }

    /** The proxy and the HLS preflight take a live window whose body comes gzip-packed without a Content-Encoding. */
    @Test
    public void aPackedPlaylistIsUnpacked() throws Exception {
        String answer = get(proxy.proxyUrl(base + "/live/packed.m3u8"));
        assertTrue(answer, answer.contains("\n" + proxy.mediaUrl(base + "/live/seg0.ts") + "\n"));
        // resolveSource lists the segment lines as written in the playlist, here the relative
        // "seg0.ts", after unpacking the gzip body.
        SitePluginBridge window = proxy.resolveSource(base + "/live/packed.m3u8");
        assertEquals(Arrays.asList("seg0.ts"), window.segmentUrls);
    }

    @Test
    public void answersBadRequestsAndUpstreamFailures() throws Exception {
        // A POST to /proxy/ gets 400, and a path outside /proxy/ and /media/ gets 404.
        assertTrue(text(request("POST /proxy/x.m3u8 HTTP/1.1")).startsWith("HTTP/1.1 400"));
        assertTrue(text(request("GET /elsewhere/x HTTP/1.1")).startsWith("HTTP/1.1 404"));
        // An upstream 500 becomes 502, while an upstream 403 is passed on as 403. Either failure
        // leaves lastError set.
        assertTrue(get(proxy.proxyUrl(base + "/down.m3u8")).startsWith("HTTP/1.1 502"));
        assertTrue(get(proxy.proxyUrl(base + "/locked.m3u8")).startsWith("HTTP/1.1 403"));
        assertTrue(proxy.lastError != null);
    }
}
