package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A channel played through MainActivity's own path: proxy session, IJK player, prepared and error listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    private void serve(String path, int code, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    /** Plays the served group's channel at position, as choosing it in the list does; the card's message. */
    private static String play(MainActivity activity, int position) throws Exception {
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("播放测试".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        activity.playChannel(position, null, null);
        Start.runFor(4000);
        return activity.infoText.getText().toString();
    }

    @Test
    public void aReadableStreamIsPreparedAndAMissingOneReportsItsFailure() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] segment = new byte[188 * 40];
        for (int i = 0; i < segment.length; i += 188) segment[i] = 0x47;
        serve("/live.m3u8", 200, ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXTINF:4.0,\nseg1.ts\n").getBytes(StandardCharsets.UTF_8));
        serve("/seg1.ts", 200, segment);
        serve("/gone.m3u8", 404, new byte[0]);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/list.m3u", 200, ("#EXTM3U\n#EXTINF:-1 group-title=\"播放测试\",Live\n" + base + "/live.m3u8\n"
                + "#EXTINF:-1 group-title=\"播放测试\",Gone\n" + base + "/gone.m3u8\n").getBytes(StandardCharsets.UTF_8));
        server.start();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        java.util.concurrent.FutureTask<String> load = new java.util.concurrent.FutureTask<>(
                () -> activity.applySettings(new org.json.JSONObject().put("playlistUrl", base + "/list.m3u")));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        // The served list has replaced the channels once its group is there.
        for (int waited = 0; waited < 10000 && !hasGroup("播放测试"); waited += 100) Start.runFor(100);

        String live = play(activity, 0);
        assertTrue(activity.prepared);
        assertNotNull(activity.mediaPlayer);
        assertTrue(live, live.startsWith("直播播放中"));

        String gone = play(activity, 1);
        // The player's error reaches the recovery: with one source only, the failure is shown.
        assertTrue(gone, gone.endsWith("当前频道没有备用线路"));
        assertFalse(activity.prepared);
        assertEquals("Gone", activity.channelName.getText().toString());
    }

    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }
}
