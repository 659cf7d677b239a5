/*
 * Reacts to ijkplayer info events for one playback session by updating the activity's state and
 * UI. An event is ignored unless it comes from the activity's current player in the still-current
 * session, so a listener left on an old player cannot touch newer state. Buffering start arms two
 * delayed tasks keyed by an event counter that buffering end also bumps. When buffering ends, a
 * pending time-shift pause becomes a one-time status message. onInfo returns false in every case.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class PlaybackInfoListener implements IMediaPlayer.OnInfoListener {
    public final MainActivity activity;
    public final int session;
    public final ChannelInfo2 channel;
    public final boolean softwareDecoder;
    public final IjkMediaPlayer ijkPlayer;
    public final int position;
    public final boolean reset;
    public final boolean showLabel;

    public PlaybackInfoListener(MainActivity activity, int session, ChannelInfo2 channel, boolean softwareDecoder, IjkMediaPlayer ijkPlayer, int position, boolean reset, boolean showLabel) {
        this.activity = activity;
        this.session = session;
        this.channel = channel;
        this.softwareDecoder = softwareDecoder;
        this.ijkPlayer = ijkPlayer;
        this.position = position;
        this.reset = reset;
        this.showLabel = showLabel;
    }

    @Override
    public boolean onInfo(IMediaPlayer player, int type, int arg1) {
        if (this.activity.mediaPlayer != player || this.session != this.activity.currentSession) {
            return false;
        }
        // 3: first video frame rendered
        if (type == 3 && !this.activity.audioOnly) {
            this.activity.logSwitchStage(this.session, "first-frame");
            // These fields record that a first frame arrived, when it arrived and which session
            // reached it, before the UI is refreshed and the overlay is scheduled to hide.
            this.activity.firstFrameRendered = true;
            this.activity.lastVideoFrameTime = SystemClock.elapsedRealtime();
            this.activity.webSession = this.session;
            this.activity.onLoadReady(this.session);
            this.activity.clearErrorOnUi();
            this.activity.markSessionActive(this.session);
            this.activity.rememberLastChannel(this.channel, this.session);
            this.activity.refreshInfoText();
            Log.i("MainActivity", "First video frame rendered decoder=" + (this.softwareDecoder ? "software" : "hardware") + " channel=" + this.channel.name);
            this.activity.scheduleHideOverlay();
            return false;
        }
        // 701: buffering started
        if (type == 701) {
            this.activity.buffering = true;
            this.activity.refreshInfoText();
            if (this.activity.audioOnly) {
                this.activity.audioArtworkView.setPlaying(false);
            }
            this.activity.seekStartTime = SystemClock.elapsedRealtime();
            MainActivity activity = this.activity;
            activity.eventCount++;
            int eventCount = this.activity.eventCount;
            int currentSession = this.activity.currentSession;
            IjkMediaPlayer ijkMediaPlayer = this.ijkPlayer;
            // The watchdog delay is 10 s when the player reports no positive duration, 150 s when
            // a start position above 0 was given, and 30 s otherwise. For example, a duration of 0
            // gives 10000 whatever the position is.
            long timeout = 30000L;
            if (ijkMediaPlayer.getDuration() <= 0) {
                timeout = 10000L;
            } else if (this.position > 0) {
                timeout = 150000L;
            }
            // Both tasks receive the counter and session as they are now. The next 702 increments
            // eventCount, so their captured count then lags behind.
            this.activity.channelCard.postDelayed(new PlaybackTask(this, eventCount, currentSession, player), 400L);
            this.activity.channelCard.postDelayed(new BufferingWatchdog(this, eventCount, currentSession, ijkMediaPlayer, timeout), timeout);
            return false;
        }
        // 702: buffering finished
        if (type == 702) {
            // Elapsed time is counted only if a 701 set buffering. Otherwise it is 0, which also
            // suppresses the log below.
            long startTime = this.activity.buffering ? SystemClock.elapsedRealtime() - this.activity.seekStartTime : 0;
            this.activity.buffering = false;
            this.activity.refreshInfoText();
            if (this.activity.audioOnly) {
                this.activity.audioArtworkView.setPlaying(player.isPlaying());
            }
            this.activity.eventCount++;
            // timeShiftPaused is consumed once: the channel name and media title are shown only on the first
            // recovery after it was set.
            if (this.activity.timeShiftPaused) {
                this.activity.timeShiftPaused = false;
                if (this.reset) {
                    this.activity.clearErrorOnUi();
                }
                MainActivity activity2 = this.activity;
                // With showLabel, the media title gets a separator appended and is passed through
                // formatStatusText; otherwise the plain title is shown under the channel name.
                activity2.showMessage(this.channel.name, this.showLabel ? activity2.formatStatusText(MainActivity.getMediaTitle(activity2, player, this.softwareDecoder).concat(" · ")) : MainActivity.getMediaTitle(activity2, player, this.softwareDecoder));
            }
            // Short stalls are not logged: a 100 ms recovery stays silent, while a 1200 ms one
            // logs elapsedMs=1200.
            if (startTime >= 250) {
                Log.i("MainActivity", "Buffering recovered channel=" + this.channel.name + " elapsedMs=" + startTime);
            }
        }
        return false;
    }
}
