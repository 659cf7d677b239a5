package app.tv;

import android.content.Context;
import android.media.AudioManager;

/** Steps the music volume one notch up (direction 1) or down (-1); flags are AudioManager flags (1 shows the volume UI). */
public final class VolumeChangeTask implements Runnable {
    public final MainActivity activity;
    public final int direction;
    public final int flags;

    public VolumeChangeTask(MainActivity activity, int direction, int flags) {
        this.activity = activity;
        this.direction = direction;
        this.flags = flags;
    }

    @Override
    public final void run() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || activity.isFinishing()) return;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, flags);
    }
}
