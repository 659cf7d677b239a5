package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SQLite decode-hint cache (table hints) as the player reads and writes it. */
@RunWith(RobolectricTestRunner.class)
public class DecodeHintCacheTest {
    private static final String SOURCE = "http://127.0.0.1:1/live/index.m3u8";
    private static final String KEY = AppUtils.hashKey("decode_hint", SOURCE);
    private MainActivity activity;
    private DecodeHintCache first;

    @Before
    public void create() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        first = new DecodeHintCache(activity);
    }

    @After
    public void stop() {
        first.stopped = true;
        first.thread.quitSafely();
    }

    private static ChannelProbe hint(int height, int depth, int origin, long updated) {
        return new ChannelProbe(height * 16 / 9, height, "h264", depth, "interlaced", 25f, origin, updated);
    }

    /** A saved hint survives in the database: a new cache (empty memory) finds it through peekHint's background load. */
    @Test
    public void aSavedHintIsFoundAgainFromTheDatabase() throws Exception {
        first.saveHint(KEY, hint(1080, 8, 1, 1000L));
        DecodeHintCache second = new DecodeHintCache(activity);
        try {
            assertNull(second.peekHint(SOURCE));
            ChannelProbe found = null;
            for (int i = 0; i < 100 && found == null; i++) {
                Thread.sleep(20);
                found = second.getCached(KEY);
            }
            assertNotNull(found);
            assertEquals(1080, found.height);
            assertEquals("h264", found.codec);
            assertEquals(8, found.depth);
            assertEquals("interlaced", found.scan);
            assertEquals(25f, found.fps, 0.001f);
            assertEquals(1, found.origin);
            assertEquals(1000L, found.updated);
            assertEquals(found.height, second.peekHint(SOURCE).height);
        } finally {
            second.stopped = true;
            second.thread.quitSafely();
        }
    }

    /** Same origin: a newer, different hint replaces the row; a lower origin never replaces a higher one. */
    @Test
    public void keepsTheHintOfTheHigherOrigin() {
        first.saveHint(KEY, hint(720, 8, 0, 1000L));
        first.saveHint(KEY, hint(1080, 8, 0, 2000L));
        assertEquals(1080, new DecodeHintCache(activity).loadHint(KEY).height);
        first.saveHint(KEY, hint(576, 8, 1, 3000L));
        first.saveHint(KEY, hint(2160, 10, 0, 4000L));
        DecodeHintCache fresh = new DecodeHintCache(activity);
        assertEquals(576, fresh.loadHint(KEY).height);
        assertEquals(576, first.getCached(KEY).height);
    }

    /** Same origin: a valid but incomplete hint (unknown depth) never replaces a complete one. */
    @Test
    public void anIncompleteHintDoesNotReplaceACompleteOne() {
        first.saveHint(KEY, hint(720, 8, 0, 1000L));
        first.saveHint(KEY, hint(1080, 0, 0, 2000L));
        assertEquals(720, new DecodeHintCache(activity).loadHint(KEY).height);
    }

    /** A row with a value missing (unknown depth) is no hint: the lookup answers null and marks the key. */
    @Test
    public void anIncompleteRowIsNotAHint() {
        DecodeHintCache writer = new DecodeHintCache(activity);
        writer.saveHint(KEY, hint(1080, 0, 0, 1000L));
        assertNull(first.loadHint(KEY));
        assertEquals(true, first.missingKeys.contains(KEY));
        assertNull(first.loadHint(AppUtils.hashKey("decode_hint", "http://never.saved/")));
    }
}
