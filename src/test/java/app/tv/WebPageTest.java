/*
 * Checks the web-page channel pieces by calling them directly. WebSourceView's client is handed
 * page requests as a WebView would send them, and the test records which media addresses reach the
 * listener. RemoteControlApi.buildUserScript and UserScriptParser turn a script file or address
 * into an install record or refuse it with an IOException. CacheStore keeps values in
 * SharedPreferences with a time to live.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web-page channels: media addresses a page requests are offered once, user scripts read for installing, the script cache. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void mediaRequestsOfTheOpenPageAreOfferedOnce() {
        List<String> offered = new ArrayList<>();
        // A dynamic proxy stands in for PlayerEventListener and records each onInfo call as
        // "channel media-address page-address".
        PlayerEventListener listener = (PlayerEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onInfo")) offered.add(args[0] + " " + args[1] + " " + args[2]);
                    // Boolean methods must get false, because a null return for a primitive result
                    // cannot be unboxed.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebSourceView view = new WebSourceView(activity);
        activity.setContentView(view);
        view.setListener(listener);
        view.load(7, "http://127.0.0.1:1/page.html", null, "Web", "Group", false);
        WebView page = view.webView;
        String[] requests = {"http://cdn.example/live/index.m3u8?token=1", "http://cdn.example/live/index.m3u8?token=1",
            "http://cdn.example/logo.png", "http://cdn.example/get?id=3&format=flv", "http://cdn.example/app.tsx",
            "http://cdn.example/clip.MP4#t=3", "blob:http://cdn.example/1.m3u8"};
        // Feeding shouldInterceptRequest straight to the client reproduces what the WebView would
        // send for each subresource the page loads.
        for (String url : requests) view.client.shouldInterceptRequest(page, url);
        // Idling the main looper runs any tasks the client queued, so the offers are counted only
        // after this line.
        shadowOf(Looper.getMainLooper()).idle();
        // Of the seven requests, three are expected. The repeated m3u8 counts once, the png is not
        // media, "format=flv" in a query counts, ".tsx" is not ".ts", ".MP4" matches regardless of
        // case even with a fragment, and the blob: address is skipped.
        assertEquals(List.of("7 http://cdn.example/live/index.m3u8?token=1 http://127.0.0.1:1/page.html",
                "7 http://cdn.example/get?id=3&format=flv http://127.0.0.1:1/page.html",
                "7 http://cdn.example/clip.MP4#t=3 http://127.0.0.1:1/page.html"), offered);

        // A request of a page that has since been left is not offered for the next one.
        view.client.shouldInterceptRequest(page, "http://cdn.example/old.flv");
        // The old.flv request is still waiting when channel 8 loads, so if it had been queued it
        // would run after the switch.
        view.load(8, "http://127.0.0.1:1/two.html", null, "Web 2", "Group", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 3, so the pending offer was dropped and the new load offered nothing
        // of its own.
        assertEquals(3, offered.size());
    }

    @Test
    public void aUserScriptFileIsReadForInstalling() throws Exception {
        // The source packs in edge cases: a leading BOM, an empty @name, a CRLF line end, a double
        // space after @include, and a @match placed after the closing marker.
        String source = "\uFEFF// ==UserScript==\n// @name\n// @version 1.2\n// @match https://a.example/*\r\n"
                + "// @include  *://b.example/*\n// @require https://lib.example/x.js\n// @grant GM_xmlhttpRequest\n"
                + "// @grant none\n// ==/UserScript==\n// @match https://after.example/*\nalert(1);\n";
        JSONObject parsed = new JSONObject(RemoteControlApi.buildUserScript(
                new JSONObject().put("source", source).put("fileName", "C:\\js\\my-tool.user.js")));
        JSONObject script = parsed.getJSONObject("script");
        // With @name empty, the name comes from the file name, with the Windows folder and
        // ".user.js" removed.
        assertEquals("my-tool", script.getString("name"));
        assertEquals("1.2", script.getString("version"));
        // Only the @match and @include lines inside the block become matches, so the one after
        // ==/UserScript== is ignored.
        assertEquals("[\"https:\\/\\/a.example\\/*\",\"*:\\/\\/b.example\\/*\"]", script.getJSONArray("matches").toString());
        assertTrue(script.getString("source").startsWith("// ==UserScript=="));
        assertEquals("", script.getString("installUrl"));
        assertEquals(2, parsed.getJSONArray("warnings").length());

        // A source with no metadata block, a blank second argument and an install address with a
        // trailing space.
        JSONObject bare = UserScriptParser.parseSource("alert(2)", " ", "https://x.example/s.user.js ");
        assertEquals("导入的脚本", bare.getJSONObject("script").getString("name"));
        // The install address is kept trimmed.
        assertEquals("https://x.example/s.user.js", bare.getJSONObject("script").getString("installUrl"));
        assertEquals(1, bare.getJSONArray("warnings").length());
        // nameFromUrl takes the last path segment without query and fragment, percent-decodes it,
        // and drops ".user.js".
        assertEquals("中文 脚本", UserScriptParser.nameFromUrl("https://x.example/dir/%E4%B8%AD%E6%96%87%20%E8%84%9A%E6%9C%AC.user.js?v=2#top"));
    }

    @Test
    public void scriptsThatCannotBeInstalledAreRefused() throws Exception {
        // Each body must be refused: a non-.js file name, a blank source, a source one character
        // over MAX_SOURCE_LENGTH, an address on plain http, and an empty address.
        JSONObject[] bodies = {
            new JSONObject().put("source", "alert(1)").put("fileName", "notes.txt"),
            new JSONObject().put("source", " \n ").put("fileName", "a.js"),
            new JSONObject().put("source", "x".repeat(UserScriptParser.MAX_SOURCE_LENGTH + 1)).put("fileName", "a.js"),
            new JSONObject().put("url", "http://plain.example/a.user.js"),
            new JSONObject().put("url", ""),
        };
        for (JSONObject body : bodies) {
            try {
                RemoteControlApi.buildUserScript(body);
                fail("installed " + body.toString().substring(0, 40));
            } catch (IOException expected) {
                // Refusals must carry a message, which can then be shown to the user.
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }

    @Test
    public void cachedScriptValuesExpireAfterTheirTimeToLive() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cache-test", 0);
        CacheStore cache = new CacheStore(prefs);
        // The third argument is the time to live in milliseconds; sleeping 5 ms below makes the 1
        // ms entry stale.
        cache.put("token", "abc", 60000);
        cache.put("short", "gone", 1);
        cache.put("forever", null, 0);
        cache.put("nan", "kept", Double.NaN);
        Thread.sleep(5);
        assertEquals("abc", cache.get("token"));
        // A read of an expired entry gives "" and also removes the key from the preferences.
        assertEquals("", cache.get("short"));
        assertFalse(prefs.contains("short"));
        // A time to live of 0 never expires, and a stored null reads back as "" while the key
        // stays present.
        assertEquals("", cache.get("forever"));
        assertTrue(prefs.contains("forever"));
        // A NaN time to live does not expire the entry.
        assertEquals("kept", cache.get("nan"));
        cache.put("token", "new", 0);
        // Rewriting a key with time to live 0 stores 0 in its "__expires" companion key, which
        // clears the earlier deadline.
        assertEquals(0, prefs.getLong("token__expires", -1));
        assertEquals("", cache.get("missing"));
    }
}
