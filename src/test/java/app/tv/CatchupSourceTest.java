/*
 * Checks how CatchupSource turns a live channel address and a programme's start and end into a
 * catch-up address. The helper builds each source with window 7 and programme id p42, using fixed
 * start, end and watch times. The default time zone is forced to UTC and restored afterwards,
 * because the formatted time placeholders depend on it. The tests cover template placeholders,
 * addresses derived from the channel by type, and inputs that must fail with IOException.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CatchupSourceTest {
    // 2024-01-01 10:00:00 UTC to 11:00:00 UTC, watched at 12:00
    private static final long START = 1704103200000L;
    private static final long END = START + 3600000L;
    /**
     * Two hours after START, so the programme has ended by the time it is watched.
     */
    private static final long NOW = START + 7200000L;

    private TimeZone saved;

    @Before
    public void utc() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static String url(String type, String template, String channelUrl) throws IOException {
        return new CatchupSource(type, template, 7, 0).buildCatchupUrl(channelUrl, "p42", START, END, NOW);
    }

    @Test
    public void fillsTheTemplatePlaceholders() throws IOException {
        // {utc:YmdHMS} formats START as digits from year to second, ${end} gives END in epoch
        // seconds, {duration:60} turns 3600 seconds into 60, {catchup-id} inserts p42, and the (b)
        // placeholder formats the start with the pattern given.
        assertEquals("http://h/replay?s=20240101100000&e=1704106800&d=60&id=p42&b=2024-01-01",
                url("default", "http://h/replay?s={utc:YmdHMS}&e=${end}&d={duration:60}&id={catchup-id}&b={(b)yyyy-MM-dd}",
                        "http://h/live.m3u8"));
        // The append type inserts the template into the channel's query just before the fragment;
        // {start} is START in epoch seconds.
        assertEquals("http://h/live.m3u8?tk=1&from=1704103200#x",
                url("append", "&from={start}", "http://h/live.m3u8?tk=1#x"));
    }

    @Test
    public void derivesTheUrlFromTheChannelByType() throws IOException {
        // The channel's own playseek parameter is dropped and a new one is added at the end,
        // holding start and end in the compact UTC form.
        assertEquals("http://h/live.m3u8?a=1&playseek=20240101100000-20240101110000",
                url("auto-playseek", "", "http://h/live.m3u8?playseek=1-2&a=1"));
        // shift adds utc as the start and lutc as the watch time, both in epoch seconds:
        // 1704110400 is START plus 7200 seconds.
        assertEquals("http://h/ch/live.m3u8?utc=1704103200&lutc=1704110400",
                url("shift", "", "http://h/ch/live.m3u8"));
        // flussonic swaps the file name for index-start-duration, with the duration in seconds,
        // and keeps the query.
        assertEquals("http://h/ch/index-1704103200-3600.m3u8?token=9",
                url("flussonic", "", "http://h/ch/mono.m3u8?token=9"));
        // xc needs a path of the form live/user/pass/id; it becomes timeshift/user/pass, then 60
        // minutes and the start as date and hour-minute, then the id with its extension.
        assertEquals("http://h:8080/timeshift/user/pass/60/2024-01-01:10-00/123.ts",
                url("xc", "", "http://h:8080/live/user/pass/123.ts"));
    }

    @Test
    public void refusesWhatItCannotBuild() {
        // Each case must throw: xc with a path that is not live/user/pass/id, an unknown
        // placeholder, a duration divisor of 0, and a template that is not http.
        String[][] cases = {
                {"xc", "", "http://h/not-xtream.m3u8"},
                {"default", "http://h/?x={bogus}", "http://h/live.m3u8"},
                {"default", "http://h/?x={duration:0}", "http://h/live.m3u8"},
                {"default", "rtsp://h/{utc}", "http://h/live.m3u8"},
        };
        for (String[] c : cases) {
            try {
                url(c[0], c[1], c[2]);
                fail(c[0] + " " + c[1]);
            } catch (IOException expected) {
            }
        }
        CatchupSource source = new CatchupSource("default", "http://h/{utc}", 7, 0);
        // A programme eight days back lies outside the window and a future one is refused too; an
        // empty template disables the default type, while the type XC in upper case is enabled
        // without one.
        assertFalse(source.isWithinCatchupWindow(NOW - 8 * 86400000L, NOW - 8 * 86400000L + 1000, NOW));
        assertFalse(source.isWithinCatchupWindow(NOW + 1000, NOW + 2000, NOW));
        assertFalse(new CatchupSource("default", "", 7, 0).isEnabled());
        assertTrue(new CatchupSource("XC", "", 7, 0).isEnabled());
    }
}
