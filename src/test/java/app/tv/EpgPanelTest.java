/*
 * Checks the channel card's now/next text and the programme list's titles against a guide and
 * playlist set from the phone. Both files are served from a local HTTP server, and their URLs are
 * posted to the running activity's /api/settings. The test then waits until the schedules are
 * filled, selects the first channel of group G, and reads the card and the adapter's titles. Both
 * playlist entries share tvg-id c1, but only the first declares catchup, so only its titles carry
 * the 直播/回看 prefixes.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** EPG URLs set from the phone: the channel card's now/next lines and the programme list's 直播/回看 labels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgPanelTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    @Test
    public void showsNowAndNextAndLabelsLiveAndReplayProgrammes() throws Exception {
        // now is read once and used both to build the guide and as the time for buildTitle, so
        // Past, Now and Next fall where the assertions expect.
        long now = System.currentTimeMillis();
        HashMap<String, byte[]> files = new HashMap<>();
        files.put("/guide.xml", EpgRefreshTest.guide(now).getBytes(StandardCharsets.UTF_8));
        // Both entries carry tvg-id c1 and so get the same guide. Only CCTV-1 has catchup
        // attributes, with catchup-days="1".
        files.put("/list.m3u", ("#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\" group-title=\"G\" catchup=\"append\" "
                + "catchup-source=\"?s={utc}\" catchup-days=\"1\",CCTV-1\nhttp://127.0.0.1:1/1.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"c1\" group-title=\"G\",Plain\nhttp://127.0.0.1:1/2.m3u8\n").getBytes(StandardCharsets.UTF_8));
        server = PlayerDevice.serve(files);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        controller = Start.launch();
        MainActivity activity = controller.get();
        // Gives the activity time to start its management server before its port is read below.
        Start.runFor(1500);
        String reply = PlayerDevice.post("http://127.0.0.1:" + activity.managementServer.getPort() + "/api/settings",
                new JSONObject().put("playlistUrl", base + "/list.m3u").put("epgUrls", new JSONArray().put(base + "/guide.xml")).toString());
        assertTrue(reply, reply.startsWith("200 "));
        // Polls at most 100 times, 50 ms each (about 5 s), until the refresh started by the
        // settings post has stored at least one schedule.
        for (int i = 0; i < 100 && ((HashMap) activity.cacheStore.store.schedules).isEmpty(); i++) Start.runFor(50);

        // Group G, channel 0 is the CCTV-1 entry, the one with catchup.
        activity.channelGroupIndex = MainActivity.findGroupByName(ChannelGuide.groupList, "G");
        activity.channelIndex = 0;
        ChannelInfo2 channel = activity.getCurrentChannel();
        activity.updateChannelCard(channel.name);
        String card = activity.channelEpg.getText().toString();
        // Two lines, each "HH:MM–HH:MM" with an en dash, two spaces and the title: the running
        // programme first, then the next one.
        assertTrue(card, card.matches("\\d\\d:\\d\\d\u2013\\d\\d:\\d\\d  Now\n\\d\\d:\\d\\d\u2013\\d\\d:\\d\\d  Next"));

        List<TimeSpan> guide = EpgManager.programmesFor(activity.cacheStore.store, channel);
        EpgProgramAdapter adapter = activity.epgAdapter;
        adapter.setData(guide, channel);
        // currentIndex is the row whose programme spans now; the guide's Now runs from now−1h to
        // now+1h.
        int current = adapter.currentIndex();
        assertEquals("Now", adapter.getItem(current).title);
        TextView row = adapter.getView(current, null, activity.epgList).findViewById(R.id.epg_program_title);
        assertEquals("直播 · Now", row.getText().toString());
        // programmesFor returns Past, Now, Next sorted by start, so index 0 is Past (−3h to −2h)
        // and index 2 is Next. Past lies inside the one-day catchup window and gets 回看; Next has
        // not started and gets no prefix.
        assertEquals("回看 · Past", adapter.buildTitle(guide.get(0), now));
        assertEquals("Next", adapter.buildTitle(guide.get(2), now));
        // A programme from 30 to 29 hours ago lies outside catchup-days="1", so its title gets no
        // 回看 prefix.
        assertEquals("Old", adapter.buildTitle(new TimeSpan(now - 30 * EpgRefreshTest.HOUR, now - 29 * EpgRefreshTest.HOUR, "", "Old"), now));

        // Channel 1 of the group is "Plain", which has no catchup attributes, so neither the
        // running nor the past programme gets a prefix.
        adapter.setData(guide, ChannelGuide.groupList[activity.channelGroupIndex].channels[1]);
        assertEquals("Now", adapter.buildTitle(guide.get(1), now));
        assertEquals("Past", adapter.buildTitle(guide.get(0), now));
    }
}
