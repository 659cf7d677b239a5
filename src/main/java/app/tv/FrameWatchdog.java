package app.tv;

import android.os.Build;
import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Checks that a started decoder renders a visible frame and falls back between decoders when it
 * does not; in its second mode it reconnects a cast session.
 */
public final class FrameWatchdog implements Runnable {
    /**
     * 0 checks for a first visible frame and 1 reconnects a cast; the constructor that was used
     * sets it.
     */
    public final int mode;
    public final MainActivity activity;
    public final int channel;
    public final IMediaPlayer player;
    public final ChannelInfo2 info;
    public final String source;
    public final boolean software;

    /**
     * Mode 0. This differs from the mode 1 constructor by taking IjkMediaPlayer and by where
     * software sits in the arguments.
     */
    public FrameWatchdog(MainActivity activity, int channel, IjkMediaPlayer player,
            boolean software, ChannelInfo2 info, String source) {
        this.mode = 0;
        this.activity = activity;
        this.channel = channel;
        this.player = player;
        this.software = software;
        this.info = info;
        this.source = source;
    }

    @Override
    public final void run() {
        // Mode 1 ignores the frame and decoder checks below and only restarts playback with the
        // stored decoder choice.
        if (mode != 0) {
            // Reconnect only while this player still belongs to the current session.
            if (channel == activity.currentSession && activity.mediaPlayer == player) {
                try {
                    activity.playWithFallback(info, source, software);
                } catch (IOException e) {
                    Log.w("MainActivity", "Unable to reconnect cast", e);
                    activity.handledFailureSession = -1;
                    activity.selectChannel(activity.channelIndex);
                }
            }
            return;
        }
        // A newer session, a replaced player, no video or a first frame already rendered makes
        // this check stale, so it ends without rescheduling.
        if (channel != activity.currentSession || activity.mediaPlayer != player
                || !activity.prepared || activity.firstFrameRendered) {
            return;
        }
        if (activity.buffering) {
            // Check again once the error state has cleared.
            activity.channelCard.postDelayed(this, 3_000L);
            return;
        }
        if (!((IjkMediaPlayer) player).isPlaying()
                || ((IjkMediaPlayer) player).getVideoWidth() <= 0
                || ((IjkMediaPlayer) player).getVideoHeight() <= 0) {
            // A normal player that has not exposed dimensions yet is not evidence of a blank frame.
            activity.channelCard.postDelayed(this, 3_000L);
            return;
        }
        // Software is the last fallback, so no further restart is tried.
        if (software) {
            Log.w("MainActivity", "Software decoder produced no visible frame channel="
                    + info.name);
            activity.showMessage(info.name, "兼容软解仍未检测到画面");
            return;
        }
        if (activity.recoveryCount > 0) {
            // A recreated player already failed once; hand over to playback recovery.
            activity.recoverPlayback(channel, (IjkMediaPlayer) player,
                    "hardware recovery produced no first frame", true);
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        // Storing the channel lets the legacy recreate run at most once per channel; a second
        // blank frame on it falls through to the checks below.
        if ((sdk <= 19 || activity.backgroundMode)
                && activity.channelIndexCache != channel) {
            activity.channelIndexCache = channel;
            Log.w("MainActivity", "No rendered frame; recreating legacy hardware decoder with ready Surface"
                    + " device=" + Build.MANUFACTURER + "/" + Build.MODEL
                    + " sdk=" + sdk
                    + " outputFps=" + ((IjkMediaPlayer) player).getVideoOutputFramesPerSecond());
            activity.showMessage(info.name, "正在重新连接兼容硬解");
            try {
                activity.playWithFallback(info, source, false);
            } catch (java.io.IOException e) {
                Log.e("MainActivity", "Unable to restart legacy hardware decoder", e);
                activity.clearErrorOnUi();
                activity.showMessage(info.name, "兼容硬解重试失败: " + e.getMessage());
            }
            return;
        }
        if (!"auto".equals(activity.decodeMode)
                || sdk <= 19) {
            // Automatic software fallback is only used in auto mode on newer SDKs.
            Log.w("MainActivity", "Hardware decoder produced no visible frame; automatic fallback disabled mode="
                    + activity.decodeMode + " channel=" + info.name);
            activity.showMessage(info.name, "硬解未检测到画面，可在管理页选择兼容软解");
            return;
        }
        // Set before the restart, so it stays true even if the software start throws.
        activity.autoSoftwareDecode = true;
        Log.w("MainActivity", "Hardware decoder produced no visible frame; falling back to software decoder"
                + " device=" + Build.MANUFACTURER + "/" + Build.MODEL
                + " sdk=" + sdk
                + " channel=" + info.name);
        activity.showMessage(info.name, "硬解未检测到画面，正在切换兼容软解");
        try {
            activity.playWithFallback(info, source, true);
        } catch (java.io.IOException e) {
            Log.e("MainActivity", "Unable to start software decoder fallback", e);
            activity.clearErrorOnUi();
            activity.showMessage(info.name, "兼容软解启动失败: " + e.getMessage());
        }
    }

    /**
     * Mode 1. Argument order and the IMediaPlayer type select this overload over the mode 0 one.
     */
    public FrameWatchdog(MainActivity activity, int channel, IMediaPlayer player,
            ChannelInfo2 info, String source, boolean software) {
        this.mode = 1;
        this.activity = activity;
        this.channel = channel;
        this.player = player;
        this.info = info;
        this.source = source;
        this.software = software;
    }
}
