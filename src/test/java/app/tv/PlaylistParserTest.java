/*
 * Checks how PlaylistParser rewrites a live HLS media playlist so playback begins at a chosen
 * media sequence. Each test builds a window with live(), passes it through filterPlaylist with a
 * playlist URL, and then inspects the returned text together with the parser's startSequence,
 * segments and unsupported fields. Where the parser has nothing to change, the tests expect the
 * very same String object back, not an equal copy.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistParserTest {

    /**
     * Builds count segments numbered from first, each 6.006 s, with an EXT-X-START tag so a test
     * can check that trimming drops it; for example, live(100, 6) lists seg100.ts through
     * seg105.ts.
     */
    private static String live(long first, int count) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-START:TIME-OFFSET=-10\n"
                + "#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = 0; i < count; i++) {
            playlist.append("#EXTINF:6.006,\nseg").append(first + i).append(".ts\n");
        }
        return playlist.toString();
    }

    @Test
    public void trimsTheLiveWindowToTheTargetSequence() {
        PlaylistParser parser = new PlaylistParser();
        // Target 103 lies inside the window 100..105, so the output is expected to restart at 103
        // and keep only seg103 to seg105.
        parser.setTargetSequence(103);
        String filtered = parser.filterPlaylist("http://host/live.m3u8", live(100, 6));

        assertTrue(filtered.contains("#EXT-X-MEDIA-SEQUENCE:103\n"));
        assertFalse(filtered.contains("seg102.ts"));
        assertTrue(filtered.contains("#EXTINF:6.006,\nseg103.ts\n#EXTINF:6.006,\nseg104.ts\n#EXTINF:6.006,\nseg105.ts\n"));
        assertFalse(filtered.contains("#EXT-X-START"));
        assertEquals(103, parser.startSequence);
        // Durations are kept in milliseconds per sequence (6.006 s becomes 6006), and sequence 100
        // stays recorded even though the trim cut it.
        assertEquals(Long.valueOf(6006), parser.segments.get(100L));
        assertEquals("http://host/live.m3u8", parser.getPlaylistUrl());
    }

    @Test
    public void startsThreeSegmentsFromTheEndWithoutATarget() {
        PlaylistParser parser = new PlaylistParser();
        String playlist = live(100, 6);
        assertSame(playlist, parser.filterPlaylist("http://host/live.m3u8", playlist));
        // With no target the start falls three segments before the end: the window ends after 105,
        // so 106 - 3 = 103.
        assertEquals(103, parser.startSequence);

        // the start is fixed once; a later window does not move it
        parser.filterPlaylist("http://host/live.m3u8", live(104, 6));
        assertEquals(103, parser.startSequence);
        // The window 104..109 adds 106..109 to the known 100..105, which gives ten distinct
        // sequences.
        assertEquals(10, parser.segments.size());
    }

    @Test
    public void clampsAnOldTargetAndPassesAFutureOne() {
        PlaylistParser parser = new PlaylistParser();
        parser.setTargetSequence(50);
        // Target 50 is older than the window's first segment, so the start is clamped to 100.
        assertTrue(parser.filterPlaylist("http://host/a.m3u8", live(100, 4)).contains("#EXT-X-MEDIA-SEQUENCE:100\n"));

        PlaylistParser ahead = new PlaylistParser();
        ahead.setTargetSequence(500);
        String playlist = live(100, 4);
        assertSame(playlist, ahead.filterPlaylist("http://host/a.m3u8", playlist));
    }

    @Test
    public void leavesUnsupportedAndOtherPlaylistsAlone() {
        PlaylistParser parser = new PlaylistParser();
        String discontinuity = live(100, 4).replace("seg101.ts\n", "seg101.ts\n#EXT-X-DISCONTINUITY\n");
        parser.setTargetSequence(102);
        // A discontinuity in the window makes the parser return the input untouched and raise
        // unsupported.
        assertSame(discontinuity, parser.filterPlaylist("http://host/a.m3u8", discontinuity));
        assertTrue(parser.unsupported);

        PlaylistParser master = new PlaylistParser();
        master.filterPlaylist("http://host/m.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,URI=\"a.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n");
        assertTrue(master.unsupported);

        PlaylistParser first = new PlaylistParser();
        first.setTargetSequence(102);
        first.filterPlaylist("http://host/a.m3u8", live(100, 4));
        String other = live(100, 4);
        // After binding to a.m3u8, a playlist from another URL is passed through unchanged and
        // does not count as unsupported.
        assertSame(other, first.filterPlaylist("http://host/b.m3u8", other));
        assertFalse(first.unsupported);
    }
}
