package app.tv;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The device's part for the player tests. The IJK stand-in decodes nothing (size 0x0); this
 * shadow lets its decoder report the picture size that a real one reads from the stream (tests
 * add @Config(instrumentedPackages = PlayerDevice.PACKAGE)). Also: a
 * served playlist in group "播放测试", and the player's own listeners, to report what a real
 * decoder would (buffering, first frame, end of stream); files served to the app and the phone's
 * POSTs, for the other tests that start it.
 */
@Implements(className = "tv.danmaku.ijk.media.player.StandInPlayer", isInAndroidSdk = false)
public class PlayerDevice {
    static final String PACKAGE = "tv.danmaku.ijk.media.player";
    static volatile int width;
    static volatile int height;

    @Implementation protected int getVideoWidth() { return width; }
    @Implementation protected int getVideoHeight() { return height; }

    static void reset() { width = 0; height = 0; }

    static void serve(HttpServer server, String path, String body) {
        serve(server, path, body.getBytes(StandardCharsets.UTF_8));
    }

    static void serve(HttpServer server, String path, byte[] bytes) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
    }

    /** A started server answering each path of files with its bytes, any other path with 404. */
    static HttpServer serve(java.util.Map<String, byte[]> files) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
        return server;
    }

    /** A server with /live.m3u8 (live), /vod.m3u8 (ended, 3 x 10 s), /gone.m3u8 (404), /multi.m3u8 (two variants) and /list.m3u naming the four. */
    static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder ts = new StringBuilder();
        for (int i = 0; i < 188 * 40; i++) ts.append(i % 188 == 0 ? (char) 0x47 : (char) 0);
        serve(server, "/seg1.ts", ts.toString());
        String live = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4.0,\nseg1.ts\n";
        serve(server, "/live.m3u8", live);
        serve(server, "/hd.m3u8", live);
        serve(server, "/multi.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlive.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhd.m3u8\n");
        serve(server, "/vod.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
        server.createContext("/gone.m3u8", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"播放测试\",Live\n" + base + "/live.m3u8\n"
                + "#EXTINF:-1 group-title=\"播放测试\",Film\n" + base + "/vod.m3u8\n"
                + "#EXTINF:-1 group-title=\"播放测试\",Gone\n" + base + "/gone.m3u8\n"
                + "#EXTINF:-1 group-title=\"播放测试\",Multi\n" + base + "/multi.m3u8\n");
        server.start();
        return server;
    }

    /** A POST from the phone (body as UTF-8; a GET with no body), off the UI thread; the answer as "status body". */
    static String post(String url, String body) throws Exception {
        java.util.concurrent.FutureTask<String> request = new java.util.concurrent.FutureTask<>(() -> {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        });
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        return request.get();
    }

    /** Sets the served playlist from the phone page's settings call and waits for its group. */
    static void loadList(MainActivity activity, HttpServer server) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        java.util.concurrent.FutureTask<String> load = new java.util.concurrent.FutureTask<>(
                () -> activity.applySettings(new org.json.JSONObject().put("playlistUrl", url)));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        for (int waited = 0; waited < 10000 && group("播放测试") < 0; waited += 100) Start.runFor(100);
    }

    /** The index of the group named name in the lists, -1 while there is none. */
    static int group(String name) {
        for (int g = 0; g < ChannelGuide.groupList.length; g++) if (name.equals(ChannelGuide.groupList[g].name)) return g;
        return -1;
    }

    /** Plays the served group's channel at position, as choosing it in the list does. */
    static void play(MainActivity activity, int position) throws Exception {
        activity.selectGroup(group("播放测试"));
        activity.playChannel(position, null, null);
        Start.runFor(3000);
    }

    @SuppressWarnings("unchecked")
    static <T> T listener(IMediaPlayer player, String name) throws Exception {
        Field field = AbstractMediaPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(player);
    }

    /** What the player reports to its info listener (701 buffering, 702 buffered, 3 first frame). */
    static void info(IMediaPlayer player, int what) throws Exception {
        PlayerDevice.<IMediaPlayer.OnInfoListener>listener(player, "onInfoListener").onInfo(player, what, 0);
    }

    static float volume(IMediaPlayer player) throws Exception {
        Field field = Class.forName(PACKAGE + ".StandInPlayer").getDeclaredField("leftVolume");
        field.setAccessible(true);
        return field.getFloat(player);
    }

    static String card(MainActivity activity) {
        return activity.channelName.getText() + " | " + activity.infoText.getText();
    }
}
