package app.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;

/** Playback is silenced while another app holds the audio focus or a call is on, and sounds again after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioFocusTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    @Test
    public void focusLossAndCallsMuteAndGainRestores() throws Exception {
        server = PlayerDevice.server();
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1500);
        PlayerDevice.loadList(activity, server);
        PlayerDevice.play(activity, 0);
        AudioManager manager = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(manager);
        // The system answers the focus request the playback made.
        AudioManager.OnAudioFocusChangeListener system = audio.getLastAudioFocusRequest().listener;
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);

        // A phone call keeps it silent even with the focus back.
        manager.setMode(AudioManager.MODE_IN_CALL);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        manager.setMode(AudioManager.MODE_NORMAL);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);
    }
}
