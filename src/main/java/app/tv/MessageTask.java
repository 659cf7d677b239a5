package app.tv;

import android.view.View;

/**
 * Shows a title and a message on the channel card, on the UI thread. Kind 0 is showMessage's,
 * kind 1 showMessageAsync's; both show the message the same way.
 */
public final class MessageTask implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String message;
    public final int kind;

    public MessageTask(MainActivity activity, String title, String message, int kind) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (a.isFinishing() || a.channelCard == null) return;
        a.setTextIfChanged(a.channelName, title == null ? "" : title);
        a.setTextIfChanged(a.infoText, message == null ? "" : message);
        a.channelCard.setVisibility(View.VISIBLE);
        a.updateChannelCard(title);
        // The message stays up while nothing plays; during playback the card hides after 3 s.
        a.channelCard.removeCallbacks(a.hideOverlayTask);
        if (!a.isPlaybackNotReady()) {
            a.channelCard.postDelayed(a.hideOverlayTask, 3000L);
        }
    }
}
