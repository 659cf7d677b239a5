/*
 * Drives MainActivity's real playback path against a local HTTP server that serves test channels,
 * and checks the results through the activity's fields, its views and the phone management
 * server's replies. Each test starts from a fresh PlayerDevice state, a launched activity and a
 * loaded channel list, then advances the Robolectric clock with Start.runFor so that timers,
 * reopen delays and decoder fallbacks fire. Channels are picked by list index through
 * PlayerDevice.play. Phone requests go through media() or PlayerDevice.post, whose replies read as
 * a status code, a space and a body, so JSON bodies are parsed from offset 4.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Channels played through MainActivity's own path (proxy session, IJK player, its listeners): a
 * readable stream is prepared and a missing one reaches recovery; a picture with no first frame falls
 * back to software decoding; a VOD's overlay and speed picker; the phone's recording playlist; audio focus and calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = {Start.DeviceSurfaceView.class, PlayerDevice.class},
        instrumentedPackages = PlayerDevice.PACKAGE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    // Local source server for channel streams and the playlist. stop() closes it, and the MP4 test
    // replaces it with its own.
    private HttpServer server;
    // Drives the activity's lifecycle. Reassigned when a test rebuilds the activity, so that
    // stop() closes the current one.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // The order matters: PlayerDevice's static state is reset before the server and activity
    // exist, the activity gets 1500 ms to settle, and only then is the list loaded from the
    // server's port.
    @Before
    public void start() throws Exception {
        PlayerDevice.reset();
        server = PlayerDevice.server();
        controller = Start.launch();
        activity = controller.get();
        Start.runFor(1500);
        PlayerDevice.loadList(activity, server);
    }

    @After
    public void stop() {
        // Null checks cover a start() that threw before both fields were set.
        if (controller != null) Start.close(controller);
        if (server != null) server.stop(0);
    }

    /** A request of the phone's media page, as "status body". */
    private String media(String body) throws Exception {
        // The phone's media endpoint on the activity's own management server port. A reply such as
        // "200 {...}" leaves its JSON at substring(4), which is how the tests read it.
        return PlayerDevice.post("http://127.0.0.1:" + activity.managementServer.getPort() + "/api/media", body);
    }

    @Test
    public void aReadableStreamIsPreparedAndAMissingOneReportsItsFailure() throws Exception {
        PlayerDevice.play(activity, 0);
        // Index 0 is the readable live stream. prepared is true on return, so play waits for
        // preparation.
        assertTrue(activity.prepared);
        assertNotNull(activity.mediaPlayer);
        String live = activity.infoText.getText().toString();
        assertTrue(live, live.startsWith("直播播放中"));
        // A live playlist has no length: the phone can't change its speed.
        String speed = media("{\"action\":\"speed\",\"speed\":1.5}");
        // The phone gets a 500 status with an explanatory message instead of a changed speed.
        assertTrue(speed, speed.startsWith("500") && speed.contains("直播不支持倍速"));

        PlayerDevice.play(activity, 2);
        // Index 2 has no reachable stream. The extra second lets the player's error run through
        // recovery before the text is read.
        Start.runFor(1000);
        // The player's error reaches the recovery: with one source only, the failure is shown.
        String gone = activity.infoText.getText().toString();
        assertTrue(gone, gone.endsWith("当前频道没有备用线路"));
        // After the failure the activity stays unprepared and keeps the channel's name on screen.
        assertFalse(activity.prepared);
        assertEquals("Gone", activity.channelName.getText().toString());
    }

    @Test
    public void theChannelLastWatchedPlaysAgainAfterACrashRecoveryRestart() throws Exception {
        PlayerDevice.play(activity, 1);
        // Sends info code 3 to the player, the first-frame notice that the other tests also use to
        // mark a shown picture, so the VOD counts as watched before the crash.
        PlayerDevice.info(activity.mediaPlayer, 3);
        Start.close(controller);
        // The watchdog's restart (CrashRecoveryService), as the system starts it.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(activity, MainActivity.class).putExtra(CrashRecoveryService.EXTRA_RECOVERED, true)).setup();
        activity = controller.get();
        // 4000 ms covers startup plus the reopen of the remembered channel.
        Start.runFor(4000);
        assertEquals("检测到异常退出，已自动恢复", ShadowToast.getTextOfLatestToast());
        assertEquals("Film", activity.getCurrentChannel().name);
        assertTrue(activity.prepared);
    }

    @Test
    public void aPictureWithoutFirstFrameFallsBackToLegacyThenSoftwareDecoding() throws Exception {
        // A video size is set so the player reports a picture that must be drawn. The missing
        // first frame then starts the watchdog.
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
        // A third window with software already active leaves no further fallback, so the card
        // names the channel and the failure.
        assertEquals("Live | 兼容软解仍未检测到画面", PlayerDevice.card(activity));
    }

    @Test
    public void aFirstFrameKeepsTheHardwareDecoder() throws Exception {
        PlayerDevice.width = 1920;
        PlayerDevice.height = 1080;
        PlayerDevice.play(activity, 0);
        IMediaPlayer hardware = activity.mediaPlayer;
        // The first-frame notice arrives before the 10 s check, so the same player object survives
        // it.
        PlayerDevice.info(hardware, 3);
        Start.runFor(9000);
        assertSame(hardware, activity.mediaPlayer);
        assertFalse(activity.autoSoftwareDecode);
    }

    @Test
    public void thePhonesSeekShowsTheOverlayAndItsSpeedPickerSetsTheSpeed() throws Exception {
        PlayerDevice.width = 1280;
        PlayerDevice.height = 720;
        PlayerDevice.play(activity, 1);
        PlayerDevice.info(activity.mediaPlayer, 3);
        Start.runFor(300);
        // The phone page's seek (pages/media.html) to 10 s; the page's state it answers shows where it went.
        String page = new String(activity.getAssets().open("control/pages/media.html").readAllBytes(), "UTF-8");
        java.util.regex.Matcher seek = java.util.regex.Pattern.compile("media\\('seek',\\{(\\w+):").matcher(page);
        assertTrue(page, seek.find());
        String state = media(new JSONObject().put("action", "seek").put(seek.group(1), 10000).toString());
        // The reply's positionMs must fall within 500 ms of 10000.
        assertEquals(10000, new JSONObject(state.substring(4)).getLong("positionMs"), 500);
        Start.runFor(300);
        PlaybackOverlayView overlay = activity.playbackOverlay;
        assertTrue("overlay shown", overlay != null && overlay.isShowing());
        // The subtitle reads "position / length", and the VOD's length is 30 s.
        assertTrue(overlay.subtitleView.getText().toString(), overlay.subtitleView.getText().toString().endsWith(" / 00:30"));
        assertTrue(overlay.speedButton.isEnabled());
        overlay.speedButton.performClick();
        assertEquals(View.VISIBLE, overlay.speedMenu.getVisibility());
        // The speed menu's children are in fixed order, so the test clicks the item at index 4.
        overlay.speedMenu.getChildAt(4).performClick(); // 1.5x
        Start.runFor(300);
        assertEquals(1.5F, activity.playbackSpeed, 0F);
        assertEquals("倍速 1.5x", overlay.speedButton.getText().toString());
        assertEquals(View.GONE, overlay.speedMenu.getVisibility());
    }

    @Test
    public void anMp4OpenedDirectlyTakesThePhonesSpeed() throws Exception {
        // An MP4 whose mvhd gives 125 s, opened directly (not through the proxy).
        byte[] mp4 = java.nio.ByteBuffer.allocate(44).putInt(8).put("ftyp".getBytes()).putInt(36).put("moov".getBytes())
                .putInt(28).put("mvhd".getBytes()).putInt(0).putLong(0).putInt(1000).putInt(125000).array();
        // The default server is replaced because this list must point at the MP4. Port 0 lets the
        // system choose a port. The socket is bound by create, so getPort is valid before start(),
        // and the playlist can name its own server.
        server.stop(0);
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        PlayerDevice.serve(server, "/film.mp4", mp4);
        PlayerDevice.serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"播放测试\",Movie\nhttp://127.0.0.1:"
                + server.getAddress().getPort() + "/film.mp4\n");
        server.start();
        PlayerDevice.loadList(activity, server);
        PlayerDevice.play(activity, 0);
        // The length the activity reports comes from the MP4 header, 125000 ms.
        assertEquals(125000, activity.getDuration());
        String speed = media("{\"action\":\"speed\",\"speed\":1.5}");
        // Unlike the live stream earlier, a source with a length accepts the speed with status
        // 200.
        assertTrue(speed, speed.startsWith("200"));
        assertEquals(1.5F, activity.playbackSpeed, 0F);
    }

    @Test
    public void leavingTheAppReleasesThePlayerAndTheReturnResumesTheVodWhileTheManagementPageKeepsIt() throws Exception {
        PlayerDevice.play(activity, 1);
        PlayerDevice.info(activity.mediaPlayer, 3);
        media("{\"action\":\"seek\",\"positionMs\":20000}");
        IMediaPlayer player = activity.mediaPlayer;
        // The management page opens over MainActivity and closes: playback goes on, nothing restarts.
        activity.launchManagementActivity();
        // The calls follow Android's order for one activity opening over another: the first
        // pauses, the second is set up, then the first stops. On return the first restarts and
        // resumes before the second stops and is destroyed. MainActivity must not treat this stop
        // as leaving the app.
        controller.pause();
        ActivityController<ManagementActivity> page = Robolectric.buildActivity(ManagementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        controller.stop();
        page.pause();
        controller.restart().resume();
        page.stop().destroy();
        Start.runFor(1000);
        assertSame(player, activity.mediaPlayer);
        assertTrue(activity.prepared);
        // HOME: the stopped activity releases the player; its return opens the VOD again where it was.
        long position = player.getCurrentPosition();
        // A plain pause and stop, with no other activity in front, is the HOME case. MainActivity
        // drops its player.
        controller.pause().stop();
        assertEquals(null, activity.mediaPlayer);
        controller.restart().resume();
        Start.runFor(3000);
        assertTrue(activity.prepared);
        assertNotSame(player, activity.mediaPlayer);
        assertEquals("Film", activity.getCurrentChannel().name);
        // The reopened VOD must land within 3500 ms of the saved position, which allows for the
        // 3000 ms run after the resume.
        assertEquals(position, activity.mediaPlayer.getCurrentPosition(), 3500);
    }

    @Test
    public void aTapAndThePhonesTogglePauseAndResumeAPreparedVodWhereItIs() throws Exception {
        PlayerDevice.play(activity, 1);
        activity.setChannelPanelVisible(false);
        float x = activity.rootView.getWidth() / 2F, y = activity.rootView.getHeight() / 2F;
        // Identical start and end points make a tap. A tap on the middle of a VOD opens the
        // playback controls.
        swipe(x, y, x, y); // a short tap in the middle opens the VOD's controls, not the channel list
        assertTrue("controls shown", activity.playbackOverlay != null && activity.playbackOverlay.isShowing());
        media("{\"action\":\"seek\",\"positionMs\":20000}");
        IMediaPlayer player = activity.mediaPlayer;
        // The toggle pauses the same player without reopening it. Its reply still reports the seek
        // position within 1000 ms.
        JSONObject paused = new JSONObject(media("{\"action\":\"toggle\"}").substring(4));
        assertSame(player, activity.mediaPlayer);
        assertFalse(player.isPlaying());
        assertEquals(20000, paused.getLong("positionMs"), 1000);
        media("{\"action\":\"toggle\"}");
        assertSame(player, activity.mediaPlayer);
        assertTrue(player.isPlaying());
    }

    @Test
    public void rightOnAVodSeeksAndShowsTheControls() throws Exception {
        PlayerDevice.play(activity, 1);
        PlayerDevice.info(activity.mediaPlayer, 3);
        activity.setChannelPanelVisible(false);
        long before = activity.mediaPlayer.getCurrentPosition();
        // DPAD_RIGHT on a VOD with the channel panel hidden moves forward 10 s and shows the
        // overlay.
        Start.press(activity, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        Start.runFor(300);
        assertTrue("controls shown", activity.playbackOverlay != null && activity.playbackOverlay.isShowing());
        assertEquals(before + 10000, activity.mediaPlayer.getCurrentPosition(), 1000);
    }

    @Test
    public void theRecordingPlaylistNamesPhoneAddressesServingTheSource() throws Exception {
        // Index 3 is the multi-variant HLS channel.
        PlayerDevice.play(activity, 3);
        String phone = "http://127.0.0.1:" + activity.managementServer.getPort();
        String segment = null;
        // The master playlist's variants, then a variant's segment, each through the management server.
        for (String line : PlayerDevice.post(phone + "/api/recording/playlist", null).split("\n")) {
            // The first line of each reply carries the "200 " status prefix, and # lines are tags.
            // Only the remaining lines are URIs.
            if (line.startsWith("#") || line.startsWith("200 ")) continue;
            assertTrue(line, line.startsWith("/api/recording/resource/") && line.endsWith(".m3u8"));
            for (String entry : PlayerDevice.post(phone + line, null).split("\n")) {
                // Keeps the last segment URI of the last variant. The test needs one issued
                // resource path.
                if (!entry.startsWith("#") && !entry.startsWith("200 ")) segment = entry;
            }
        }
        assertTrue(segment, segment.startsWith("/api/recording/resource/"));
        String source = PlayerDevice.post("http://127.0.0.1:" + server.getAddress().getPort() + "/seg1.ts", null);
        // A segment fetched through the phone's resource path must be byte-for-byte the source's
        // own segment.
        assertEquals(source, PlayerDevice.post(phone + segment, null));
        // Another channel's player never issued it.
        PlayerDevice.play(activity, 0);
        // Switching to another channel invalidates the tokens the previous player issued, so the
        // old resource path now gets a 500 with an error body.
        assertEquals("500 {\"ok\":false,\"message\":\"录制资源令牌无效或已过期\"}", PlayerDevice.post(phone + segment, null));
    }

    @Test
    public void afterAVariantSwitchChannelsStillPlay() throws Exception {
        PlayerDevice.play(activity, 3);
        // For this channel the video variants are held in subtitleTracks. The test expects exactly
        // two.
        TrackGroups variants = activity.subtitleTracks;
        assertEquals(2, variants.tracks.size());
        // Picks the index of the variant that is not selected, so the command really switches
        // variant.
        int other = ((TrackEntry) variants.tracks.get(0)).id.equals(variants.selected) ? 1 : 0;
        MainActivity.handleRemoteCommand(activity, "videoTrack", new JSONObject().put("index", 2000000 + other));
        // The variant switch reopens the player. 3000 ms lets it prepare again before the test
        // checks that a normal channel switch still works afterwards.
        Start.runFor(3000);
        assertTrue(activity.prepared);
        PlayerDevice.play(activity, 0);
        assertTrue(PlayerDevice.card(activity), activity.prepared);
    }

    @Test
    public void aVerticalSwipeSwitchesChannelAndItKeepsPlaying() throws Exception {
        PlayerDevice.play(activity, 0);
        activity.setChannelPanelVisible(false);
        // A vertical swipe on the right half switches channel. Down moves to the previous channel,
        // which wraps from the first to "Multi".
        swipe(1400, 300, 1400, 800); // down on the right half: the previous channel, the last live one
        Start.runFor(3000);
        assertEquals("Multi", activity.channelName.getText().toString());
        assertTrue(activity.prepared);
        // The first swipe must not leave gestures locked, or the second swipe below would do
        // nothing.
        assertFalse(activity.gestureLocked);
        swipe(1400, 800, 1400, 300); // a later swipe works too: up, back to the first
        Start.runFor(3000);
        assertEquals("Live", activity.channelName.getText().toString());
        assertTrue(activity.prepared);
    }

    @Test
    public void aSwipeOnTheLeftMovesTheBrightnessFromItsLevel() throws Exception {
        // The swipe covers more than the full range, so brightness clamps at 1.
        swipe(300, 900, 300, 150); // up the left half: the brightest
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The full range spans 70% of 1080 px, which is 756 px. 76 px is about 10% of that, so
        // brightness drops from 1 to 0.9.
        swipe(300, 500, 300, 576); // 76 px down: 10 points less (70% of the 1080 px height spans 100)
        assertEquals(0.9f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private void swipe(float x0, float y0, float x1, float y1) throws Exception {
        long down = android.os.SystemClock.uptimeMillis();
        // Four events: DOWN at the start, a MOVE at the midpoint, a MOVE at the end, then UP at
        // the end. With identical points this is a tap.
        float[][] points = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        for (int i = 0; i < points.length; i++) {
            // Action codes follow MotionEvent: 0 is DOWN, 1 is UP and 2 is MOVE. Event times step
            // 20 ms, matching the clock advanced after each dispatch, so gesture speed and tap
            // timing see real intervals.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + 20 * i,
                    i == 0 ? 0 : i == points.length - 1 ? 1 : 2, points[i][0], points[i][1], 0);
            event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
            activity.dispatchTouchEvent(event);
            Start.runFor(20);
        }
    }

    @Test
    public void theMediaPageListsTheTracksAndTurnsSubtitlesOff() throws Exception {
        PlayerDevice.play(activity, 0);
        String media = "http://127.0.0.1:" + activity.managementServer.getPort() + "/api/media";
        // The page's first request keeps the subtitle style; its answer lists the tracks.
        JSONObject state = new JSONObject(PlayerDevice.post(media, "{\"action\":\"subtitleStyle\"}").substring(4));
        assertTrue(state.has("videoTracks") && state.has("audioTracks") && state.getBoolean("subtitlesEnabled"));
        // Index -1 selects no subtitle track, so the reply reports subtitles as disabled.
        String off = PlayerDevice.post(media, "{\"action\":\"subtitleTrack\",\"index\":-1}");
        assertFalse(off, new JSONObject(off.substring(4)).getBoolean("subtitlesEnabled"));
    }

    @Test
    public void theMediaPageGetsItsTrackListsBackAfterAVideoTrackSwitch() throws Exception {
        PlayerDevice.play(activity, 3);
        JSONObject state = new JSONObject(media("{\"action\":\"subtitleStyle\"}").substring(4));
        // Chooses whichever of the first two video tracks is not selected, so the switch is a real
        // change.
        int other = state.getJSONArray("videoTracks").getJSONObject(0).getBoolean("selected") ? 1 : 0;
        int index = state.getJSONArray("videoTracks").getJSONObject(other).getInt("index");
        media(new JSONObject().put("action", "videoTrack").put("index", index).toString());
        // The page's switch is answered as the player reopens; a second later the page asks again (pages/media.html).
        String page = new String(activity.getAssets().open("control/pages/media.html").readAllBytes(), "UTF-8");
        // Takes from the page the action it sends again after its one-second timeout, so the test
        // repeats the page's own follow-up request.
        java.util.regex.Matcher again = java.util.regex.Pattern.compile("setTimeout\\(function \\(\\) \\{ tracks\\('(\\w+)'").matcher(page);
        assertTrue(again.find());
        // After the reopen, the follow-up reply must mark the chosen track as selected.
        Start.runFor(1000);
        state = new JSONObject(media(new JSONObject().put("action", again.group(1)).toString()).substring(4));
        assertTrue(state.getJSONArray("videoTracks").getJSONObject(other).getBoolean("selected"));
    }

    @Test
    public void focusLossAndCallsMuteAndGainRestores() throws Exception {
        PlayerDevice.play(activity, 0);
        AudioManager manager = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The system answers the focus request the playback made.
        AudioManager.OnAudioFocusChangeListener system = shadowOf(manager).getLastAudioFocusRequest().listener;
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        // A transient loss mutes the player rather than stopping it, and a gain restores full
        // volume.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        // A phone call keeps it silent even with the focus back.
        manager.setMode(AudioManager.MODE_IN_CALL);
        // While the audio mode is MODE_IN_CALL, a focus gain keeps the volume at 0. Only a gain
        // after returning to MODE_NORMAL restores it.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0f, PlayerDevice.volume(activity.mediaPlayer), 0f);
        manager.setMode(AudioManager.MODE_NORMAL);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, PlayerDevice.volume(activity.mediaPlayer), 0f);
    }
}
