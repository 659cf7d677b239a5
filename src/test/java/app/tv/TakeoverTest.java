/*
 * Checks the phone takeover flow under Robolectric. A local HttpServer held in `phone` answers
 * /api/takeover/catalog and, in the second test, the channel and stream paths. Each test first
 * claims the TV by posting remoteCatalogUrl and claimSessionId to the activity's /api/settings. It
 * then sends NTV-TAKEOVER/1 messages carrying that session id through `takeover` on the same
 * management port. The first test follows the phone's catalog in and, after a silence, back out.
 * The second keeps the session alive with `hold` while a resolved stream plays and cursor messages
 * arrive. `stop` tears down whatever a test created.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A phone takes the TV over: it claims it through /api/settings, then talks on a takeover connection
 * (NTV-TAKEOVER/1 on the management port). Its catalog replaces the local one until it falls silent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeoverTest {
    /**
     * Assigned per test and stopped in `stop`; the null checks there let a test fail before
     * assigning either field.
     */
    private HttpServer phone;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (phone != null) phone.stop(0);
    }

    /** Opens a takeover connection and sends one message; the TV's answer line. */
    private static String takeover(int port, JSONObject message) throws Exception {
        // The socket work runs on its own thread while the calling thread keeps calling
        // Start.runFor in 20 ms steps. This lets work the TV schedules on simulated time proceed
        // while the socket waits.
        FutureTask<String> request = new FutureTask<>(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                // A 3 s read timeout makes a silent TV fail the task instead of hanging the loop.
                // `request.get` then rethrows the failure wrapped in ExecutionException.
                socket.setSoTimeout(3000);
                OutputStream out = socket.getOutputStream();
                java.io.BufferedReader in = new java.io.BufferedReader(
                        new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // The protocol line comes first, then the message as one line. JSONObject.toString
                // writes no line breaks, so the newline ends the message.
                out.write(("NTV-TAKEOVER/1\n" + message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The first reply line is read and dropped. The helper returns the second, which
                // the tests compare with {"ok":true} or search for "ok":false.
                in.readLine();
                return in.readLine();
            }
        });
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        return request.get();
    }

    /**
     * Linear scan of the shared ChannelGuide.groupList by exact name. It is used both to see the
     * phone's group arrive and to see it gone.
     */
    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }

    @Test
    public void thePhonesCatalogIsShownWhileItHoldsTheTvAndTheLocalOneAfter() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one channel has a relative URL, which the check after the takeover expects resolved
        // against `host`.
        byte[] catalog = ("{\"ok\":true,\"groups\":[{\"name\":\"手机频道\",\"channels\":"
                + "[{\"name\":\"Cam\",\"urls\":[\"/live/cam.m3u8\"]}]}]}").getBytes(StandardCharsets.UTF_8);
        phone.createContext("/api/takeover/catalog", exchange -> {
            // The length passed is the UTF-8 byte count, not the character count, because the
            // group name is multi-byte.
            exchange.sendResponseHeaders(200, catalog.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(catalog); }
        });
        phone.start();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        String settings = "http://127.0.0.1:" + activity.managementServer.getPort() + "/api/settings";
        String host = "http://127.0.0.1:" + phone.getAddress().getPort();

        PlayerDevice.post(settings, new JSONObject().put("remoteCatalogUrl", host + "/").put("claimSessionId", "s1").toString());
        assertEquals(host, activity.castHostUrl);
        int port = activity.managementServer.getPort();
        // Another session id on the claimed host is refused.
        assertTrue(takeover(port, new JSONObject().put("hostUrl", host).put("sessionId", "s2")).contains("\"ok\":false"));
        // Only the claimed session s1 gets the exact reply {"ok":true}. The 1.5 s that follow give
        // the catalog time to be fetched from the phone server.
        assertEquals("{\"ok\":true}", takeover(port, new JSONObject().put("hostUrl", host).put("sessionId", "s1")
                .put("catalogGeneration", 1)));
        Start.runFor(1500);
        assertTrue(hasGroup("手机频道"));
        // The phone's relative source is taken against its own address.
        for (ChannelGroup group : ChannelGuide.groupList) {
            if ("手机频道".equals(group.name)) assertEquals(host + "/live/cam.m3u8", group.channels[0].urls[0]);
        }

        // Three seconds without a message: the TV lets the phone go and shows its own channels.
        Start.runFor(4000);
        // Both claim fields are expected as empty strings, not null. The local catalog then gets a
        // further 1.5 s to replace the phone's group.
        assertEquals("", activity.castHostUrl);
        assertEquals("", activity.castSessionId);
        Start.runFor(1500);
        assertFalse(hasGroup("手机频道"));
    }

    /** Runs for ms while the phone keeps its session alive, a message a second. */
    private static void hold(int port, String host, long ms) throws Exception {
        // One keep-alive per simulated second, so `ms` rounds up to whole seconds: 2000 sends two
        // messages, 5000 sends five, 2500 would send three. Each gap is 1 s, well under the
        // silence that ends a session in the first test.
        for (long waited = 0; waited < ms; waited += 1000) {
            takeover(port, new JSONObject().put("hostUrl", host).put("sessionId", "s1"));
            Start.runFor(1000);
        }
    }

    @Test
    public void thePhonesCursorShowsOverTheStreamItResolved() throws Exception {
        phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + phone.getAddress().getPort();
        PlayerDevice.serve(phone, "/api/takeover/catalog",
                "{\"ok\":true,\"groups\":[{\"name\":\"手机频道\",\"channels\":[{\"name\":\"Cam\",\"urls\":[\"/live/cam\"]}]}]}");
        // The phone resolves its channel to a stream on this machine, named by a stream key.
        PlayerDevice.serve(phone, "/live/cam", "{\"url\":\"" + host + "/live.m3u8\",\"stream\":\"cam1\"}");
        PlayerDevice.serve(phone, "/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4.0,\nseg1.ts\n");
        StringBuilder ts = new StringBuilder();
        // Builds 40 packets of 188 bytes, each starting with the transport-stream sync byte 'G'
        // (0x47) and otherwise zero. This gives the player a segment that looks like TS.
        for (int i = 0; i < 188 * 40; i++) ts.append(i % 188 == 0 ? 'G' : '\0');
        PlayerDevice.serve(phone, "/seg1.ts", ts.toString());
        phone.start();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        int port = activity.managementServer.getPort();
        PlayerDevice.post("http://127.0.0.1:" + port + "/api/settings",
                new JSONObject().put("remoteCatalogUrl", host).put("claimSessionId", "s1").toString());
        takeover(port, new JSONObject().put("hostUrl", host).put("sessionId", "s1").put("catalogGeneration", 1));
        // The catalog must arrive within this hold. Otherwise no group matches and selectGroup is
        // never called.
        hold(port, host, 2000);
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("手机频道".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        // Plays channel 0 of the selected group, then holds five more seconds so the stream can be
        // resolved and prepared while the claim stays live.
        activity.playChannel(0, null, null);
        hold(port, host, 5000);
        assertTrue(activity.prepared);
        assertEquals("cam1", activity.castDeviceId);

        // A cursor message carries type, session and stream key but no hostUrl. x and y are
        // fractions of the view, here 0.25 and 0.75.
        JSONObject cursor = new JSONObject().put("type", "cursor").put("sessionId", "s1").put("stream", "cam1")
                .put("visible", true).put("x", 0.25).put("y", 0.75);
        takeover(port, cursor);
        Start.runFor(200);
        assertEquals(android.view.View.VISIBLE, activity.cursorView.getVisibility());
        assertEquals(0.25f, activity.videoAspect, 0.001f);
        // A cursor for another stream is not this one's: it hides.
        takeover(port, cursor.put("stream", "other"));
        Start.runFor(200);
        assertFalse(activity.cursorView.getVisibility() == android.view.View.VISIBLE);
    }
}
