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

/** Leaving a web page channel with Back (twice within 5 s, three times within 2 s), then playing a normal channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLeaveTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
        CjsPlugin.prefs().edit().clear().commit();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    private void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] segment = new byte[188 * 40];
        for (int i = 0; i < segment.length; i += 188) segment[i] = 0x47;
        serve("/live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4.0,\nseg1.ts\n")
                .getBytes(StandardCharsets.UTF_8));
        serve("/seg1.ts", segment);
        serve("/list.m3u", ("#EXTM3U\n#EXTINF:-1 group-title=\"网页\",Page\nwebview://" + base + "/page.html\n"
                + "#EXTINF:-1 group-title=\"网页\",Live\n" + base.replace("127.0.0.1", "localhost") + "/live.m3u8\n").getBytes(StandardCharsets.UTF_8));
        serve("/cjs.json", ("{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"1\","
                + "\"hosts\":[\"127.0.0.1\"],\"url\":\"" + base + "/site.js\"}]}").getBytes(StandardCharsets.UTF_8));
        serve("/site.js", "// site script\n".getBytes(StandardCharsets.UTF_8));
        server.start();
        controller = Start.launch();
        activity = controller.get();
        Start.runFor(1500);
        FutureTask<String> load = new FutureTask<>(
                () -> activity.applySettings(new JSONObject().put("playlistUrl", base + "/list.m3u")
                        .put("cjsPluginManifestUrl", base + "/cjs.json")));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        for (int waited = 0; waited < 10000 && !hasGroup("网页"); waited += 100) Start.runFor(100);
    }

    private void play(int position) throws Exception {
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("网页".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        activity.playChannel(position, null, null);
        Start.runFor(3000);
    }

    /** The page is closed: not shown, not taking keys, the video view shown and a normal channel plays. */
    private void assertLeftAndNormalChannelPlays() throws Exception {
        WebSourceView page = activity.webSourceView;
        play(1);
        assertFalse(page.isActive());
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        play(1);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    }

    @Test
    public void backTwiceWithinFiveSecondsLeavesThePage() throws Exception {
        start();
        play(0);
        WebSourceView p = activity.webSourceView;
        assertTrue(activity.webSourceView.isPageOpen());
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1500);
        // The first press only prompts.
        assertTrue(activity.webSourceView.isPageOpen());
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertLeftAndNormalChannelPlays();
    }

    @Test
    public void backThreeTimesWithinTwoSecondsLeavesThePage() throws Exception {
        start();
        play(0);
        assertTrue(activity.webSourceView.isPageOpen());
        // Page history to go back through: each press would otherwise be taken by the page.
        activity.webSourceView.webView.loadUrl(activity.webSourceView.currentUrl() + "#a");
        activity.webSourceView.webView.loadUrl(activity.webSourceView.currentUrl() + "#b");
        activity.webSourceView.webView.loadUrl(activity.webSourceView.currentUrl() + "#c");
        for (int i = 0; i < 3; i++) Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertLeftAndNormalChannelPlays();
    }

    @Test
    public void aChannelChosenOnThePhoneDuringASniffedStreamLeavesThePageClosed() throws Exception {
        start();
        play(0);
        WebSourceView page = activity.webSourceView;
        page.client.shouldInterceptRequest(page.webView, page.currentUrl().replace("page.html", "live.m3u8"));
        Start.runFor(4000);
        assertTrue(activity.canReturnToWeb());
        int group = -1;
        for (int g = 0; g < ChannelGuide.groupList.length; g++) if ("网页".equals(ChannelGuide.groupList[g].name)) group = g;
        JSONObject play = new JSONObject().put("action", "play").put("group", group).put("channel", 1);
        FutureTask<String> request = new FutureTask<>(() -> ((RemoteControlApi) page.listener).controlPlayback(play));
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        request.get();
        Start.runFor(3000);
        assertEquals("Live", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    }

    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }
}
