/*
 * Handles the moment a player finishes preparing a stream for the main activity. It first drops
 * stale callbacks, then decides whether the stream is audio only. It checks the decoder choice
 * against remembered hints and may restart playback instead of going on. Otherwise it starts the
 * player, sets up audio artwork and cover fetching, builds the subtitle list, restores the video
 * track and warns about 10-bit hardware decoding. It then schedules an animation tick and a frame
 * watchdog. The constructor captures one request's values, and every change is made on
 * MainActivity's fields.
 */
package app.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import app.channel.AnimationTicker;
import xiao.bu.tv.radio.RadioUi;

/**
 * Its fields hold the values of a single playback request. onPrepared compares them with the
 * activity's current player and session.
 */
public final class PlaybackPreparedListener implements IMediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    /**
     * Compared with activity.currentSession. It is also stored as webSession for audio channels
     * and as the 10-bit warning marker.
     */
    public final int requestId;
    public final boolean audioOnly;
    public final boolean localFile;
    public final IjkMediaPlayer mediaPlayer;
    public final ChannelInfo2 source;
    /**
     * When true, the playable cache is not written back and audio channels do not preload
     * neighbours.
     */
    public final boolean fromCache;
    public final boolean decodeHintCheck;
    public final String streamUrl;
    public final String audioLabel;
    /**
     * Only element 0 is read, as the artwork shown for audio-only playback.
     */
    public final Bitmap[] artwork;
    public final String cacheKey; public final boolean verbose; public final boolean useFormattedLabel;
    public PlaybackPreparedListener(MainActivity activity, int requestId, boolean audioOnly, boolean localFile, IjkMediaPlayer mediaPlayer, ChannelInfo2 source, boolean fromCache, boolean decodeHintCheck, String streamUrl, String audioLabel, Bitmap[] artwork, String cacheKey, boolean verbose, boolean useFormattedLabel) { this.activity=activity;this.requestId=requestId;this.audioOnly=audioOnly;this.localFile=localFile;this.mediaPlayer=mediaPlayer;this.source=source;this.fromCache=fromCache;this.decodeHintCheck=decodeHintCheck;this.streamUrl=streamUrl;this.audioLabel=audioLabel;this.artwork=artwork;this.cacheKey=cacheKey;this.verbose=verbose;this.useFormattedLabel=useFormattedLabel; }
        /**
         * The order of steps matters. The audio-only decision must come before updateRendering and
         * the cache write. Both decoder checks may restart playback and return before
         * player.start().
         */
        @Override
        public void onPrepared(IMediaPlayer player) { final IjkMediaPlayer mediaPlayer=this.mediaPlayer;
            // Ignores a callback from a player that has been replaced or from an older session, so
            // an earlier channel cannot start over the current one.
            if (activity.mediaPlayer!=player||requestId!=activity.currentSession) return;
            activity.logSwitchStage(requestId,"player-prepared");activity.prepared=true;activity.cancelPendingRetry();boolean useAudioOnly=false;
            // Audio-only is worked out only when it was not already requested. Local files always
            // count as audio. Other streams need metadata with an audio stream and either no video
            // stream or the mp3 format. A parse error falls back to video.
            if (!audioOnly){if(localFile)useAudioOnly=true;else{try{tv.danmaku.ijk.media.player.IjkMediaMeta meta=tv.danmaku.ijk.media.player.IjkMediaMeta.parse(mediaPlayer.getMediaMeta());useAudioOnly=meta!=null&&meta.mAudioStream!=null&&(meta.mVideoStream==null||"mp3".equals(meta.mFormat));}catch(RuntimeException e){useAudioOnly=false;}}}
            activity.audioOnly=useAudioOnly;
            // On API 19 and below, playback is stopped when all three hold: the stream is not
            // audio only, the decode mode is not software, and the player reports decoder 1. A
            // status message and a toast then suggest choosing software decoding.
            if(Build.VERSION.SDK_INT<=19&&!activity.audioOnly&&!"software".equals(activity.decodeMode)&&mediaPlayer.getVideoDecoder()==1){activity.stopPlayback(true);activity.clearErrorOnUi();activity.showMessage(source.name,"硬件解码不支持此视频，可手动选择软件解码");Toast.makeText(activity,"硬件解码不支持此视频，可手动选择软件解码",Toast.LENGTH_LONG).show();return;}
            // The local cacheKey here is the source URL at the current source index, not the
            // cacheKey field. The audio-only result is cached under it unless it came from the
            // cache. For video, a pending audio artwork presentation is cleared. The position
            // clock restarts and lastPosition is set to -1.
            if(activity.audioOnly&&activity.activeStatsPlayer!=null)activity.activeStatsPlayer.videoExpected=false;activity.updateRendering();{String cacheKey=source.sourceUrl(activity.sourceIndex);if(!fromCache&&cacheKey!=null)activity.playableCache.put(cacheKey,activity.audioOnly);} if(!activity.audioOnly){AudioArtworkView artworkView=activity.audioArtworkView;RadioUi radio=artworkView.ui;if(radio!=null?radio.hasPendingPresentation():artworkView.pending)activity.audioArtworkView.clearUi(false);}activity.lastPositionTime=SystemClock.elapsedRealtime();activity.lastPosition=-1L;activity.hasPlayedOnce=false;
            // The stored speed is reapplied only to seekable streams. Otherwise it is forced back
            // to 1.0, so the stored value matches what the stream can do.
            activity.applyVideoSize(player);if(activity.canSeek(mediaPlayer)){if(activity.playbackSpeed!=1.0f)mediaPlayer.setSpeed(activity.playbackSpeed);}else activity.playbackSpeed=1.0f;
            // A stored decode hint for this title is kept only when all four fields agree: height
            // (if known), codec (unless "--"), a non-progressive scan, and bit depth (if known).
            // Otherwise, unless the cache is stopped, the hint is evicted. That means removing it,
            // marking it missing, time-stamping its key, pruning keys older than 60 s, setting a 5
            // s expiry and posting a HintKeyTask. The decoder score is then reset and playback
            // restarts through playWithFallback.
            if(decodeHintCheck){MainActivity a=activity;ChannelInfo2 s=source;String url=streamUrl;if(a.decodeHintWorker!=null){ChannelProbe h=a.decodeHintWorker.peekHint(a.resolveDisplayTitle(s,url));if(h!=null){PlaybackStats st=a.buildStreamInfo(0f);if(!(st.videoHeight>0&&st.videoHeight!=h.height)&&("--".equals(st.codec)||h.codec.equals(st.codec))&&!"progressive".equals(st.state.scanType)&&!(st.state.bitDepth>0&&st.state.bitDepth!=h.depth)){} else{DecodeHintCache cache=a.decodeHintWorker;String title=a.resolveDisplayTitle(s,url);if(title!=null){if(!cache.stopped){String key=AppUtils.hashKey("decode_hint",title);synchronized(cache.cache){cache.cache.remove(key);}cache.markMissing(key);long t=SystemClock.elapsedRealtime();cache.keyedValues.put(key,t);for(Map.Entry entry:(Set<Map.Entry>)cache.keyedValues.entrySet())if(t-(Long)entry.getValue()>60000L)cache.keyedValues.remove(entry.getKey());cache.setExpiry(key,5000L);cache.handler.post(new HintKeyTask(cache,key,1));}}a.knownDecoderScore=0f;a.decoderHintIndex=a.currentSession;Log.i("MainActivity","Current stream headers override stale SQLite decode hint");try{a.playWithFallback(s,url,false);}catch(IOException ioException){Log.w("MainActivity","Unable to restart after stale decode hint",ioException);a.clearErrorOnUi();a.showMessage(s.name,"播放信息已变化，请重试");}return;}}}}
            // Applies to video with a positive duration, on API above 19, in auto mode, with
            // decoder 2. If the stats have no frame rate, it is taken from metadata, for example
            // 25000/1000 = 25. A 1080-line interlaced stream at 24 to 26 fps looks up its
            // remembered score in the tv_player preferences. A positive score not yet applied this
            // session restarts playback and returns before start.
            if(!activity.audioOnly&&player.getDuration()>0){MainActivity a=activity;IjkMediaPlayer mp=mediaPlayer;ChannelInfo2 s=source;String url=streamUrl;if(Build.VERSION.SDK_INT>19&&"auto".equals(a.decodeMode)&&mp.getVideoDecoder()==2){PlaybackStats st=a.buildStreamInfo(0f);if(st.speedFactor<=0f){tv.danmaku.ijk.media.player.IjkMediaMeta m=tv.danmaku.ijk.media.player.IjkMediaMeta.parse(mp.getMediaMeta());if(m!=null&&m.mVideoStream!=null&&m.mVideoStream.mFpsDen>0)st.speedFactor=(float)m.mVideoStream.mFpsNum/m.mVideoStream.mFpsDen;}if(st.videoHeight==1080&&"interlaced".equals(st.state.scanType)&&!(st.speedFactor<24||st.speedFactor>26)){String key=a.buildInterlacedClassKey(st);float score=a.getSharedPreferences("tv_player",Context.MODE_PRIVATE).getFloat(key,0f);if(!(score<=0f)&&a.decoderHintIndex!=a.currentSession){a.lastHintKey=key;a.knownDecoderScore=score;a.decoderHintIndex=a.currentSession;try{Log.i("MainActivity","VOD headers matched remembered 1080i type before playback");a.startPlayback(s,url,true,url.equals(a.cachedStreamUrl));}catch(IOException ioException){Log.w("MainActivity","Unable to select remembered VOD software decoder",ioException);a.clearErrorOnUi();a.showMessage(s.name,"软件解码启动失败，请重试或调整解码模式");}return;}}}}
            // Audio channels record webSession before the startup report. Neighbours are
            // prefetched only when this stream was not served from the cache.
            player.start();if(activity.audioOnly){{activity.audioArtworkView.showArtwork(audioLabel,player.getDuration()<=0,artwork[0]);activity.audioArtworkView.setPlaying(true);if(!fromCache)activity.preloadNeighbors();activity.onLoadReady(activity.webSession=requestId);activity.clearErrorOnUi();activity.markSessionActive(requestId);activity.rememberLastChannel(source,requestId);activity.refreshInfoText();
            // Cover lookup uses the stream URL, the request headers and the cacheKey field. The
            // callback is given this listener, the player and the request id.
            String url=streamUrl;MainActivity a=activity;CpuStatsPoller tracker=a.cpuStatsPoller;tracker.fetchCover(a,url,a.requestHeaders,cacheKey,new CoverCallback(this,mediaPlayer,requestId));Log.i("MainActivity","Audio channel ready: "+audioLabel);}}
            // The session playlist is reused only if it belongs to this URL. Otherwise
            // subtitleTracks is cleared to null.
            TrackGroups sessionPlaylist=null;if(activity.activeStatsPlayer!=null){TrackGroups candidate=activity.activeStatsPlayer.playlist;if(candidate!=null&&(streamUrl.equals(activity.activeStatsPlayer.playlistUrl)||streamUrl.equals(candidate.url)))sessionPlaylist=candidate;}activity.subtitleTracks=sessionPlaylist;
            // Builds a new TrackGroups holding the session tracks plus the external subtitles.
            // Subtitle URLs already present are skipped. Labels are numbered from 1 and add the
            // last path segment when there is one.
            if(source.subtitleUrls.length>0){TrackGroups p1=new TrackGroups(streamUrl);TrackGroups p=activity.subtitleTracks;if(p!=null){((ArrayList)p1.tracks).addAll((ArrayList)p.tracks);((ArrayList)p1.subtitles).addAll((ArrayList)p.subtitles);((ArrayList)p1.extraTracks).addAll((ArrayList)p.extraTracks);p1.selected=p.selected;}for(int i=0;i<source.subtitleUrls.length;i++){String url=source.subtitleUrls[i];boolean f=false;for(SubtitleTrack s:(ArrayList<SubtitleTrack>)(ArrayList)p1.subtitles)if(url.equals(s.url))f=true;if(!f){Uri u=Uri.parse(url);String n=u.getLastPathSegment();((ArrayList)p1.subtitles).add(new SubtitleTrack(0,url,"外挂字幕 "+(i+1)+(n==null?"":" · ".concat(n)),"","SRT / WebVTT",false));}}activity.subtitleTracks=p1;}
            // Runs for audio-only and video streams alike, after the subtitle list has been set.
            MainActivity.restoreVideoTrack(activity,mediaPlayer,source);
            // Warn once per request when a 10-bit stream cannot be decoded in hardware
            if(activity.mediaPlayer==mediaPlayer&&requestId==activity.currentSession&&activity.tenBitWarnedRequest!=requestId){try{tv.danmaku.ijk.media.player.IjkMediaMeta meta=tv.danmaku.ijk.media.player.IjkMediaMeta.parse(mediaPlayer.getMediaMeta());tv.danmaku.ijk.media.player.IjkMediaMeta.IjkStreamMeta video=meta==null?null:meta.mVideoStream;if(video!=null){String pixelFormat=CodecSupport.normalize(video.mMeta.getString("codec_pixel_format"));String profileName=video.mCodecProfile;boolean tenBit;if(!pixelFormat.isEmpty())tenBit=pixelFormat.matches(".*(?:p10|p010|p210|p410|y210|xv30|xv36)(?:le|be)?$");else{String profile=CodecSupport.normalize(profileName).replace(" ","");tenBit=profile.equals("main10")||profile.equals("high10")||profile.equals("high10intra");}if(tenBit&&mediaPlayer.getVideoDecoder()!=2&&Boolean.FALSE.equals(CodecSupport.supportsTenBit(CodecSupport.mimeType(video.mCodecName),video.mCodecProfile))){activity.tenBitWarnedRequest=requestId;Toast.makeText(activity,"当前设备不支持 "+MainActivity.describeCodec(video.mCodecName)+" 10bit 硬解，软解播放可能卡顿",Toast.LENGTH_LONG).show();Log.i("MainActivity","Ten-bit hardware unavailable: "+video.mCodecName+" profile="+video.mCodecProfile+" request="+requestId);}}}catch(RuntimeException e){Log.w("MainActivity","Unable to inspect 10-bit playback support",e);}}
            // If this player is also held in ijkPlayer, it is paused unless releasing, and that
            // slot is cleared. An AnimationTicker runs after 500 ms. For video, a FrameWatchdog
            // with this request's player and source is posted after 10 s. The final status shows
            // the media title, with " · " appended before formatting when useFormattedLabel is
            // set.
            activity.applyPendingPlaybackState(mediaPlayer,false);if(activity.ijkPlayer==mediaPlayer){if(!activity.playerReleasing)mediaPlayer.pause();activity.ijkPlayer=null;}activity.rootView.postDelayed(new AnimationTicker(this,19),500L);activity.scheduleHideOverlay();player.getCurrentPosition();if(activity.pendingResumePosition>0L)activity.showScreensaver();if(!activity.audioOnly){ChannelInfo2 s=source;String url=streamUrl;IjkMediaPlayer mp=mediaPlayer;int req=requestId;boolean dbg=verbose;activity.channelCard.postDelayed(new FrameWatchdog(activity,req,mp,dbg,s,url),10000L);}if(!activity.isSourceActive(requestId))activity.clearErrorOnUi();String title=MainActivity.getMediaTitle(activity,player,verbose);activity.showMessage(source.name,useFormattedLabel?activity.formatStatusText(title.concat(" · ")):title);}
    }
