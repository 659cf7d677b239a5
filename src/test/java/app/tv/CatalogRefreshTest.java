/*
 * Launches MainActivity under Robolectric with native graphics, feeds it catalogs through
 * applyChannelGroups and checks where the selection lands. The selection follows the group name,
 * the channel name and the playing source's address, not their positions, so reordering keeps it.
 * When the selected group is gone, the first group with channels takes over at channel s with
 * source 0. @After closes the activity and resets the static ChannelGuide groups so that later
 * tests start empty.
 */
package app.tv;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A catalog replaced while a channel is selected keeps that channel and its source, else falls back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogRefreshTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        ChannelGuide.applyGroups(new ChannelGroup[0], true);
    }

    private static ChannelInfo2 channel(String name, String... sources) {
        String[] urls = new String[sources.length];
        // Each source name becomes an address on loopback port 1, so sources differ only by that
        // name.
        for (int i = 0; i < urls.length; i++) urls[i] = "http://127.0.0.1:1/" + sources[i];
        return new ChannelInfo2("", name, null, urls, null, null, null, null);
    }

    private static ChannelGroup group(String name, ChannelInfo2... channels) {
        return new ChannelGroup(3, name, channels);
    }

    @Test
    public void keepsTheSelectedChannelAndSourceAcrossARefresh() throws Exception {
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1000);
        activity.applyChannelGroups(new ChannelGroup[]{
                group("News", channel("a", "a"), channel("b", "b"), channel("c", "c1", "c2")),
                group("Sport", channel("s", "s"))}, true, false);
        // The group is looked up by name in ChannelGuide.groupList, since indices there need not
        // match positions in the array passed in.
        activity.channelGroupIndex = MainActivity.findGroupByName(ChannelGuide.groupList, "News");
        activity.channelIndex = 2;
        // Selects c's second source, c2.
        activity.sourceIndex = 1;

        // News moves behind Sport, c moves to the front and gains a source before the one playing
        activity.applyChannelGroups(new ChannelGroup[]{
                group("Sport", channel("s", "s")),
                group("News", channel("c", "c1", "c3", "c2"), channel("d", "d"))}, true, false);
        assertEquals("News", activity.getCurrentGroup().name);
        assertEquals("c", activity.getCurrentChannel().name);
        // After c3 is inserted, c2 is third in c's list, so sourceIndex follows the address from 1
        // to 2.
        assertEquals(2, activity.sourceIndex);
        assertEquals(activity.channelGroupIndex, activity.groupIndex);

        // The group is gone: the first group with channels, at its default channel
        activity.applyChannelGroups(new ChannelGroup[]{group("Empty"), group("Sport", channel("s", "s"), channel("t", "t"))},
                true, false);
        assertEquals("Sport", activity.getCurrentGroup().name);
        assertEquals("s", activity.getCurrentChannel().name);
        // The source resets to 0 for the fallback channel.
        assertEquals(0, activity.sourceIndex);
    }
}
