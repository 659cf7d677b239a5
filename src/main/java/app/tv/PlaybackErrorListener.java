/*
 * Handles player errors for a single playback session, capturing the session number, channel and
 * stream kind when it is created. onError ignores callbacks from a player or session that is no
 * longer current. For the current one it may show an audio cover, then reports a message, records
 * an error text chosen from the error codes, logs diagnostics and posts a LegacyMemoryReliefTask.
 * Every path returns true, so each error counts as handled.
 */
package app.tv;

import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlaybackErrorListener implements IMediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final int session;
    public final ChannelInfo2 channel;
    public final boolean isHls;
    public PlaybackErrorListener(MainActivity activity,int session,ChannelInfo2 channel,boolean isHls){this.activity=activity;this.session=session;this.channel=channel;this.isHls=isHls;}
    @Override public final boolean onError(IMediaPlayer player,int what,int extra){MainActivity activity=this.activity;int session=this.session;ChannelInfo2 channel=this.channel;boolean isHls=this.isHls;
        // 只有当前会话的播放错误才应该显示错误消息
        if(activity.mediaPlayer!=player||session!=activity.currentSession)return true;
        // prepared is cleared only when an audio cover is actually shown for the channel.
        if(activity.showAudioCover(channel))activity.prepared=false;
        activity.progressState2.showMessage("播放加载失败（"+what+"/"+extra+"），请重试或切换线路");
        // The what value 100 is checked first, then the extra codes, which match Android
        // MediaPlayer's error constants; what 1 with extra -110 selects the read-timeout text.
        String m;if(what==100)m="系统播放器服务崩溃";else if(extra==-1007)m="系统播放器无法解析媒体";else if(extra==-1010)m="系统播放器不支持此媒体格式";else if(extra==-1004)m="系统播放器读取媒体失败";else if(extra==-110)m="系统播放器读取超时";else m="系统播放器发生错误";
        // Variant and probe details are logged only for HLS when a stats player exists; the relief
        // task is posted through channelCard so it runs outside this callback.
        activity.lastErrorText=m+"（"+what+"/"+extra+"）";Log.w("MainActivity","Android MediaPlayer "+(isHls?"HLS":"MP3")+" error="+what+"/"+extra+" channel="+channel.name+(isHls&&activity.activeStatsPlayer!=null?" variant="+activity.activeStatsPlayer.selectedVariant()+" probed="+activity.activeStatsPlayer.videoWidth+"x"+activity.activeStatsPlayer.videoHeight+" audio="+activity.activeStatsPlayer.probedAudio:""));activity.channelCard.post(new LegacyMemoryReliefTask(activity,player,session,isHls,channel,what,extra));return true;}
}
