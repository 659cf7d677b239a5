package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/** A decoder that reports a picture but shows no frame: the frame watchdog falls back to software decoding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = {Start.DeviceSurfaceView.class, PlayerDevice.class},
        instrumentedPackages = PlayerDevice.PACKAGE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderFallbackTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        PlayerDevice.reset();
        server = PlayerDevice.server();
        controller = Start.launch();
        Start.runFor(1500);
        PlayerDevice.loadList(controller.get(), server);
    }

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    @Test
    public void aPictureWithoutFirstFrameFallsBackToLegacyThenSoftwareDecoding() throws Exception {
        MainActivity activity = controller.get();
        PlayerDevice.width = 1920;
        PlayerDevice.height = 1080;
        PlayerDevice.play(activity, 0);
        IMediaPlayer hardware = activity.mediaPlayer;
        assertTrue(activity.prepared);
        assertEquals("auto", activity.decodeMode);
        // 10 s after prepared with no first frame: the hardware decoder is recreated once (low-resource device).
        Start.runFor(9000);
        assertNotSame(hardware, activity.mediaPlayer);
        assertFalse(activity.autoSoftwareDecode);
        // Still no frame: auto mode switches to the software decoder.
        Start.runFor(11000);
        assertTrue(activity.autoSoftwareDecode);
        assertTrue(PlayerDevice.card(activity), PlayerDevice.card(activity).contains("兼容软解"));
        // Software is the last fallback: the failure is shown.
        Start.runFor(11000);
        assertEquals("Live | 兼容软解仍未检测到画面", PlayerDevice.card(activity));
    }

    @Test
    public void aFirstFrameKeepsTheHardwareDecoder() throws Exception {
        MainActivity activity = controller.get();
        PlayerDevice.width = 1920;
        PlayerDevice.height = 1080;
        PlayerDevice.play(activity, 0);
        IMediaPlayer hardware = activity.mediaPlayer;
        PlayerDevice.info(hardware, 3);
        Start.runFor(9000);
        assertSame(hardware, activity.mediaPlayer);
        assertFalse(activity.autoSoftwareDecode);
    }
}
