package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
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
 * A webview:// channel through MainActivity, with a site plug-in catalog set: the page opens in the
 * WebSourceView, a stream it requests is sniffed and played, and Back returns to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebChannelTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
        // The plug-in catalog lives as long as the process (CjsPlugin keeps the first context): later tests start without it.
        CjsPlugin.prefs().edit().clear().commit();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    @Test
    public void aSniffedStreamPlaysAndBackReturnsToThePage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] segment = new byte[188 * 40];
        for (int i = 0; i < segment.length; i += 188) segment[i] = 0x47;
        serve("/live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4.0,\nseg1.ts\n")
                .getBytes(StandardCharsets.UTF_8));
        serve("/seg1.ts", segment);
        serve("/list.m3u", ("#EXTM3U\n#EXTINF:-1 group-title=\"网页\",Page\nwebview://" + base + "/page.html\n")
                .getBytes(StandardCharsets.UTF_8));
        serve("/cjs.json", ("{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"1\","
                + "\"hosts\":[\"127.0.0.1\"],\"url\":\"" + base + "/site.js\"}]}").getBytes(StandardCharsets.UTF_8));
        serve("/site.js", "// site script\n".getBytes(StandardCharsets.UTF_8));
        server.start();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        FutureTask<String> load = new FutureTask<>(
                () -> activity.applySettings(new JSONObject().put("playlistUrl", base + "/list.m3u")
                        .put("cjsPluginManifestUrl", base + "/cjs.json")));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        // The served list has replaced the channels once its group is there.
        for (int waited = 0; waited < 10000 && !hasGroup("网页"); waited += 100) Start.runFor(100);
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("网页".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        activity.playChannel(0, null, null);
        Start.runFor(3000);
        WebSourceView page = activity.webSourceView;
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(page.isReady());

        // The page asks for its stream: it is sniffed and played.
        page.client.shouldInterceptRequest(page.webView, base + "/live.m3u8");
        Start.runFor(4000);
        assertTrue(activity.canReturnToWeb());
        assertTrue(activity.prepared);
        assertEquals(View.GONE, page.getVisibility());

        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertFalse(activity.canReturnToWeb());
        assertEquals(null, activity.mediaPlayer);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(base + "/page.html", page.currentUrl());
    }

    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }
}
