package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/** A finished (VOD) HLS playlist: the phone's seek shows the playback overlay, its speed picker sets the speed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = {Start.DeviceSurfaceView.class, PlayerDevice.class},
        instrumentedPackages = PlayerDevice.PACKAGE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodOverlayTest {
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

    /** A phone's remote command, as the management server runs it on the UI thread. */
    private static void command(MainActivity activity, String name, JSONObject params) throws Exception {
        MainActivity.handleRemoteCommand(activity, name, params);
        Start.runFor(300);
    }

    @Test
    public void seekShowsTheOverlayAndItsSpeedPickerSetsTheSpeed() throws Exception {
        MainActivity activity = controller.get();
        PlayerDevice.width = 1280;
        PlayerDevice.height = 720;
        PlayerDevice.duration = 30000L;
        PlayerDevice.play(activity, 1);
        IMediaPlayer player = activity.mediaPlayer;
        PlayerDevice.info(player, 3);
        Start.runFor(300);
        command(activity, "seek", new JSONObject().put("positionMs", 10000));
        PlaybackOverlayView overlay = activity.playbackOverlay;
        assertTrue("overlay shown", overlay != null && overlay.isShowing());
        assertTrue(overlay.subtitleView.getText().toString(), overlay.subtitleView.getText().toString().endsWith(" / 00:30"));
        assertTrue(overlay.speedButton.isEnabled());
        overlay.speedButton.performClick();
        assertEquals(View.VISIBLE, overlay.speedMenu.getVisibility());
        overlay.speedMenu.getChildAt(4).performClick(); // 1.5x
        Start.runFor(300);
        assertEquals(1.5F, activity.playbackSpeed, 0F);
        assertEquals("倍速 1.5x", overlay.speedButton.getText().toString());
        assertEquals(View.GONE, overlay.speedMenu.getVisibility());
    }
}
