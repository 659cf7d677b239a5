/*
 * Runs small follow-ups chosen by kind, where code holds either an HTTP status or a counter
 * checked against the target's current value before acting.
 */
package app.tv;

import android.view.View;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

// 按 kind 分派的 Runnable:
//   case 0: 调度解码提示.
//   case 1: 会话仍有效时执行频道切换.
//   case 2: 当前播放器的 HTTP 下载错误提示.
//   其余: 版本号仍有效时解绑对应列表.
public final class DispatchTask implements Runnable {
    public final int kind; public final Object target; public final int code; public final Object payload;

    public DispatchTask(Object t, Object payload, int code, int kind) {
        this.kind = kind;
        this.target = t; this.payload = payload; this.code = code;
    }

    /**
     * Same fields as the other constructor, with the int passed second instead of third.
     */
    public DispatchTask(Object t, int epoch, Object payload, int kind) {
        this.kind = kind;
        this.target = t; this.code = epoch; this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            DecodeHintCache state = (DecodeHintCache) target;
            ArrayList pending = (ArrayList) payload;
            int expectedGeneration = code;
            state.scheduleHint(pending, 0, expectedGeneration);
            return;
            }
            case 1: {
            MainActivity activity = (MainActivity) target;
            int session = code;
            ChannelSwitchTask request = (ChannelSwitchTask) payload;
            // Skipped if a newer session started or the activity is finishing, so an outdated
            // switch cannot replace the current channel.
            if (session != activity.currentSession || activity.isFinishing()) return;
            request.run();
            return;
            }
            case 2: {
            PlaybackErrorHandler holder = (PlaybackErrorHandler) target;
            IjkMediaPlayer player = (IjkMediaPlayer) payload;
            int statusCode = code;
            // Comparing by identity ties the message to the player that failed, so errors from a
            // replaced player stay silent.
            boolean currentPlayer = holder.activity.mediaPlayer == player;
            // Shown only if this task's player is still current and progressState2.requestedAt >= 0.
            boolean started = currentPlayer && holder.activity.progressState2.requestedAt >= 0;
            if (!started) return;
            // 403 gets its own access-denied text; any other code is embedded, e.g. 502 yields the
            // generic retry message with HTTP 502.
            String message = statusCode == 403
                    ? "HTTP 403：服务器拒绝访问，可能需要授权或链接已过期"
                    : "下载失败（HTTP " + statusCode + "），请重试或切换线路";
            holder.activity.progressState2.showMessage(message);
            return;
            }
            default: {
            startupLatch host = (startupLatch) target;
            MainActivity activity = host.holder;
            int version = code;
            // retryCount2 serves as the version here; any change since posting cancels the unbind.
            if (version != activity.retryCount2) return;
            View source = (View) payload;
            // Each list unbinds a different tracker; a view matching none of the three leaves all
            // of them bound.
            if (source == activity.groupList) {
                activity.listState.unbindList();
            } else if (source == activity.channelList) {
                activity.groupSelection.unbindList();
            } else if (source == activity.epgList) {
                activity.channelListTracker.unbindList();
            }
            return;
            }
        }
    }
}
