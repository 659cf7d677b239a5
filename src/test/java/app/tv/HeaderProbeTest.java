package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import static org.robolectric.Shadows.shadowOf;

/**
 * The proxy's header probe of a served segment (MetadataProbe kind 0): an IJK player opens the
 * sample and the app's own listeners (PreparedLatchListener, ViewListenerAdapter) end the wait.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderProbeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the probe off the main thread as the analyzer's pool does, while the main looper runs. */
    private long probe(FrameAnalyzer analyzer, byte[] sample) throws Exception {
        FutureTask<Object> task = new FutureTask<>(new MetadataProbe(analyzer, sample, 0));
        long started = System.nanoTime();
        new Thread(task, "probe").start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(null, task.get());
        return (System.nanoTime() - started) / 1000000L;
    }

    @Test
    public void aReadableSampleIsPreparedAndAnEmptyOneFailsWithoutWaitingOut() throws Exception {
        File dir = folder.newFolder();
        FrameAnalyzer analyzer = new FrameAnalyzer(dir);
        ScanStats known = new ScanStats("yuv420p", 8, "interlaced");

        analyzer.headers = known;
        assertTrue(probe(analyzer, new byte[188 * 16]) < 3000);
        // Prepared: the player's headers were merged in (a new value keeping what was known).
        assertNotSame(known, analyzer.headers);
        assertEquals("interlaced", analyzer.headers.scanType);
        assertEquals(8, analyzer.headers.bitDepth);

        analyzer.headers = known;
        assertTrue(probe(analyzer, new byte[0]) < 3000);
        // The error listener released the wait and the headers stayed as they were.
        assertSame(known, analyzer.headers);
        assertEquals(0, Files.list(dir.toPath()).count());
    }

    private static ScanStats colourOf(String trc, String primaries, String codec) {
        Bundle video = new Bundle();
        video.putString("type", "video");
        video.putString("pix_fmt", "yuv420p10le");
        video.putString("codec_name", codec);
        video.putString("color_trc", trc);
        video.putString("color_primaries", primaries);
        final Bundle meta = new Bundle();
        meta.putParcelableArrayList("streams", new ArrayList<>(java.util.Collections.singletonList(video)));
        return PlayerInfo.fromPlayer(new IjkMediaPlayer() {
            @Override
            public Bundle getMediaMeta() {
                return meta;
            }
        });
    }

    @Test
    public void thePlayersColourMetadataDecidesTheDynamicRange() {
        ScanStats pq = colourOf("smpte2084", "bt2020", "hevc");
        assertEquals("HDR", pq.dynamicRange);
        assertEquals("PQ", pq.colorTransfer);
        assertEquals("BT.2020", pq.colorPrimaries);
        assertEquals(false, pq.colorInferred);
        assertEquals("SDR", colourOf("bt709", "bt709", "h264").dynamicRange);
        // No stated transfer: 10-bit BT.2020 is taken for HDR, marked as guessed.
        ScanStats guessed = colourOf("unknown", "bt2020", "hevc");
        assertEquals("HDR", guessed.dynamicRange);
        assertTrue(guessed.colorInferred);
        assertTrue(colourOf(null, null, "dvhe").dolbyVision);
        // Merging with the proxy's scan keeps what the player stated.
        assertEquals("PQ", pq.mergeWith(ScanStats.EMPTY).colorTransfer);
        assertEquals(ScanStats.UNKNOWN, ScanStats.EMPTY.dynamicRange);
    }
}
