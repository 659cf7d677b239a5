/*
 * Reacts to audio focus changes. Any focus state other than a full gain marks the activity muted,
 * and then its call state and mute state are refreshed.
 */
package app.tv;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final MainActivity activity;

    public AudioFocusListener(MainActivity activity) { this.activity = activity; }

    @Override public void onAudioFocusChange(int focusChange) {
        activity.muted = focusChange != AudioManager.AUDIOFOCUS_GAIN;
        activity.updateCallState();
        activity.applyMuteState();
    }
}
