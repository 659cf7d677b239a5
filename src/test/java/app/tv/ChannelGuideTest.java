/*
 * Checks ChannelGuide's static group list after applyGroups, which takes the playlist groups and a
 * flag. When the playlist has no group with channels (here an empty group and a null) and the flag
 * is true, a favourites group and two built-in groups are shown, and firstNonEmptyGroup skips the
 * empty favourites. A playlist with channels and the flag false is shown on its own. Channel
 * numbers count up across the catalog groups, and a favourite takes the number of the channel it
 * points to.
 */
package app.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The group list the panel shows: built-in groups, the favourites group, running channel numbers. */
public class ChannelGuideTest {

    @After
    public void reset() {
        ChannelGuide.favoriteChannels = new ChannelInfo2[0];
        ChannelGuide.applyGroups(new ChannelGroup[0], true);
    }

    private static String names(ChannelGroup[] groups) {
        StringBuilder text = new StringBuilder();
        // Each group becomes name/type, separated by spaces, so a whole list compares as one
        // string.
        for (ChannelGroup group : groups) text.append(group.name).append('/').append(group.type).append(' ');
        return text.toString().trim();
    }

    private static ChannelInfo2 channel(String number, String name) {
        return new ChannelInfo2(number, name, null, "http://h/" + name, null, null);
    }

    @Test
    public void builtInGroupsStandInUntilAPlaylistHasChannels() {
        ChannelGuide.applyGroups(new ChannelGroup[]{new ChannelGroup(3, "Empty", new ChannelInfo2[0]), null}, true);
        assertEquals("我的收藏/4 央视频道/3 卫视频道/3", names(ChannelGuide.groupList));
        // This built-in channel carries two sources: a webview page first, then a stream.
        ChannelInfo2 cctv1 = ChannelGuide.groupList[1].channels[0];
        assertArrayEquals(new String[]{"webview://https://yangshipin.cn/tv/home?pid=600001859",
                "https://ldncctvwbcdcnc.v.wscdns.com/ldncctvwbcd/cdrmldcctv1_1/index.m3u8?b=200-4000"}, cctv1.urls);
        // Channel 18 of the first built-in group has only one source.
        ChannelInfo2 europe = ChannelGuide.groupList[1].channels[18];
        assertEquals(1, europe.urls.length);
        assertEquals("webview://https://yangshipin.cn/tv/home?pid=600002309", ChannelGuide.groupList[2].channels[0].url);
        // Index 1 is returned because the favourites group at index 0 holds no channels.
        assertEquals(1, ChannelGuide.firstNonEmptyGroup());

        ChannelGroup mine = new ChannelGroup(3, "Mine", new ChannelInfo2[]{channel("1", "A")});
        ChannelGuide.applyGroups(new ChannelGroup[]{mine}, false);
        assertEquals("Mine/3", names(ChannelGuide.groupList));
    }

    @Test
    public void channelNumbersRunAcrossGroupsAndFavouritesTakeTheirSourcesNumber() {
        ChannelInfo2 cctv1 = channel("9", "CCTV-1");
        ChannelGroup first = new ChannelGroup(3, "G1", new ChannelInfo2[]{channel("1", "a"), channel("2", "b")});
        ChannelGroup second = new ChannelGroup(3, "G2", new ChannelInfo2[]{channel("1", "CCTV-10"), cctv1, channel("3", "c")});
        ChannelGuide.favoriteChannels = new ChannelInfo2[]{
                cctv1.copyWith(3, "G2\u001fCCTV-1\u001fhttp://h/CCTV-1"),
                channel("77", "gone").copyWith(3, "G9\u001fgone\u001fhttp://h/gone")};
        ChannelGuide.applyGroups(new ChannelGroup[]{first, second}, true);

        // Numbers run across the catalog groups: G1 takes 1 and 2, and G2 takes 3, 4 and 5, so
        // G2's third channel is 5 whatever number the playlist gave it.
        assertEquals("5", ChannelGuide.channelNumber(2, 2));
        assertEquals("4", ChannelGuide.channelNumber(2, 1));
        // The favourite of CCTV-1 shows 4, its channel's running number; the unmatched favourite
        // keeps its own 77; a group index past the end gives an empty string.
        assertEquals("4", ChannelGuide.channelNumber(0, 0));
        assertEquals("77", ChannelGuide.channelNumber(0, 1));
        assertEquals("", ChannelGuide.channelNumber(3, 0));
    }
}
