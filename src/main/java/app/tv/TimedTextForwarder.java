/*
 * Turns an ijk timed-text event into a string, empty when text is null, and runs a PlayerEventTask
 * of kind 8 on the activity's UI thread.
 */
package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

public final class TimedTextForwarder implements IMediaPlayer.OnTimedTextListener {
    public final MainActivity activity;

    public TimedTextForwarder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
        final String subtitle = text == null ? "" : text.getText();
        this.activity.runOnUiThread(new PlayerEventTask(this, mp, subtitle, 8));
    }
}
