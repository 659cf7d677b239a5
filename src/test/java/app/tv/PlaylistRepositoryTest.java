/*
 * Tests PlaylistRepository against a local HttpServer and a TXT file written into the app's files
 * directory. sources() stores the source list as JSON in the "tv_player" preferences, where a new
 * repository reads it. The server answers each path with the code held in status, falling back to
 * 404. It always sends ETag "v1" and turns a 200 into 304 whenever the request carries
 * If-None-Match. names() flattens the groups into "group:channel channel |" text, so a whole
 * result can be compared in one assertion.
 */
package app.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel lists from the user's sources: served M3U, local TXT, stored copies, hidden channels, group settings. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRepositoryTest {
    /**
     * CCTV-1 appears twice with the same tvg-id and group, and the tests expect a single channel
     * with both URLs; only the first entry carries the catchup attributes.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"cctv1\" group-title=\"央视, 高清\" catchup=\"append\" catchup-source=\"?s={utc}\" catchup-days=\"3\",CCTV-1\n"
            + "http://h/1a.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"cctv1\" group-title=\"央视, 高清\",CCTV-1\nhttp://h/1b.m3u8\n"
            + "#EXTINF:-1 group-title=\"地方\",Local\nhttp://h/local.m3u8\n";
    private static final String TXT = "体育,#genre#\nCCTV-5,http://h/5a$高清#http://h/5b\n"
            + "B,#genre#\nThree,http://h/3\nC,#genre#\nFour,http://h/4\n";

    /**
     * Maps a request path to the HTTP code the server answers with; a test changes an entry
     * between calls to simulate a source failing.
     */
    private final Map<String, Integer> status = new HashMap<>();
    private HttpServer server;
    private Context context;
    private File txt;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        txt = new File(context.getFilesDir(), "local.txt");
        Files.write(txt.toPath(), TXT.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = status.getOrDefault(exchange.getRequestURI().getPath(), 404);
            // This turns a second request for a 200 path into "not modified", but only if the
            // client sent back an ETag; a 500 or 404 path is never changed.
            if (code == 200 && exchange.getRequestHeaders().containsKey("If-None-Match")) code = 304;
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            byte[] body = code == 200 ? M3U.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body at all, which 304, 404 and 500
            // answers need; passing 0 instead would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String names(ChannelGroup[] groups) {
        StringBuilder text = new StringBuilder();
        for (ChannelGroup group : groups) {
            text.append(group.name).append(':');
            for (ChannelInfo2 channel : group.channels) text.append(channel.name).append(' ');
            text.append('|');
        }
        return text.toString();
    }

    private void sources(String... locations) throws Exception {
        JSONArray array = new JSONArray();
        for (String location : locations) array.put(new JSONObject().put("name", location).put("location", location));
        // commit() writes synchronously, so a repository constructed right afterwards already sees
        // these sources.
        context.getSharedPreferences("tv_player", 0).edit().putString("playlist_sources", array.toString()).commit();
    }

    @Test
    public void readsServedM3uAndLocalTxtAndKeepsACopy() throws Exception {
        status.put("/list.m3u", 200);
        sources(url("/list.m3u"), txt.getAbsolutePath());
        ChannelGroup[] groups = new PlaylistRepository(context).fetch(null).groups;
        // The served M3U's groups come first and the TXT's groups follow, in the order the sources
        // were listed.
        assertEquals("央视, 高清:CCTV-1 |地方:Local |体育:CCTV-5 |B:Three |C:Four |", names(groups));
        ChannelInfo2 cctv1 = groups[0].channels[0];
        assertArrayEquals(new String[]{"http://h/1a.m3u8", "http://h/1b.m3u8"}, cctv1.urls);
        assertEquals("cctv1", cctv1.epgId);
        assertEquals(3d, cctv1.catchupDays(), 0d);
        assertArrayEquals(new String[]{"http://h/5a", "http://h/5b"}, groups[2].channels[0].urls);
        // An empty group title files the channel under 未分组, its attributes with it.
        ChannelGroup ungrouped = PlaylistRepository.parse("#EXTM3U\n#EXTINF:-1 tvg-id=\"free\" group-title=\"\",Free\nhttp://h/f\n", "")[0];
        assertEquals("未分组:free", ungrouped.name + ":" + ungrouped.channels[0].epgId);

        // Once the server is stopped, loadCached can only use the copy kept by the fetch above,
        // and it must rebuild the same groups.
        server.stop(0);
        assertEquals(names(groups), names(new PlaylistRepository(context).loadCached()));
    }

    @Test
    public void leavesOutHiddenChannelsAndGroupsAndFollowsTheGroupOrder() throws Exception {
        sources(txt.getAbsolutePath());
        PlaylistRepository repository = new PlaylistRepository(context);
        // Hidden names are keyed by source location and match regardless of case. Hiding Three and
        // CCTV-5 leaves B and 体育 empty, so both groups drop out and only C remains.
        JSONObject hidden = new JSONObject().put(txt.getAbsolutePath(),
                new JSONObject().put("hidden", new JSONArray().put("THREE").put("cctv-5")));
        assertEquals("C:Four |", names(repository.setChannelSettings(hidden)));
        // JSONObject.NULL clears that source's settings, so the group checks below see every
        // channel again.
        repository.setChannelSettings(new JSONObject().put(txt.getAbsolutePath(), JSONObject.NULL));

        repository.setGroupStates(new JSONArray().put(new JSONObject().put("name", "B").put("enabled", false)));
        // B is disabled, C is placed first and 体育 follows. getGroups still reports all three
        // groups, the disabled one included.
        assertEquals("C:Four |体育:CCTV-5 |", names(repository.setGroupOrder(new JSONArray().put("C"))));
        assertEquals(3, repository.getGroups().length());
    }

    @Test
    public void keepsTheStoredCopyWhenADownloadFails() throws Exception {
        status.put("/a.m3u", 200);
        JSONArray list = new JSONArray().put(new JSONObject().put("name", "A").put("location", url("/a.m3u")))
                .put(new JSONObject().put("name", "B").put("location", url("/b.m3u")));
        PlaylistRepository repository = new PlaylistRepository(context);
        // A answers 200 and B answers 404, so the result holds only A's groups but still counts
        // two sources, and carries one warning that names the HTTP code.
        MergedSources first = repository.setSources(list);
        assertEquals("央视, 高清:CCTV-1 |地方:Local |", names(first.groups));
        assertEquals(2, first.sourceCount);
        assertEquals("[B：频道源下载失败：HTTP 404]", first.warnings.toString());

        // A now fails with 500. setSources falls back to A's stored copy with a warning, while
        // fetch is expected to throw instead.
        status.put("/a.m3u", 500);
        MergedSources second = repository.setSources(list);
        assertEquals(names(first.groups), names(second.groups));
        assertEquals("A：下载失败，使用已保存的副本", second.warnings.get(0));
        try {
            repository.fetch(null);
            fail("fetch passes a failed download on");
        } catch (IOException expected) {
        }
    }

    /** A source answering 304 Not Modified keeps its stored copy without a download warning. */
    @Test
    public void anUnchangedSourceIsNoFailedDownload() throws Exception {
        status.put("/a.m3u", 200);
        JSONArray list = new JSONArray().put(new JSONObject().put("name", "A").put("location", url("/a.m3u")));
        PlaylistRepository repository = new PlaylistRepository(context);
        repository.setSources(list);
        // The server answers 304 only to a request that carries If-None-Match, so an empty warning
        // list here depends on the repository sending the ETag it got from the first download.
        MergedSources again = repository.setSources(list);
        assertEquals("[]", again.warnings.toString());
        assertEquals("央视, 高清:CCTV-1 |地方:Local |", names(again.groups));
    }
}
