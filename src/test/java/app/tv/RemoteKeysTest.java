package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The remote's keys: the channel lists, the menu, and the pickers the phone page opens on the TV (/api/action). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteKeysTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
    }

    /** The app as the start builds it, run for ms. */
    private MainActivity launch(long ms) throws Exception {
        controller = Start.launch();
        Start.runFor(ms);
        return controller.get();
    }

    @Test
    public void okShowsTheGroupsAndChannelsEvenWhenTheFirstChannelFails() throws Exception {
        // The built-in first channel can't be reached here, so its start fails.
        MainActivity activity = launch(3000);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(500);
        assertEquals(android.view.View.VISIBLE, activity.listPanel.getVisibility());
        assertEquals(ChannelGuide.groupList.length, activity.groupList.getCount());
        assertTrue(activity.channelList.getCount() > 0);
    }

    @Test
    public void menuOpensThePlaybackMenuAndBackClosesIt() throws Exception {
        MainActivity activity = launch(1000);
        Start.press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(activity.displayState.isShowing());
        assertTrue(activity.displayState.listener instanceof MenuScreen);
        assertEquals(android.view.View.GONE, activity.listPanel.getVisibility());
        // The key-down closes the menu's window; its key-up is dropped and the start goes on.
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.displayState.isShowing());
    }

    @Test
    public void afterTheExitPromptsPanelBackPromptsAgainBeforeLeaving() throws Exception {
        MainActivity activity = launch(1000);
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(android.view.View.VISIBLE, activity.backNavigationPrompt.getVisibility());
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER); // OK on the prompt: the QR panel
        assertEquals(android.view.View.VISIBLE, activity.qrPanel.getVisibility());
        Start.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(android.view.View.GONE, activity.qrPanel.getVisibility());
        Start.press(activity, KeyEvent.KEYCODE_BACK); // within 5 s of the first: the prompt again
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.VISIBLE, activity.backNavigationPrompt.getVisibility());
    }

    @Test
    public void okOnARowsStarTogglesTheFavourite() throws Exception {
        MainActivity activity = launch(3000);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        int row = activity.currentChannelIndex();
        assertEquals(row, activity.channelAdapter.favoriteFocus);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(300);
        assertTrue(activity.isFavoriteChannel(row));
        assertEquals(1, ChannelGuide.favoriteChannels.length);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(300);
        assertFalse(activity.isFavoriteChannel(row));
    }

    /** A finger put down on a list ends the paging the arrow keys began on that list, and only there. */
    @Test
    public void aTouchEndsTheKeyPagingOfTheListTouched() throws Exception {
        MainActivity activity = launch(3000);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.groupSelection.attached);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.listState.attached);
        touch(activity.channelList);
        assertFalse(activity.groupSelection.attached);
        assertTrue(activity.listState.attached);
        touch(activity.groupList);
        assertFalse(activity.listState.attached);
    }

    private static void touch(android.view.View list) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0);
        list.dispatchTouchEvent(down);
        down.recycle();
        Start.runFor(100);
    }

    @Test
    public void theUiSizePickerSetsTheChosenScale() throws Exception {
        MainActivity activity = launch(1000);
        new RemoteControlApi(activity).handleAction("ui-size");
        Start.runFor(300);
        assertTrue(activity.displayState.isShowing());
        // The first arrow brings the focus highlight onto the current choice (100%), the next moves to 125%.
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Start.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Start.runFor(1500);
        assertEquals("large", activity.uiScaleMode);
        assertEquals("large", activity.getSharedPreferences("tv_player", 0).getString("ui_scale_mode", ""));
    }
}
