package app.tv;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A player event carried to the UI thread. Kind 8 shows a timed-text line from
 * {@link TimedTextForwarder}; an empty line clears the subtitle.
 */
public final class PlayerEventTask implements Runnable {
    public final Object owner;
    public final IMediaPlayer player;
    public final Object payload;
    public final int kind;

    public PlayerEventTask(Object owner, IMediaPlayer player, Object payload, int kind) {
        this.owner = owner;
        this.player = player;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
            default: {
                MainActivity activity = ((TimedTextForwarder) owner).activity;
                // Text from a player that has been replaced is dropped.
                if (activity.mediaPlayer != player) return;
                String text = (String) payload;
                if (text.length() == 0) {
                    activity.clearSubtitleText();
                } else if (activity.subtitleText != null) {
                    activity.subtitleText.setText(text);
                    activity.subtitleText.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
