package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
