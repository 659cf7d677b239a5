/*
 * Tests RadioCatalog and UiSkinManager through their static fields, which reset() clears before
 * each test because static values outlive a single test in the same JVM. style() and catalog()
 * build catalog JSON, and a saved online catalog goes into the "radio_ui" preferences under
 * "catalog". Skin choices call run() directly on DispatchTask2 with action 9, so they complete
 * synchronously before the assertions. The last test launches MainActivity and records the text
 * its channel panel draws.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import app.channel.ChannelPanel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The radio-UI catalog (bundled asset merged with the saved online one), the TV skin choice kept in tv_ui, the ui6 panel's header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class RadioCatalogSkinTest {
    /**
     * 64 hex digits, the length of a SHA-256 digest written in hex; the shorter "abc" is one of
     * the rejected cases.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Before
    public void reset() {
        RadioCatalog.catalog = null;
        UiSkinManager.currentUi = null;
        UiSkinManager.lastError = "";
    }

    private static JSONObject style(String id, String name) throws Exception {
        // The url is relative (id + ".jar"); the first test expects it resolved to an absolute
        // https address.
        return new JSONObject().put("id", id).put("name", name).put("url", id + ".jar").put("sha256", HASH);
    }

    private static String catalog(int schema, JSONObject... styles) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : styles) list.put(s);
        return new JSONObject().put("schema", schema).put("styles", list).toString();
    }

    @Test
    public void bundledCatalogIsMergedWithTheSavedOnlineOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("radio_ui", 0).edit()
                .putString("catalog", catalog(1, style("neon", "霓虹"), style("classic", "新经典"))).commit();
        // Two entries are expected, classic then neon: the saved list's classic takes the place of
        // the bundled one by id, and its url comes back resolved.
        List<?> styles = RadioCatalog.loadCatalog(app);
        assertEquals(2, styles.size());
        PluginEntry first = (PluginEntry) styles.get(0);
        assertEquals("classic", first.id);
        assertEquals("新经典", first.name);
        assertEquals("https://catalog.example/plugins/radio-ui/classic.jar", first.url);
        assertEquals("neon", ((PluginEntry) styles.get(1)).id);

        // A saved online list that breaks a rule is ignored: the bundled one stands alone.
        RadioCatalog.catalog = null;
        // Duplicate ids break a rule, so the whole saved list is dropped rather than just one of
        // its entries.
        app.getSharedPreferences("radio_ui", 0).edit()
                .putString("catalog", catalog(1, style("neon", "a"), style("neon", "b"))).commit();
        List<?> bundled = RadioCatalog.loadCatalog(app);
        assertEquals(1, bundled.size());
        assertEquals("classic", ((PluginEntry) bundled.get(0)).id);
    }

    @Test
    public void catalogsThatBreakTheFormatAreRejected() throws Exception {
        // Each catalog breaks one rule: schema 2, no styles, a repeated id, a plain-http absolute
        // url, a short hash, and an id with capitals and punctuation.
        String[] bad = {
            catalog(2, style("neon", "a")),
            catalog(1),
            catalog(1, style("neon", "a"), style("neon", "b")),
            catalog(1, new JSONObject(style("neon", "a").toString()).put("url", "http://plain.example/a.jar")),
            catalog(1, new JSONObject(style("neon", "a").toString()).put("sha256", "abc")),
            catalog(1, style("Neon!", "a")),
        };
        for (String text : bad) {
            try {
                RadioCatalog.parseStyles(text);
                fail("accepted " + text);
            } catch (Exception expected) {
                // fail() throws an AssertionError, which is not an Exception, so an accepted
                // catalog is never swallowed here; each rejection must arrive as an IOException.
                assertTrue(expected instanceof IOException);
            }
        }
    }

    /** What /api/tv-ui's "style:" action runs on the skin executor (RemoteControlApi.handleAction -> DispatchTask2 9). */
    @Test
    public void aSkinChoiceIsStoredInTvUiAndAnUnknownOneIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences tvUi = app.getSharedPreferences("tv_ui", 0);
        // A known skin is written to tv_ui "selected", becomes currentUi and yields a binding with
        // mode 4.
        new DispatchTask2(app, "ui4", 9).run();
        assertEquals("ui4", tvUi.getString("selected", ""));
        assertEquals("ui4", UiSkinManager.currentUi.name);
        assertEquals(4, UiSkinManager.currentBinding().mode);
        assertEquals("ui4", new JSONObject(UiSkinManager.describeChoices()).getString("selected"));

        // An unknown skin changes neither the stored choice nor currentUi and only leaves a
        // message in lastError.
        new DispatchTask2(app, "ui9", 9).run();
        assertEquals("ui4", tvUi.getString("selected", ""));
        assertEquals("ui4", UiSkinManager.currentUi.name);
        assertTrue(UiSkinManager.lastError.length() > 0);

        new DispatchTask2(app, "builtin", 9).run();
        assertEquals("builtin", tvUi.getString("selected", ""));
        // Choosing builtin stores that name and leaves no binding.
        assertNull(UiSkinManager.currentBinding());
    }

    /** ui6 (银雾玻璃) heads its channel panel with the group the list shows (the playing one), not the first row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGlassSkinNamesTheGroupShown() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        try {
            MainActivity activity = controller.get();
            Start.runFor(3000);
            // The switch to ui6 runs only after the start has had 3000 ms, and OK then opens the
            // channel panel under the new skin.
            new DispatchTask2(activity.getApplicationContext(), "ui6", 9).run();
            Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            Start.runFor(500);
            ChannelPanel panel = (ChannelPanel) activity.groupList.getParent();
            List<String> drawn = new ArrayList<>();
            // Calling onDraw directly with a Canvas over a panel-sized bitmap lets drawText record
            // every string the panel draws.
            panel.onDraw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
            });
            // groupIndex > 0 ensures the shown group is not the first row, so finding its name
            // proves the header follows the list rather than row 0.
            assertTrue(drawn.toString(), activity.groupIndex > 0 && drawn.contains(ChannelGuide.groupList[activity.groupIndex].name));
        } finally {
            Start.close(controller);
            // currentUi is static, and the ui6 choice would otherwise carry into later tests.
            UiSkinManager.currentUi = null;
        }
    }
}
