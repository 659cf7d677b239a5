package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Ku9 .js channels: the script is fetched, run in the script WebView once its host page is loaded,
 * and the address it resolves plays; a rejection is shown. A script uploaded from the phone
 * (POST /api/ku9/script/upload) is run for the channels naming its file. Robolectric runs no script: the page load and the script's call
 * of its "ntvKu9" interface are made as the real WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Ku9ScriptTest {
    private static final String SCRIPT = "ntvKu9.resolve(location.origin);\n";
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    /** Plays the Ku9 channel at position; the script WebView after its host page loaded. */
    private ShadowWebView playScript(int position, String script) throws Exception {
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("酷9".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        activity.playChannel(position, null, null);
        Start.runFor(2000);
        ScriptRunner runner = activity.remoteHelper.client;
        ShadowWebView page = shadowOf(runner.webView);
        assertEquals(ScriptRunner.HOST_PAGE, page.getLastLoadDataWithBaseURL().baseUrl);
        page.getWebViewClient().onPageFinished(runner.webView, ScriptRunner.HOST_PAGE);
        assertEquals(script, page.getLastEvaluatedJavascript());
        return page;
    }

    @Test
    public void aResolvedAddressPlaysAndARejectionIsShown() throws Exception {
        server = PlayerDevice.server();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PlayerDevice.serve(server, "/ku9.js", SCRIPT);
        PlayerDevice.serve(server, "/ku9.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"酷9\",Ku9\n" + base + "/ku9.js\n"
                + "#EXTINF:-1 group-title=\"酷9\",Ku9b\n" + base + "/ku9.js?b\n"
                + "#EXTINF:-1 group-title=\"酷9\",Uploaded\n" + base + "/hnyx.js?id=1\n");
        controller = Start.launch();
        activity = controller.get();
        Start.runFor(1500);
        String api = "http://127.0.0.1:" + activity.managementServer.getPort();
        String reply = PlayerDevice.post(api + "/api/settings", new JSONObject().put("playlistUrl", base + "/ku9.m3u").toString());
        assertTrue(reply, reply.startsWith("200"));
        for (int waited = 0; waited < 10000 && !hasGroup("酷9"); waited += 100) Start.runFor(100);

        ShadowWebView page = playScript(0, SCRIPT);
        ((ScriptRequest) page.getJavascriptInterface("ntvKu9")).resolve(base + "/live.m3u8");
        Start.runFor(4000);
        assertTrue(activity.prepared);

        page = playScript(1, SCRIPT);
        ((ScriptRequest) page.getJavascriptInterface("ntvKu9")).reject("\u6e90\u5df2\u5931\u6548");
        Start.runFor(500);
        assertTrue(activity.infoText.getText().toString(), activity.infoText.getText().toString().endsWith("\u6e90\u5df2\u5931\u6548"));
        assertFalse(activity.prepared);

        // A script uploaded from the phone is kept in the Ku9 folder; the same name again replaces it.
        reply = PlayerDevice.post(api + "/api/ku9/script/upload?name=hnyx.js", SCRIPT);
        assertTrue(reply, reply.startsWith("200"));
        assertFalse(new JSONObject(reply.substring(4)).getBoolean("replaced"));
        reply = PlayerDevice.post(api + "/api/ku9/script/upload?name=hnyx.js", SCRIPT);
        assertTrue(new JSONObject(reply.substring(4)).getBoolean("replaced"));
        reply = PlayerDevice.post(api + "/api/ku9/script/upload?name=..%2Fx.js", SCRIPT);
        // A name with a path in it is refused.
        assertTrue(reply, reply.startsWith("500") && reply.contains("\"ok\":false"));
        // A channel naming that file (not served at its address) runs the uploaded script.
        String uploaded = "ntvKu9.resolve(location.origin + '/hnyx');\n";
        PlayerDevice.post(api + "/api/ku9/script/upload?name=hnyx.js", uploaded);
        playScript(2, uploaded);
    }

    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }
}
