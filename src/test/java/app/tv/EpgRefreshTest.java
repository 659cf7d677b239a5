/*
 * Builds an XMLTV guide in code, serves it gzip-compressed together with a truncated file, and
 * runs EpgTask kind 0 on its own thread against a fresh EpgManager. refresh() sets the manager's
 * generation to 1 and loading to true before starting the task. The token it passes then decides
 * the outcome: 1 is a current refresh whose result is stored, 0 is one already superseded, whose
 * result is dropped. The tests check programme titles, matching by name and by id, source names,
 * the error text and the loading flag. A second run after the server stops checks that the cached
 * copy is read.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide from the configured XMLTV URLs: EpgTask kind 0 fills EpgManager from a served file, its cache, or reports why not. */
@RunWith(RobolectricTestRunner.class)
public class EpgRefreshTest {
    /**
     * Milliseconds in one hour, used for the programme offsets here and in EpgPanelTest.
     */
    static final long HOUR = 3600000L;
    private final HashMap<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private RemoteControlApi callback;

    /** An XMLTV guide for channel c1 ("CCTV 1"): Past, Now and Next around now, out of order, and one of no length. */
    static String guide(long now) {
        // Times are formatted in GMT+08:00 and written with an explicit " +0800" suffix. The
        // parsed instant is therefore the same whatever the JVM's default zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // Each row holds a title, a start offset and a stop offset in hours from now. Next comes
        // first so the guide is out of order, and Empty starts and stops at +3h, so it has zero
        // length.
        String[][] items = {{"Next", "1", "2"}, {"Past", "-3", "-2"}, {"Now", "-1", "1"}, {"Empty", "3", "3"}};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><tv generator-info-name=\"TestEPG\">"
                + "<channel id=\"c1\"><display-name>CCTV 1</display-name></channel>");
        for (String[] item : items) {
            xml.append("<programme channel=\"c1\" start=\"")
                    .append(format.format(new Date(now + Long.parseLong(item[1]) * HOUR))).append(" +0800\" stop=\"")
                    .append(format.format(new Date(now + Long.parseLong(item[2]) * HOUR))).append(" +0800\"><title>")
                    .append(item[0]).append("</title></programme>");
        }
        return xml.append("</tv>").toString();
    }

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream in try-with-resources writes the gzip trailer before
        // toByteArray is called. Without the close, the served bytes would be an incomplete
        // stream.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(guide(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }
        files.put("/guide.xml.gz", zipped.toByteArray());
        // A guide cut off inside an attribute, so that parsing it fails.
        files.put("/broken.xml", "<tv><programme channel=".getBytes(StandardCharsets.UTF_8));
        server = PlayerDevice.serve(files);
        callback = new RemoteControlApi(Robolectric.buildActivity(MainActivity.class).get());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ArrayList<String> urls(String... paths) {
        ArrayList<String> list = new ArrayList<>();
        for (String path : paths) list.add("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return list;
    }

    /** Runs the refresh on its own thread, as MainActivity.refreshEpg does; its UI callbacks stay queued. */
    private EpgManager refresh(ArrayList<String> sources, int token) throws InterruptedException {
        EpgManager manager = new EpgManager(RuntimeEnvironment.getApplication());
        // Sets up the state MainActivity.refreshEpg leaves before starting the task. The task's
        // token is compared against this generation.
        manager.generation = 1;
        manager.loading = true;
        Thread thread = new Thread(new EpgTask(manager, sources, token, callback, 0), "epg-refresh");
        thread.start();
        // Waits at most 10 s. Any UI callbacks the task posts stay queued on the main looper, so
        // the assertions read only what the task itself wrote.
        thread.join(10000);
        return manager;
    }

    private static String titles(EpgManager manager, ChannelInfo2 channel) {
        StringBuilder text = new StringBuilder();
        for (TimeSpan programme : EpgManager.programmesFor(manager.store, channel)) text.append(programme.title).append(' ');
        return text.toString().trim();
    }

    @Test
    public void readsTheServedGuideAndLaterItsCache() throws Exception {
        long now = System.currentTimeMillis();
        // The first channel carries no c1 id, so it can only get programmes from its name CCTV-1
        // against the guide's display-name "CCTV 1". The second has an unrelated name and only the
        // id c1.
        ChannelInfo2 byName = new ChannelInfo2("1", "CCTV-1", null, "http://h/1", null, null);
        ChannelInfo2 byId = new ChannelInfo2("2", "Other", null, new String[]{"http://h/2"}, null, null, null, "c1");
        // The first source answers 404 and the second succeeds. lastError stays empty, so a failed
        // source is not reported when a later one loads.
        EpgManager manager = refresh(urls("/missing.xml", "/guide.xml.gz"), 1);
        assertEquals("", manager.lastError);
        assertTrue(!manager.loading);
        assertEquals(Arrays.asList("TestEPG"), manager.sourceNames);
        // Sorted by start and without the zero-length Empty programme.
        assertEquals("Past Now Next", titles(manager, byName));
        assertEquals("Now", manager.programAt(byId, now));
        // CCTV-2 matches neither by name nor by id, so there is no programme.
        assertNull(manager.programAt(new ChannelInfo2("3", "CCTV-2", null, "http://h/3", null, null), now));

        // With the server down, both URLs fail, so a fresh manager can only get the guide from the
        // copy cached by the first refresh.
        server.stop(0);
        EpgManager offline = refresh(urls("/missing.xml", "/guide.xml.gz"), 1);
        assertEquals("Past Now Next", titles(offline, byId));
    }

    @Test
    public void reportsTheFirstFailureAndYieldsToANewerRefresh() throws Exception {
        // Both sources fail: the 404 comes first and the broken XML second. lastError holds the
        // first failure, and nothing is stored.
        EpgManager failed = refresh(urls("/missing.xml", "/broken.xml"), 1);
        assertEquals("节目单下载失败：HTTP 404", failed.lastError);
        assertTrue(((HashMap) failed.store.schedules).isEmpty());
        assertTrue(!failed.loading);

        // Token 0 differs from generation 1, so the task's result is dropped: no schedules,
        // loading stays true and lastError is left unset.
        EpgManager superseded = refresh(urls("/guide.xml.gz"), 0);
        assertTrue(((HashMap) superseded.store.schedules).isEmpty());
        assertTrue(superseded.loading);
        assertEquals("", superseded.lastError);
    }
}
