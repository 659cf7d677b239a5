package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Picks the MediaCodec decoder for a hardware-decoding IJK player: the decoder named in the
 * settings (hardwareDecoder, chosen among the AVC decoders) for H.264, else the platform's first
 * hardware decoder for the type. The choice is recorded for IjkDecoderInfo.
 */
public final class CodecSelectListener implements IjkMediaPlayer.OnMediaCodecSelectListener {
    public final MainActivity activity;

    public CodecSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String onMediaCodecSelect(IMediaPlayer player, String mimeType, int profile, int level) {
        String configured = activity.hardwareDecoder;
        String decoderName;
        if (configured != null && !"auto".equals(configured) && "video/avc".equals(mimeType)) {
            decoderName = configured;
        } else {
            decoderName = IjkMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(player, mimeType, profile, level);
        }
        IjkDecoderInfo.record(player, decoderName);
        return decoderName;
    }
}
