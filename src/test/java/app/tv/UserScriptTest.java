package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A user script installed from the phone (POST /api/userscript) runs in a web channel's page when it
 * starts; a script the page loads brings the polyfills. Robolectric's WebView runs no JavaScript:
 * the page's side is the WebViewClient calls the real WebView makes, and what the app evaluates is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = {Start.DeviceSurfaceView.class, UserScriptTest.RecordingWebView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserScriptTest {
    // Static because Robolectric creates the shadow instances itself; it is shared by every
    // WebView in the run.
    static final List<String> evaluated = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            // Passing the call on keeps ShadowWebView's own handling of the script and callback.
            super.evaluateJavascript(script, callback);
        }
    }

    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
        // commit writes synchronously, so the preferences are empty before the next test starts.
        CjsPlugin.prefs().edit().clear().commit();
    }

    @Test
    public void anInstalledUserScriptRunsWhenThePageStartsAndScriptsBringPolyfills() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PlayerDevice.serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"网页\",Page\nwebview://" + base + "/page.html\n");
        PlayerDevice.serve(server, "/cjs.json", "{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"1\","
                + "\"hosts\":[\"sites.example\"],\"url\":\"" + base + "/site.js\"}]}");
        PlayerDevice.serve(server, "/site.js", "// site script\n");
        server.start();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        String api = "http://127.0.0.1:" + activity.managementServer.getPort();
        String reply = PlayerDevice.post(api + "/api/settings", new JSONObject().put("playlistUrl", base + "/list.m3u")
                .put("cjsPluginManifestUrl", base + "/cjs.json").toString());
        // PlayerDevice.post replies with the status code first. substring(4) skips the three
        // digits and their separator to reach the JSON body.
        assertTrue(reply, reply.startsWith("200"));
        reply = PlayerDevice.post(api + "/api/userscript", new JSONObject().put("fileName", "hello.user.js")
                .put("source", "// ==UserScript==\n// @name Hello\n// ==/UserScript==\nwindow.helloFromUser=1;\n").toString());
        assertTrue(reply, reply.startsWith("200"));
        // replaced is false because no script with this file name was installed before.
        assertFalse(reply, new JSONObject(reply.substring(4)).getBoolean("replaced"));
        // The script's name comes from the @name line of its metadata block.
        assertEquals("Hello", new JSONObject(reply.substring(4)).getJSONObject("script").getString("name"));
        // Polls in 100 ms steps for up to 10 s until the playlist's group appears.
        for (int waited = 0; waited < 10000 && !hasGroup("网页"); waited += 100) Start.runFor(100);
        for (int g = 0; g < ChannelGuide.groupList.length; g++) {
            if ("网页".equals(ChannelGuide.groupList[g].name)) activity.selectGroup(g);
        }
        activity.playChannel(0, null, null);
        Start.runFor(2000);
        WebSourceView page = activity.webSourceView;
        assertTrue(page.isPageOpen());

        // The page starts: the user script runs in it, once per document.
        evaluated.clear();
        // Robolectric's WebView never starts a page, so the test fires onPageStarted itself with
        // the current URL.
        page.client.onPageStarted(page.webView, page.webView.getUrl(), null);
        assertTrue(evaluated.toString(), joined().contains("window.helloFromUser=1;"));
        assertTrue(joined().contains("__ntvUserScript_"));
        // Switched off on the phone, the next page start runs it no more.
        assertTrue(PlayerDevice.post(api + "/api/settings", new JSONObject().put("webViewUserScriptEnabled", false).toString()).startsWith("200"));
        // Gives the settings change 300 ms to apply before the next page start.
        Start.runFor(300);
        evaluated.clear();
        page.client.onPageStarted(page.webView, page.webView.getUrl(), null);
        assertFalse(joined().contains("window.helloFromUser=1;"));
        // A script the page loads brings the missing ES polyfills.
        evaluated.clear();
        // A .js resource with a query string still counts as a script the page loads.
        page.client.onLoadResource(page.webView, base + "/app.js?v=2");
        assertTrue(evaluated.toString(), joined().contains("replaceAll"));
    }

    private static String joined() {
        return String.join("\n", evaluated);
    }

    private static boolean hasGroup(String name) {
        for (ChannelGroup group : ChannelGuide.groupList) if (name.equals(group.name)) return true;
        return false;
    }
}
