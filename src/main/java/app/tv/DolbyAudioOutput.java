package app.tv;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Dolby audio output of the device. appContext is the application context the player opener
 * hands over (API 21 and up); supportsAtmos tells whether Dolby Atmos (E-AC-3 JOC) can be played:
 * an output device that takes E-AC-3 JOC, or else a decoder for it.
 */
public final class DolbyAudioOutput {
    public static volatile Context appContext;

    private DolbyAudioOutput() {
    }

    public static boolean supportsAtmos() {
        Context context = appContext;
        // AudioFormat.ENCODING_E_AC3_JOC (API 28).
        if (context != null && Build.VERSION.SDK_INT >= 28) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    for (int encoding : device.getEncodings()) {
                        if (encoding == 18) return true;
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT < 21) return false;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if ("audio/eac3-joc".equalsIgnoreCase(type)) return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }
}
