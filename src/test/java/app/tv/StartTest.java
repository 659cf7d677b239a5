/*
 * Launches MainActivity through Start, points it at a playlist served by a local HttpServer
 * through the management server's /api/settings, and then reads /api/state and
 * ChannelGuide.groupList. The playlist server is created before each test and stopped after it,
 * together with the activity. call() runs each request on a "phone" thread while the test thread
 * advances the app in 20 ms steps until the request finishes.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start as the launcher does it: resumed, main layout, channels from a served playlist, /api/state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private HttpServer playlists;
    private ActivityController<MainActivity> controller;

    @Before
    public void servePlaylist() throws Exception {
        playlists = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The two channels point at port 1, which this test never serves; only the list itself has
        // to be downloaded.
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1 group-title=\"测试\",One\nhttp://127.0.0.1:1/one.m3u8\n"
                + "#EXTINF:-1 group-title=\"测试\",Two\nhttp://127.0.0.1:1/two.m3u8\n").getBytes(StandardCharsets.UTF_8);
        playlists.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(m3u); }
        });
        playlists.start();
    }

    @After
    public void stop() {
        // controller stays null if launch threw, and the playlist server is stopped either way.
        if (controller != null) Start.close(controller);
        playlists.stop(0);
    }

    /** Runs a request from another thread, as a phone would, while the app's main looper runs on. */
    private static String call(String method, String url, String body) throws Exception {
        FutureTask<String> request = new FutureTask<>(() -> http(method, url, body));
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        // get() rethrows anything http() raised, including a failed status assertion, wrapped in
        // an ExecutionException, so the failure reaches the test thread.
        return request.get();
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Both timeouts bound a request that gets no answer to about 3 s each, so a stuck server
        // fails the test instead of hanging it.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test
    public void startsWithItsChannelsAndManagementServer() throws Exception {
        controller = Start.launch();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.channel_list_panel));
        assertTrue(activity.findViewById(R.id.web_source) instanceof WebSourceView);
        // This lets the management server start before its port is read.
        Start.runFor(1500);
        int port = activity.managementServer.getPort();
        String playlist = "http://127.0.0.1:" + playlists.getAddress().getPort() + "/list.m3u";
        call("POST", "http://127.0.0.1:" + port + "/api/settings", new JSONObject().put("playlistUrl", playlist).toString());
        // This gives the app time to download and parse the list that /api/settings named before
        // the state is checked.
        Start.runFor(1500);
        JSONObject state = new JSONObject(call("GET", "http://127.0.0.1:" + port + "/api/state", null));
        assertTrue(state.length() > 0);
        ChannelGroup served = null;
        // If more than one group is named 测试, the last one found is the one checked.
        for (ChannelGroup group : ChannelGuide.groupList) if ("测试".equals(group.name)) served = group;
        assertNotNull(served);
        assertEquals(2, served.channels.length);
        assertEquals("One", served.channels[0].name);
    }
}
