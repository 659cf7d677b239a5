package app.tv;

import java.util.Map;
import java.util.WeakHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The MediaCodec video decoder an IJK player was given (recorded by CodecSelectListener when the
 * player asked for one). Empty when none was chosen, as with software decoding.
 */
public final class IjkDecoderInfo {
    private static final Map<IMediaPlayer, String> decoders = new WeakHashMap<>();

    private IjkDecoderInfo() {
    }

    public static void record(IMediaPlayer player, String decoderName) {
        synchronized (decoders) {
            if (decoderName == null) {
                decoders.remove(player);
            } else {
                decoders.put(player, decoderName);
            }
        }
    }

    public static String getDecoderName(IjkMediaPlayer player) {
        synchronized (decoders) {
            String name = decoders.get(player);
            return name == null ? "" : name;
        }
    }
}
