/*
 * Drives MainActivity's management HTTP server as the phone would. An M3U playlist is served from
 * a separate local HttpServer. call() sends each request from its own thread and keeps the main
 * looper running with Start.runFor until the reply arrives, so any work the server hands to the
 * main thread still runs while the test waits. The tests cover the phone page and every file it
 * links, page-scoped state, settings that are written or rejected, playlist and group edits, a
 * site plugin manifest, downloads, remote play, and the fly-mouse. Several tests take the exact
 * request a page sends from its HTML with a regex and replay it, so page markup and API field
 * names must change together.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The management server's requests beyond the start: phone page, page state, settings, groups, fly-mouse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagementApiTest {
    /**
     * Three channels: One and Two in group 甲, Three in group 乙.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1 group-title=\"甲\",One\nhttp://127.0.0.1:1/one.m3u8\n"
            + "#EXTINF:-1 group-title=\"甲\",Two\nhttp://127.0.0.1:1/two.m3u8\n"
            + "#EXTINF:-1 group-title=\"乙\",Three\nhttp://127.0.0.1:1/three.m3u8\n";
    private HttpServer playlists;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String base;

    @Before
    public void start() throws Exception {
        playlists = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] m3u = M3U.getBytes(StandardCharsets.UTF_8);
        playlists.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(m3u); } });
        playlists.start();
        controller = Start.launch();
        activity = controller.get();
        // Gives the activity time to start its management server; base is built from that server's
        // port.
        Start.runFor(1500);
        base = "http://127.0.0.1:" + activity.managementServer.getPort();
    }

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        playlists.stop(0);
    }

    /** {status, body, origin allowed to read it} of a request sent from another thread while the main looper runs on. */
    private String[] call(String method, String path, Object json) throws Exception {
        // The FutureTask carries the result or exception back to the test thread; get() rethrows a
        // failure.
        FutureTask<String[]> request = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            connection.setReadTimeout(5000);
            if (json != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) { out.write(json.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so error
            // replies are read from getErrorStream.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    connection.getHeaderField("Access-Control-Allow-Origin")};
        });
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        return request.get();
    }

    private JSONObject ok(String method, String path, Object json) throws Exception {
        String[] reply = call(method, path, json);
        // The reply body is the assertion message, so a failure shows the server's answer.
        assertEquals(reply[1], "200", reply[0]);
        return new JSONObject(reply[1]);
    }

    @Test
    public void servesThePhonePageAndEveryPageItLinks() throws Exception {
        String[] page = call("GET", "/", null);
        // Only the page's own origin may read the replies, not any site.
        assertEquals(base, page[2]);
        String index = page[1];
        // Captures root-relative src and href values ending in .html, .js or .css, optionally
        // under pages/. Each one must be served with 200.
        Matcher links = Pattern.compile("(?:src|href)=\"/((?:pages/)?[\\w-]+\\.(?:html|js|css))\"").matcher(index);
        int count = 0;
        while (links.find()) {
            assertEquals(links.group(1), "200", call("GET", "/" + links.group(1), null)[0]);
            count++;
        }
        // At least 13 linked files must be found, so dropping links or changing how they are
        // written fails the test.
        assertTrue("index links its pages, script and style", count >= 13);
        // A path climbing out of pages/ gets 404, like a missing file or an unknown API path.
        assertEquals("404", call("GET", "/pages/../../AndroidManifest.xml", null)[0]);
        assertEquals("404", call("GET", "/missing.html", null)[0]);
        assertEquals("404", call("GET", "/api/nothing", null)[0]);
    }

    @Test
    public void pageStateNarrowsAndSettingsAreWrittenOrRejected() throws Exception {
        // page=playback narrows the reply: its settings include videoScaleMode but not
        // reverseKeys, and there are no groups. An unknown page gets the full state, which
        // includes groups.
        JSONObject playback = ok("GET", "/api/state?page=playback", null);
        assertTrue(playback.getJSONObject("settings").has("videoScaleMode"));
        assertFalse(playback.has("groups"));
        assertFalse(playback.getJSONObject("settings").has("reverseKeys"));
        assertTrue(ok("GET", "/api/state?page=unknown", null).has("groups"));
        // Posts the opposite of the current value, so the write is visible whatever the starting
        // value.
        boolean reversed = !activity.reverseKeys;
        ok("POST", "/api/settings", new JSONObject().put("reverseKeys", reversed).put("showDate", true));
        JSONObject advanced = ok("GET", "/api/state?page=advanced", null).getJSONObject("settings");
        assertEquals(reversed, advanced.getBoolean("reverseKeys"));
        // showDate is stored as show_date_time in the "tv_player" preferences.
        assertTrue(activity.getSharedPreferences("tv_player", 0).getBoolean("show_date_time", false));
        // The system page's size field, changed.
        assertEquals("standard", ok("GET", "/api/state?page=system", null).getJSONObject("settings").getString("uiScaleMode"));
        float factor = activity.uiScaleFactor;
        ok("POST", "/api/settings", new JSONObject().put("uiScaleMode", "150"));
        Start.runFor(300);
        // "150" makes the factor 1.5 times its previous value, within 0.02.
        assertEquals(factor * 1.5f, activity.uiScaleFactor, 0.02f);
        ok("POST", "/api/settings", new JSONObject().put("clockLocation", "left"));
        Start.runFor(200);
        // clockLocation "left" puts the clock at the top left.
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.TOP,
                ((android.widget.FrameLayout.LayoutParams) activity.clockView.getLayoutParams()).gravity);
        String decode = activity.decodeMode;
        // An unknown decodeMode gets 500 with the message shown, and the activity's decodeMode is
        // left unchanged.
        String[] rejected = call("POST", "/api/settings", new JSONObject().put("decodeMode", "bogus"));
        assertEquals("500", rejected[0]);
        assertEquals("不支持的解码模式", new JSONObject(rejected[1]).getString("message"));
        assertEquals(decode, activity.decodeMode);
    }

    @Test
    public void playlistsAndGroupsFromThePhone() throws Exception {
        String url = "http://127.0.0.1:" + playlists.getAddress().getPort() + "/list.m3u";
        ok("POST", "/api/settings", new JSONObject().put("playlistUrl", url));
        // /api/playlist returns the fetched text unchanged, and /api/channels parses it into the
        // three channels.
        assertEquals(M3U, call("GET", "/api/playlist?url=" + URLEncoder.encode(url, "UTF-8"), null)[1]);
        assertEquals(3, ok("GET", "/api/channels?source=" + URLEncoder.encode(url, "UTF-8"), null)
                .getJSONArray("channels").length());
        // The groups page's save: every group's state and the order, in one request.
        ok("POST", "/api/settings", new JSONObject().put("playlistGroupStates", new JSONArray()
                .put(new JSONObject().put("name", "乙").put("enabled", true)).put(new JSONObject().put("name", "甲").put("enabled", false)))
                .put("playlistGroupOrder", new JSONArray().put("乙").put("甲")));
        // Gives the groups time to be rebuilt before the state is read.
        Start.runFor(300);
        JSONArray groups = ok("GET", "/api/state?page=groups", null).getJSONObject("settings").getJSONArray("playlistGroups");
        // The order follows playlistGroupOrder, and the disabled 甲 is kept in the settings but is
        // absent from groupList.
        assertEquals("乙", groups.getJSONObject(0).getString("name"));
        assertEquals("甲", groups.getJSONObject(1).getString("name"));
        assertFalse(groups.getJSONObject(1).getBoolean("enabled"));
        for (ChannelGroup group : ChannelGuide.groupList) assertFalse("甲".equals(group.name));
    }

    @Test
    public void channelListsAddedAndRemovedOnTheChannelsPage() throws Exception {
        String url = "http://127.0.0.1:" + playlists.getAddress().getPort() + "/list.m3u";
        ok("POST", "/api/settings", new JSONObject().put("playlistUrl", url));
        // The page adds an uploaded file to the lists it shows, then removes the address: each save posts the whole list.
        String file = ok("POST", "/api/playlist/import?name=local&file=local.m3u",
                "#EXTM3U\n#EXTINF:-1 group-title=\"丙\",Four\nhttp://127.0.0.1:1/four.m3u8\n").getString("location");
        JSONArray sources = ok("GET", "/api/state?page=channels", null).getJSONObject("settings").getJSONArray("playlistSources");
        JSONObject added = new JSONObject().put("name", "local.m3u").put("location", file).put("enabled", true);
        // The current sources plus the added file are posted; the URL source still yields its
        // three channels.
        ok("POST", "/api/settings", new JSONObject().put("playlistSources", sources.put(added)));
        assertEquals(3, ok("GET", "/api/channels?source=" + URLEncoder.encode(url, "UTF-8"), null).getJSONArray("channels").length());
        // Posting only the file source removes the URL source. After the reload, 丙 is present and
        // 甲 is gone.
        ok("POST", "/api/settings", new JSONObject().put("playlistSources", new JSONArray().put(added)));
        Start.runFor(300);
        JSONArray left = ok("GET", "/api/state?page=channels", null).getJSONObject("settings").getJSONArray("playlistSources");
        assertEquals(1, left.length());
        assertEquals(file, left.getJSONObject(0).getString("location"));
        StringBuilder names = new StringBuilder();
        for (ChannelGroup group : ChannelGuide.groupList) names.append(group.name).append(' ');
        assertTrue(names.toString(), names.indexOf("丙") >= 0 && names.indexOf("甲") < 0);
    }

    @Test
    public void sitePluginManifestSavedAndUpdatedOnTheBrowserPage() throws Exception {
        String host = "http://127.0.0.1:" + playlists.getAddress().getPort();
        // A manifest with one site, version "2", whose script is served below. updateCjsPlugin
        // installs it, so the system page reports installedVersion "2".
        PlayerDevice.serve(playlists, "/cjs.json", "{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"2\","
                + "\"hosts\":[\"sites.example\"],\"url\":\"" + host + "/site.js\"}]}");
        PlayerDevice.serve(playlists, "/site.js", "ntvKu9.resolve('');\n");
        try {
            ok("POST", "/api/settings", new JSONObject().put("cjsPluginManifestUrl", host + "/cjs.json").put("updateCjsPlugin", true));
            JSONObject plugin = ok("GET", "/api/state?page=system", null).getJSONObject("cjsPlugin");
            assertEquals(host + "/cjs.json", plugin.getString("manifestUrl"));
            assertEquals("2", plugin.getJSONArray("sites").getJSONObject(0).getString("installedVersion"));
        } finally {
            // The plugin preferences are cleared in finally, so the saved manifest does not reach
            // other tests even when an assertion fails.
            CjsPlugin.prefs().edit().clear().commit();
        }
    }

    @Test
    public void anImageDownloadFromTheWebPageReachesTheFlyMousePage() throws Exception {
        String image = "http://127.0.0.1:" + playlists.getAddress().getPort() + "/picture.jpg";
        PlayerDevice.serve(playlists, "/picture.jpg", "JFIF picture");
        ok("POST", "/api/settings", new JSONObject().put("flyMouseEnabled", true));
        // A downloadImage context action from the web page. Its result shows up in the flymouse
        // page's state as a browserAction of type download, whose value is an address on the
        // management server that returns the image bytes.
        ok("POST", "/api/mouse", new JSONObject().put("action", "contextAction").put("command", "downloadImage").put("url", image));
        Start.runFor(200);
        // The page's poll sees a new download and opens its address.
        JSONObject action = ok("GET", "/api/state?page=flymouse", null).getJSONObject("browserAction");
        assertEquals("download", action.getString("type"));
        assertEquals("JFIF picture", call("GET", action.getString("value"), null)[1]);
    }

    @Test
    public void thePhonePlaysAChannelOfAnotherGroup() throws Exception {
        ok("POST", "/api/settings", new JSONObject().put("playlistUrl", "http://127.0.0.1:" + playlists.getAddress().getPort() + "/list.m3u"));
        // Waits up to 10 s for the playlist to load, until group 乙 exists.
        for (int waited = 0; waited < 10000 && PlayerDevice.group("乙") < 0; waited += 100) Start.runFor(100);
        int first = PlayerDevice.group("甲"), second = PlayerDevice.group("乙");
        // Group indexes come from groupList. Channel 1 of 甲 is Two, and channel 0 of 乙 is Three.
        ok("POST", "/api/control", new JSONObject().put("action", "play").put("group", first).put("channel", 1));
        Start.runFor(200);
        assertEquals("Two", activity.getCurrentChannel().name);
        ok("POST", "/api/control", new JSONObject().put("action", "play").put("group", second).put("channel", 0));
        Start.runFor(200);
        assertEquals("Three", activity.getCurrentChannel().name);
    }

    @Test
    public void flyMouseMovesTheCursorClicksAndScrolls() throws Exception {
        ok("POST", "/api/settings", new JSONObject().put("flyMouseEnabled", true));
        // The first move only settles the cursor. x is read after it, so the second move of 30 px
        // shows as a 30 px change, within 0.5 px.
        ok("POST", "/api/mouse", new JSONObject().put("action", "move").put("dx", 40).put("dy", 0));
        Start.runFor(200);
        float start = activity.cursorView.cursorX;
        ok("POST", "/api/mouse", new JSONObject().put("action", "move").put("dx", 30).put("dy", 0));
        Start.runFor(200);
        assertEquals(start + 30f, activity.cursorView.cursorX, 0.5f);
        // A click on the open list's second channel plays it; a second click works as the first.
        for (int row = 1; row >= 0; row--) {
            Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            Start.runFor(500);
            pointAt(activity.channelList.getChildAt(row));
            ok("POST", "/api/mouse", new JSONObject().put("action", "click"));
            Start.runFor(300);
            assertEquals(activity.channelList.getFirstVisiblePosition() + row, activity.channelIndex);
        }
        // The phone page's 下滚 scrolls the list under the cursor.
        Matcher down = Pattern.compile("mouse\\((\\{action:'scroll'[^)]*)\\)\">下滚").matcher(call("GET", "/pages/flymouse.html", null)[1]);
        assertTrue(down.find());
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(500);
        pointAt(activity.channelList);
        // A one-element array, so the anonymous listener can write to it. It keeps the lowest top
        // seen for the first visible child, so a negative value means the list scrolled down.
        int[] top = {0};
        activity.channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView list, int state) {}
            @Override public void onScroll(AbsListView list, int first, int count, int total) {
                if (count > 0) top[0] = Math.min(top[0], list.getChildAt(0).getTop());
            }
        });
        ok("POST", "/api/mouse", new JSONObject(down.group(1)));
        // The onScroll callbacks ran during the request, because call() keeps running the looper
        // until the reply arrives.
        assertTrue(top[0] < 0);
    }

    @Test
    public void thePagesRenderTheirSettingsSectionsAndSaveAChange() throws Exception {
        // A page's settingsForm renders the settings of its state's section; saving posts the field changed.
        String[][] pages = {{"flymouse", "flyMouseEnabled"}, {"playback", "showDebugInfo"}};
        for (String[] page : pages) {
            Matcher form = Pattern.compile("settingsForm\\('(\\w+)'").matcher(call("GET", "/pages/" + page[0] + ".html", null)[1]);
            assertTrue(page[0], form.find());
            JSONObject settings = ok("GET", "/api/state?page=" + form.group(1), null).getJSONObject("settings");
            // Posts the inverse of the current value, as the page's save of a changed field would.
            ok("POST", "/api/settings", new JSONObject().put(page[1], !settings.getBoolean(page[1])));
        }
        ok("POST", "/api/mouse", new JSONObject().put("action", "move").put("dx", 40).put("dy", 0));
        Start.runFor(200);
        // With the fly-mouse setting changed, a move shows the cursor.
        assertEquals(View.VISIBLE, activity.cursorView.getVisibility());
        assertTrue(activity.showDebugInfo);
    }

    @Test
    public void thePagesOwnSettingsRequestsReachTheTv() throws Exception {
        // The cast page's Wi-Fi Direct switch, shown from the state's wifiDirect.enabled.
        Matcher wifi = Pattern.compile("api\\('POST', '/api/settings', \\{(\\w+): box\\.checked\\}")
                .matcher(call("GET", "/pages/cast.html", null)[1]);
        assertTrue(wifi.find());
        ok("POST", "/api/settings", new JSONObject().put(wifi.group(1), true));
        Start.runFor(200);
        assertTrue(activity.wifiDirectExperimental);
        assertTrue(ok("GET", "/api/state?page=cast", null).getJSONObject("wifiDirect").getBoolean("enabled"));
        // The browser page's anti-AD list update downloads the list (served here) that its form's rule count reports.
        Matcher rules = Pattern.compile("api\\('POST', '/api/settings', (\\{\\w+: true\\})\\)")
                .matcher(call("GET", "/pages/browser.html", null)[1]);
        assertTrue(rules.find());
        PlayerDevice.serve(playlists, "/adguard.txt", "! Version: 1\n||ads.example^\n");
        // The first source URL points at the local list during the update and is restored in
        // finally. appContext and adBlock are cleared so a new instance is built for this test's
        // app.
        String source = AdBlockRules.sourceUrls[0];
        AdBlockRules.sourceUrls[0] = "http://127.0.0.1:" + playlists.getAddress().getPort() + "/adguard.txt";
        AdBlockRules.appContext = null;   // a list and context of an earlier test's app
        AdBlockRules.adBlock = null;
        try {
            ok("POST", "/api/settings", new JSONObject(rules.group(1)));
            // Waits up to 5 s while the update is still running.
            for (int waited = 0; waited < 5000 && AdBlockRules.adBlock.updating; waited += 100) Start.runFor(100);
        } finally {
            AdBlockRules.sourceUrls[0] = source;
        }
        // The served list holds one rule line after its "! Version" line, and the rule count is 1.
        assertEquals(1, ok("GET", "/api/state?page=browser", null).getJSONObject("settings").getInt("webViewAdBlockRuleCount"));
    }

    /** Moves the fly-mouse cursor to the middle of view, in steps no longer than a move takes. */
    private void pointAt(View view) throws Exception {
        // getDrawingRect gives the view's bounds in its own coordinates;
        // offsetDescendantRectToMyCoords moves them into rootView's coordinates, the space the
        // cursor position is in.
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        ((ViewGroup) activity.rootView).offsetDescendantRectToMyCoords(view, rect);
        // Each move sends the remaining difference and is repeated while the summed x and y
        // distance exceeds 2 px, for at most 20 moves. A target a move does not reach in one step
        // is reached over several.
        for (int i = 0; i < 20 && Math.abs(rect.centerX() - activity.cursorView.cursorX) + Math.abs(rect.centerY() - activity.cursorView.cursorY) > 2; i++) {
            ok("POST", "/api/mouse", new JSONObject().put("action", "move")
                    .put("dx", rect.centerX() - activity.cursorView.cursorX).put("dy", rect.centerY() - activity.cursorView.cursorY));
            Start.runFor(100);
        }
    }
}
