package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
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

/**
 * A webview:// channel through MainActivity, with a site plug-in catalog set: its page opens in the
 * WebSourceView; a stream it requests is sniffed and played and Back returns to the page; Back twice
 * in 5 s or three times in 2 s, a channel chosen on the phone, or a gone renderer leave the page for
 * the video. Robolectric's WebView loads nothing: the page's side is the client calls a real one makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebChannelTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String base;

    @Before
    public void start() throws Exception {
        server = PlayerDevice.server();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Group 网页: the page (0) and a stream on another host (1); a site plug-in catalog covering the page's host.
        PlayerDevice.serve(server, "/web.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"网页\",Page\nwebview://" + base
                + "/page.html\n#EXTINF:-1 group-title=\"网页\",Live\n" + base.replace("127.0.0.1", "localhost") + "/live.m3u8\n");
        PlayerDevice.serve(server, "/cjs.json", "{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"1\","
                + "\"hosts\":[\"127.0.0.1\"],\"url\":\"" + base + "/site.js\"}]}");
        PlayerDevice.serve(server, "/site.js", "// site script\n");
        controller = Start.launch();
        activity = controller.get();
        Start.runFor(1500);
        FutureTask<String> load = new FutureTask<>(() -> activity.applySettings(new JSONObject()
                .put("playlistUrl", base + "/web.m3u").put("cjsPluginManifestUrl", base + "/cjs.json")));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        for (int waited = 0; waited < 10000 && group() < 0; waited += 100) Start.runFor(100);
    }

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
        // The plug-in catalog lives as long as the process (CjsPlugin keeps the first context): later tests start without it.
        CjsPlugin.prefs().edit().clear().commit();
    }

    private static int group() {
        for (int g = 0; g < ChannelGuide.groupList.length; g++) if ("网页".equals(ChannelGuide.groupList[g].name)) return g;
        return -1;
    }

    private WebSourceView play(int position) throws Exception {
        activity.selectGroup(group());
        activity.playChannel(position, null, null);
        Start.runFor(3000);
        return activity.webSourceView;
    }

    /** The page is closed, the video view shown, and the normal channel chosen next plays there. */
    private void assertLeftForTheVideo() throws Exception {
        WebSourceView page = activity.webSourceView;
        assertFalse(page.isActive());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        play(1);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    }

    @Test
    public void aSniffedStreamPlaysAndBackReturnsToThePage() throws Exception {
        WebSourceView page = play(0);
        assertTrue(page.isPageOpen());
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
        assertTrue(page.isPageOpen());
        assertEquals(base + "/page.html", page.currentUrl());
    }

    @Test
    public void backTwiceWithinFiveSecondsOrThreeTimesWithinTwoLeavesThePage() throws Exception {
        play(0);
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1500);
        // The first press only prompts.
        assertTrue(activity.webSourceView.isPageOpen());
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertLeftForTheVideo();

        WebSourceView page = play(0);
        // Page history to go back through: each press would otherwise be taken by the page.
        for (String step : new String[] {"#a", "#b", "#c"}) page.webView.loadUrl(page.currentUrl() + step);
        for (int i = 0; i < 3; i++) Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertLeftForTheVideo();
    }

    @Test
    public void aChannelChosenOnThePhoneDuringASniffedStreamLeavesThePageClosed() throws Exception {
        WebSourceView page = play(0);
        page.client.shouldInterceptRequest(page.webView, base + "/live.m3u8");
        Start.runFor(4000);
        assertTrue(activity.canReturnToWeb());
        JSONObject choice = new JSONObject().put("action", "play").put("group", group()).put("channel", 1);
        FutureTask<String> request = new FutureTask<>(() -> ((RemoteControlApi) page.listener).controlPlayback(choice));
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        request.get();
        Start.runFor(3000);
        assertEquals("Live", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    }

    @Test
    public void aGoneRendererDropsThePageAndTheNextChannelPlays() throws Exception {
        WebSourceView page = play(0);
        WebView dead = page.webView;
        assertTrue(page.client.onRenderProcessGone(dead, null));
        assertTrue(page.webView != dead);
        assertEquals("\u7f51\u9875\u6e32\u67d3\u8fdb\u7a0b\u5df2\u9000\u51fa", page.errorMessage);
        Start.runFor(3000);
        // The page channel is reported unavailable: the next channel plays in the video view.
        assertEquals("Live", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
        // Neither the page nor its error card stays over the video.
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        // Chosen again, the page opens in a new WebView.
        play(0);
        assertTrue(page.isPageOpen());
        assertTrue(page.webView != null && page.webView != dead);
    }
}
