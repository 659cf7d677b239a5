/*
 * Runs one of three deferred playback callbacks for MainActivity, and each constructor sets kind
 * and decides what seq, extra and payload hold. Every branch first checks that the posted values
 * still match the activity, by session, event count, player instance, group or channel, and
 * returns without effect when any of them differs.
 */
package app.tv;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Runnable that performs one of three deferred playback callbacks, selected by {@code kind}. */
public final class PlaybackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int seq;
    public final int extra;

    /**
     * kind 0: seq is an event count, and extra holds the value passed as track, which run compares
     * with currentSession.
     */
    public PlaybackTask(PlaybackInfoListener o, int seq, int track, IMediaPlayer mp) {
        this.kind = 0;
        this.target = o;
        this.seq = seq;
        this.extra = track;
        this.payload = mp;
    }

    /**
     * kind 1: seq holds the player's what code and extra holds its extra code.
     */
    public PlaybackTask(Screen o, IMediaPlayer mp, int what, int extra) {
        this.kind = 1;
        this.target = o;
        this.payload = mp;
        this.seq = what;
        this.extra = extra;
    }

    /**
     * kind 2: seq is the session at posting time and extra is the channel index to select.
     */
    public PlaybackTask(MainActivity o, int genAtPost, ChannelGroup group, int targetChannel) {
        this.kind = 2;
        this.target = o;
        this.seq = genAtPost;
        this.payload = group;
        this.extra = targetChannel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final MainActivity activity = ((PlaybackInfoListener) target).activity;
                // Nothing happens unless the activity is still buffering and neither eventCount
                // nor currentSession has changed since posting.
                if (!activity.buffering || seq != activity.eventCount || extra != activity.currentSession) return;
                activity.timeShiftPaused = true;
                // When reset is set, a buffering notice is shown before the media title message.
                if (((PlaybackInfoListener) target).reset) {
                    activity.showMessage(((PlaybackInfoListener) target).channel.name, "正在缓冲，请稍候");
                }
                activity.showMessage(((PlaybackInfoListener) target).channel.name, MainActivity.getMediaTitle(activity, (IMediaPlayer) payload, ((PlaybackInfoListener) target).softwareDecoder));
                break;
            }
            case 1: {
                if (((Screen) target).session != ((Screen) target).activity.currentSession) return;
                if (((Screen) target).activity.mediaPlayer != payload) return;
                String desc;
                // A what of 100 with extra 0 gives "system decoder died 100/0"; any other code,
                // such as what 1 with extra -5, gives "player error 1/-5".
                if (seq == 100) {
                    desc = "system decoder died " + seq + "/" + extra;
                } else {
                    desc = "player error " + seq + "/" + extra;
                }
                boolean reset = false;
                ((Screen) target).activity.recoverPlayback(((Screen) target).session, (IMediaPlayer) payload, desc, reset);
                break;
            }
            // This branch is reached for kind 2, the only other value a constructor sets.
            default: {
                final MainActivity activity = (MainActivity) target;
                // Only the task stored as pendingPreDrawTask runs, and it clears that field first
                // so it cannot match again.
                if (activity.pendingPreDrawTask != this) return;
                activity.pendingPreDrawTask = null;
                if (activity.isFinishing()) return;
                // The task is skipped if the session, the current group or the channel index
                // changed after posting; otherwise overlays refresh before selectSource is called.
                if (seq != ((MainActivity) target).currentSession) return;
                if (((MainActivity) target).getCurrentGroup() != (ChannelGroup) payload) return;
                if (((MainActivity) target).channelIndex != extra) return;
                ((MainActivity) target).refreshOverlays();
                ((MainActivity) target).selectSource(extra, 0);
                break;
            }
        }
    }
}
