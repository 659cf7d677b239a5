package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowWebView;

/**
 * webview:// channels through MainActivity, with a site plug-in catalog set. A page no site serves
 * (as an imported bookmark) opens in the WebSourceView; a stream it requests is sniffed and played and
 * Back returns to the page; Back twice in 5 s or three times in 2 s, a channel chosen on the phone, or
 * a gone renderer leave the page for the video. Menu shows the page's bar, whose tab list the remote
 * uses; the page's context menu (the phone's right click) is used by remote and closes for Back or
 * another page. A page a site serves is resolved by the site's script (installed on first use); a
 * Yangshipin page by polling it. Ad-block switched from the phone holds for the open page, with the
 * marked ads and the downloaded anti-ad list. Robolectric's WebView loads and runs nothing: the
 * page's side is the client calls a real one makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebChannelTest {
    private static final String SITE_PAGE = "http://sites.example/watch.html";
    private static final String SITE_SCRIPT = "ntvKu9.resolve(ntvKu9.getCache('stream'));\n";
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String base;

    @Before
    public void start() throws Exception {
        server = PlayerDevice.server();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Group 网页: the page (0), a stream on another host (1), a page of the catalog's one site (2), a
        // Yangshipin page (3).
        PlayerDevice.serve(server, "/web.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"网页\",Page\nwebview://" + base
                + "/page.html\n#EXTINF:-1 group-title=\"网页\",Live\n" + base.replace("127.0.0.1", "localhost") + "/live.m3u8\n"
                + "#EXTINF:-1 group-title=\"网页\",Site\nwebview://" + SITE_PAGE + "\n"
                + "#EXTINF:-1 group-title=\"网页\",CCTV1\nwebview://https://yangshipin.cn/tv/home?pid=600001859\n");
        PlayerDevice.serve(server, "/cjs.json", "{\"schema\":1,\"sites\":[{\"id\":\"local\",\"name\":\"Local\",\"version\":\"1\","
                + "\"hosts\":[\"sites.example\"],\"url\":\"" + base + "/site.js\"}]}");
        PlayerDevice.serve(server, "/site.js", SITE_SCRIPT);
        controller = Start.launch();
        activity = controller.get();
        Start.runFor(1500);
        FutureTask<String> load = new FutureTask<>(() -> activity.applySettings(new JSONObject()
                .put("playlistUrl", base + "/web.m3u").put("cjsPluginManifestUrl", base + "/cjs.json")));
        new Thread(load, "phone").start();
        while (!load.isDone()) Start.runFor(20);
        load.get();
        // The first channel installs the plug-in catalog and its site's script.
        for (int waited = 0; waited < 10000 && (group() < 0 || activity.pluginInstallStarted); waited += 100) Start.runFor(100);
    }

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
        // The plug-in catalog lives as long as the process (CjsPlugin keeps the first context): later tests start without it.
        CjsPlugin.prefs().edit().clear().commit();
    }

    private static int group() {
        return PlayerDevice.group("网页");
    }

    private WebSourceView play(int position) throws Exception {
        activity.selectGroup(group());
        activity.playChannel(position, null, null);
        Start.runFor(3000);
        return activity.webSourceView;
    }

    /** Serves a live playlist at path to the requests whose headers allowed takes, 403 to the others. */
    private void serveGuarded(String path, java.util.function.Predicate<com.sun.net.httpserver.Headers> allowed) {
        server.createContext(path, exchange -> {
            byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg1.ts\n".getBytes();
            boolean served = allowed.test(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(served ? 200 : 403, served ? body.length : -1);
            if (served) exchange.getResponseBody().write(body);
            exchange.close();
        });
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
        // The page's stream answers the page's own User-Agent only.
        String[] agent = new String[1];
        serveGuarded("/page-only.m3u8", headers -> headers.getFirst("User-Agent").equals(agent[0]));
        WebSourceView page = play(0);
        agent[0] = page.webView.getSettings().getUserAgentString();
        assertTrue(page.isPageOpen());
        // The page asks for its stream: it is sniffed and played.
        page.client.shouldInterceptRequest(page.webView, base + "/page-only.m3u8");
        Start.runFor(4000);
        assertTrue(activity.canReturnToWeb());
        assertTrue(activity.prepared);
        assertEquals(View.GONE, page.getVisibility());
        // It plays on past its 30-second open timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.canReturnToWeb());
        assertTrue(activity.prepared);
        assertEquals(View.GONE, page.getVisibility());

        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.runFor(1000);
        assertFalse(activity.canReturnToWeb());
        assertEquals(null, activity.mediaPlayer);
        assertTrue(page.isPageOpen());
        assertEquals(base + "/page.html", page.currentUrl());

        // The browser page lists the page's sniffed stream from the state and plays it: a second
        // sniffed open after BACK, which the proxy BACK closed must not serve, with the page's headers.
        String api = "http://127.0.0.1:" + activity.managementServer.getPort() + "/api/";
        JSONObject sniffed = new JSONObject(PlayerDevice.post(api + "state", null).substring(4))
                .getJSONArray("sniffedResources").getJSONObject(0);
        assertEquals(base + "/page-only.m3u8", sniffed.getString("url"));
        PlayerDevice.post(api + "control", new JSONObject().put("action", "playSniffed").put("url", sniffed.getString("url"))
                .put("pageKey", sniffed.getString("pageKey")).toString());
        Start.runFor(4000);
        assertTrue(activity.canReturnToWeb());
        assertTrue(activity.prepared);
    }

    @Test
    public void aRefusedStreamLeavesThePageOpenPastItsOpenTimeout() throws Exception {
        serveGuarded("/refused.m3u8", headers -> false);
        WebSourceView page = play(0);
        page.client.shouldInterceptRequest(page.webView, base + "/refused.m3u8");
        Start.runFor(4000);
        assertEquals(View.VISIBLE, page.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(page.isPageOpen());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(base + "/page.html", page.currentUrl());
    }

    @Test
    public void aStreamItsSiteGuardsByRefererPlaysWithThePagesHeaders() throws Exception {
        String[] seen = new String[2];
        serveGuarded("/guarded.m3u8", headers -> {
            seen[0] = headers.getFirst("Referer");
            seen[1] = headers.getFirst("User-Agent");
            return (base + "/page.html").equals(seen[0]);
        });
        WebSourceView page = play(0);
        String agent = page.webView.getSettings().getUserAgentString();
        page.client.shouldInterceptRequest(page.webView, base + "/guarded.m3u8");
        Start.runFor(4000);
        assertEquals(base + "/page.html", seen[0]);
        assertEquals(agent, seen[1]);
        assertTrue(activity.prepared);
        assertTrue(activity.canReturnToWeb());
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
        phone(page, new JSONObject().put("action", "play").put("group", group()).put("channel", 1));
        Start.runFor(3000);
        assertEquals("Live", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        // The sniffed stream is over: the phone's "back from playback" has no page to return to.
        assertFalse(new JSONObject(phone(page, new JSONObject().put("action", "backFromPlayback"))).getBoolean("returned"));
    }

    @Test
    public void downFromThePageToAStreamChannelClosesThePage() throws Exception {
        WebSourceView page = play(0);
        assertTrue(page.isPageOpen());
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Start.runFor(3000);
        assertEquals("Live", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
        assertFalse(page.isPageOpen());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    }

    private String phone(WebSourceView page, JSONObject choice) throws Exception {
        FutureTask<String> request = new FutureTask<>(() -> ((RemoteControlApi) page.listener).controlPlayback(choice));
        new Thread(request, "phone").start();
        while (!request.isDone()) Start.runFor(20);
        return request.get();
    }

    @Test
    public void menuShowsThePageBarWhichTheRemoteUsesAndBackHides() throws Exception {
        WebSourceView page = play(0);
        Start.press(activity, KeyEvent.KEYCODE_MENU);
        ChannelListView bar = page.pageList;
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, activity.listPanel.getVisibility());
        // OK opens the tab list; the remote expands the page's row (▾) and exempts its site from ad-block.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            Start.press(activity, key);
        }
        assertTrue(bar.adBlockDisabledDomains.contains("127.0.0.1"));
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        // Right moves to the star and OK bookmarks the page, instead of switching the source.
        Start.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(base + "/page.html", bar.store.roots.get(0).url);
        assertEquals(1, bar.bookmarkRow.getChildCount());   // the bookmark bar shows it at once
        // 菜单 opens the page's menu under the bar's row, its last entry (进入全屏) wholly shown.
        for (int i = 0; i < 3; i++) Start.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        int[] row = new int[2], menu = new int[2];
        bar.buttonRow.getLocationOnScreen(row);
        bar.popupRoot.getChildAt(0).getLocationOnScreen(menu);
        assertTrue(menu[1] >= row[1] + bar.buttonRow.getHeight());
        android.view.ViewGroup entries = (android.view.ViewGroup) bar.popupRoot.findFocus().getParent();
        View last = entries.getChildAt(entries.getChildCount() - 1);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(last.getGlobalVisibleRect(shown) && shown.height() == last.getHeight());
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(page.isPageOpen());
    }

    /** The phone's right click opens the page's context menu for the link under the cursor (the page's answer). */
    private View rightClick(WebSourceView page) throws Exception {
        String api = "http://127.0.0.1:" + activity.managementServer.getPort();
        PlayerDevice.post(api + "/api/settings", "{\"flyMouseEnabled\":true}");
        PlayerDevice.post(api + "/api/mouse", "{\"action\":\"rightclick\"}");
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote(new JSONObject().put("linkUrl", base + "/two.html").toString()));
        Start.runFor(300);
        return page.sourceRunnable;
    }

    @Test
    public void theContextMenuIsUsedByRemote() throws Exception {
        WebSourceView page = play(0);
        page.client.onPageFinished(page.webView, base + "/page.html");
        assertTrue(rightClick(page) != null);
        // Down moves to the second entry (复制链接) instead of switching the channel; OK chooses it.
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(300);
        assertEquals("Page", activity.getCurrentChannel().name);
        assertEquals(null, page.sourceRunnable);
        assertEquals(base + "/two.html", ((android.content.ClipboardManager) activity.getSystemService("clipboard"))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Back closes it and the page stays; loading another page closes it too.
        rightClick(page);
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(null, page.sourceRunnable);
        assertTrue(page.isPageOpen());
        rightClick(page);
        page.loadUrl(base + "/two.html");
        assertEquals(null, page.sourceRunnable);
    }

    @Test
    public void theContextMenuShowsItsFocusedEntryAndOpensTheLinkInANewTab() throws Exception {
        WebSourceView page = play(0);
        page.client.onPageFinished(page.webView, base + "/page.html");
        rightClick(page);
        android.view.ViewGroup menu = (android.view.ViewGroup) page.sourceRunnable.getChildAt(0);
        View first = menu.getChildAt(0), second = menu.getChildAt(1);
        int focused = shade(first);
        assertTrue(focused != shade(second));
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(focused, shade(second));
        // 在新标签打开: the link opens as a new tab of the bar, the page's own tab kept.
        Start.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(300);
        assertEquals(2, page.pageList.pages.size());
        assertEquals(base + "/two.html", ((WebPageState) page.pageList.pages.get(1)).url);
        assertEquals(base + "/two.html", page.currentUrl());
    }

    /** The colour an entry's background shows in its present state. */
    private static int shade(View entry) {
        return entry.getBackground() == null ? 0 : ((android.graphics.drawable.ColorDrawable) entry.getBackground().getCurrent()).getColor();
    }

    @Test
    public void adBlockSwitchedFromThePhoneHoldsForTheOpenPage() throws Exception {
        WebSourceView page = play(0);
        HttpClientHolder.appContext = activity.getApplicationContext();   // kept from an earlier test's app
        page.addAdRule(base + "/ad.png");
        String settings = "http://127.0.0.1:" + activity.managementServer.getPort() + "/api/settings";
        PlayerDevice.post(settings, "{\"webViewAdBlock\":true}");
        Start.runFor(200);
        assertTrue(page.client.shouldInterceptRequest(page.webView, base + "/ad.png") != null);
        // The downloaded anti-ad list (served here) blocks its domains' hosts too.
        PlayerDevice.serve(server, "/adguard.txt", "! Version: 1\n||ads.example^\n");
        String source = AdBlockRules.sourceUrls[0];
        AdBlockRules.sourceUrls[0] = base + "/adguard.txt";
        AdBlockRules.appContext = null;   // a list and context of an earlier test's app
        AdBlockRules.adBlock = null;
        PlayerDevice.post(settings, "{\"refreshWebAdBlockRules\":true}");
        for (int waited = 0; waited < 5000 && AdBlockRules.adBlock.ruleCount == 0; waited += 100) Start.runFor(100);
        AdBlockRules.sourceUrls[0] = source;
        assertTrue(page.client.shouldInterceptRequest(page.webView, "http://img.ads.example/banner.js") != null);
        PlayerDevice.post(settings, "{\"webViewAdBlock\":false}");
        Start.runFor(200);
        assertEquals(null, page.client.shouldInterceptRequest(page.webView, base + "/ad.png"));
    }

    @Test
    public void adBlockOnReadsTheSavedListAndTheBarsSwitchHoldsOnThePhonesNextSave() throws Exception {
        WebSourceView page = play(0);
        HttpClientHolder.appContext = activity.getApplicationContext();   // kept from an earlier test's app
        AdBlockRules.appContext = null;   // a list and context of an earlier test's app
        AdBlockRules.adBlock = null;
        // The anti-ad list saved by an earlier run blocks once the phone switches ad-block on.
        java.nio.file.Files.writeString(new java.io.File(activity.getFilesDir(), "anti-ad.txt").toPath(), "||ads.example^\n");
        String api = "http://127.0.0.1:" + activity.managementServer.getPort() + "/api/";
        PlayerDevice.post(api + "settings", "{\"webViewAdBlock\":true}");
        Start.runFor(500);
        assertTrue(page.client.shouldInterceptRequest(page.webView, "http://img.ads.example/banner.js") != null);
        PlayerDevice.post(api + "settings", "{\"webViewAdBlock\":false}");
        page.addAdRule(base + "/ad.png");
        // The bar's menu (菜单, its sixth row) switches ad-block on; the phone then saves another setting.
        Start.press(activity, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 4; i++) Start.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 5; i++) Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(new JSONObject(PlayerDevice.post(api + "state?page=browser", null).substring(4))
                .getJSONObject("settings").getBoolean("webViewAdBlock"));
        PlayerDevice.post(api + "settings", "{\"webViewPageScale\":1.5}");
        Start.runFor(200);
        assertTrue(page.client.shouldInterceptRequest(page.webView, base + "/ad.png") != null);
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

    @Test
    public void aPageASiteServesIsResolvedByItsScriptAndTheAddressIsCached() throws Exception {
        // The site's script runs in the hidden WebView on the page's origin.
        play(2);
        SiteLoader.Runner runner = activity.siteLoader.target;
        ShadowWebView hidden = shadowOf(runner.webView);
        assertEquals(SITE_PAGE, hidden.getLastLoadDataWithBaseURL().baseUrl);
        hidden.getWebViewClient().onPageFinished(runner.webView, SITE_PAGE);
        assertEquals(SITE_SCRIPT, hidden.getLastEvaluatedJavascript());
        JsCacheBridge bridge = (JsCacheBridge) hidden.getJavascriptInterface("ntvKu9");
        bridge.setCache("stream", base + "/live.m3u8", 60);
        bridge.resolve(bridge.getCache("stream"));
        Start.runFor(4000);
        assertTrue(activity.prepared);

        // Chosen again within ten minutes: the address plays without running the script.
        int runs = runner.runs;
        play(2);
        Start.runFor(2000);
        // One run token for the new request's invalidate; none for a run of the script.
        assertEquals(runs + 1, runner.runs);
        assertTrue(activity.prepared);
    }

    @Test
    public void aYangshipinPageIsPolledUntilItNamesItsStream() throws Exception {
        play(3);
        ShadowWebView hidden = shadowOf(activity.webSourceResolver.webView);
        assertEquals("https://yangshipin.cn/tv/home?pid=600001859", hidden.getLastLoadedUrl());
        assertEquals(WebSourceResolver.loadScript("poll-page.js", activity), hidden.getLastEvaluatedJavascript());
        hidden.getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote(new JSONObject().put("url", base + "/live.m3u8").toString()));
        Start.runFor(4000);
        assertTrue(activity.prepared);
        assertEquals(null, activity.webSourceResolver.webView);
    }
}
