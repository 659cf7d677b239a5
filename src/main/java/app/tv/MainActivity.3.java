package app.tv;
import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import listener.OnKeyListener;
import listener.OnPlaybackListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tv.TrackInfo;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {
	public ActivityHelper activityHelper;
	public boolean paused;
	public WebSourceView webSourceView;
	public volatile String hardwareDecoder;
	public FlyMouseCursorView cursorView;
	public volatile boolean stopRequested;
	public volatile String decoderDiagnostic;
	public volatile boolean isAudioFocused;
	public volatile AbstractMediaPlayer mediaPlayer;
	public TextView hintText;
	public TextView statusText;
	public boolean hasVideo;
	public TextView errorPanel;
	public int lastSourceIndex;
	public volatile String currentUrl2;
	public int channelGroupIndex;
	public int channelIndex2;
	public int sourceIndex;
	public ChannelApp channelApp;
	public long lastFrameTime;
	public volatile boolean showDebugInfo;
	public int errorCount;
	public String lastError;
	public IptvMatcher matcher;
	public boolean loading;
	public int droppedCount;
	public String pendingUrl;
	public int hintRepeatCount;
	public View rotateHint;
	public boolean isLocked;
	public MediaSource[] sources;
	public TrackGroups pluginSettings;
	public boolean loadFailed;
	public boolean audioOnly2;
	public boolean firstFrame;
	public boolean backgroundMode;
	public int revision;
	public boolean backExitsApp;
	public ScreenState activeSniff;
	public volatile long lastBandwidth;
	public int selectedIndex = -1;
	public float lastNetworkSignature = -1.0F;
	public final ListViewSelectionScroller channelListTracker = new ListViewSelectionScroller();
	public final LinkedHashMap channelCache2 = new LinkedHashMap<>();
	public final LinkedHashMap episodeMemo = new LinkedHashMap<>();
	public String cacheKey = "";
	public final ActionRunnable actionRunnable3 = new ActionRunnable(this, 17);
	public final SimpleDateFormat timeFormat;
	public final ChannelDiffAdapter channelDiffAdapter;
	public int sequenceRepeat;
	public final Object uiLock;
	public final ActionRunnable actionRunnable18;
	public int backPressCount;
	public String sourceLabel;
	public int detectionRevision;
	public int qrRetryCount;
	public int selectedSubtitleIndex;
	public String manifestHint;
	public String treeUri;
	public String subscriptionUrl;
	public String errorTitle;
	public final LinkedHashMap epgCache;
	public String currentTitle;
	public int playbackHintRevision;
	public volatile int subtitleSizePercent;
	public volatile String subtitlePosition;
	public volatile int subtitleOffsetPercent;
	public volatile String subtitleShadow;
	public volatile float playbackSpeed2;
	public String activeRoom;
	public final LinkedHashSet favoriteChannelKeys;
	public int surfaceId;
	public final ListSpacingDecoration listSpacingDecoration;
	public String intentCommand;

	/**
	 * Builds the snapshot in one pass, and later puts overwrite earlier ones, so the web-page
	 * block must stay after the channel and player fields. With trackAudio false, the track lists
	 * and subtitle style are left out.
	 */
	public static JSONObject buildPlaybackState(MainActivity activity, boolean trackAudio) throws JSONException {
		JSONObject state = new JSONObject().put("ok", true);
		state.put("brightness", SystemSettings.getBrightness(activity)).put("brightnessAvailable", true);
		AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
		int previousScrollChild = audioManager == null ? 0 : audioManager.getStreamMaxVolume(3);
		state.put("volumeMax", previousScrollChild)
				.put("volume", audioManager == null ? 0 : audioManager.getStreamVolume(3))
				.put("volumeAvailable", previousScrollChild > 0 && (Build.VERSION.SDK_INT < 21 || !audioManager.isVolumeFixed()));
		state.put("sniffedResources", activity.buildProbeStatusJson());
		// Counts as low-resource in background mode or with two or fewer cores.
		state.put("lowResource", activity.backgroundMode || Runtime.getRuntime().availableProcessors() <= 2);
		SourcePlaylist group = activity.getCurrentGroup();
		MediaSource channel = activity.getCurrentChannel();
		IMediaPlayer player = activity.mediaPlayer;
		if (activity.canReturnToWeb()) {
			state.put("canReturnToWeb", true).put("backExitsApp", false);
		} else {
			state.put("canReturnToWeb", false).put("backExitsApp", activity.backExitsApp);
		}
		WebSourceView pageView = activity.webSourceView;
		boolean webPage;
		if (pageView != null && pageView.hasPage()) {
			webPage = true;
		} else {
			MediaSource current = activity.getCurrentChannel();
			webPage = current != null && isMediaUrl(current.getUrl(activity.sourceIndex));
		}
		state.put("webPage", webPage).put("sourceCount", channel == null ? 0 : channel.urls.length)
				.put("sourceIndex", activity.sourceIndex).put("sourceKey", activity.currentPlaybackKey());
		long rawPosition = 0L;
		long duration = 0L;
		long buffered = 0L;
		long seekServer = -1L;
		boolean playing = false;
		float fps = 0.0f;
		// Without a prepared player, position, duration and buffer stay 0, and receiverDelayMs
		// stays -1.
		if (player != null && activity.hasVideo) {
			try {
				duration = Math.max(0L, player.getDuration());
				rawPosition = Math.max(0L, player.getCurrentPosition());
				playing = player.isPlaying();
				// A negative frame-rate read means the properties are not available, so fps,
				// buffered and seekServer keep their defaults.
				if (player instanceof IjkMediaPlayer && PlayerUtils.readFrameRate((IjkMediaPlayer) player, -1.0f) >= 0.0f) {
					fps = normalizeScale(PlayerUtils.readOutputFps((IjkMediaPlayer) player));
					buffered = Math.max(0L, ((IjkMediaPlayer) player).getVideoCachedDuration());
					seekServer = PlayerUtils.readLongProperty((IjkMediaPlayer) player, 22002, -1L);
				}
			} catch (RuntimeException e) {
				Log.w("MainActivity", "Unable to read media controller state", e);
			}
		}
		state.put("available", player != null).put("prepared", activity.hasVideo).put("playing", playing)
				.put("name", channel == null ? "" : channel.name).put("group", group.name)
				.put("favoriteAvailable", channel != null)
				.put("favorite", channel != null && activity.favoriteChannelKeys.contains(buildAdapterKey(group, channel)))
				.put("positionMs", rawPosition).put("durationMs", duration)
				.put("fileDownloadAvailable", activity.hasVideo && DownloadPolicy.canDownload(activity.currentUrl2, duration,
						activity.currentUrl2 != null && activity.currentUrl2.equals(activity.lastError)))
				.put("audioOnly", activity.audioOnly2).put("screenshotAvailable", activity.isScreenshotAvailable())
				.put("artworkKey", activity.currentChannelKey())
				.put("outputFps", Math.round(fps * 10.0f) / 10.0)
				.put("videoCachedDurationMs", buffered)
				.put("receiverDelayMs", seekServer)
				.put("seekable", activity.hasVideo && duration > 0L)
				.put("speedAvailable", activity.hasVideo && activity.isPlayerReady(player))
				.put("speed", Math.round(activity.playbackSpeed2 * 100.0f) / 100.0)
				.put("previousAvailable", findAdjacentSource(activity.channelGroupIndex, activity.channelIndex2, -1) != null)
				.put("nextAvailable", findAdjacentSource(activity.channelGroupIndex, activity.channelIndex2, 1) != null);
		// Stream stats are built only for a prepared player; every stats field below falls back to
		// 0 or a default when this is null.
		VideoStats stats = player != null && activity.hasVideo ? activity.buildStreamInfo(fps) : null;
		JSONObject currentStats = new JSONObject().put("audioOnly", activity.audioOnly2)
				.put("width", stats == null || activity.audioOnly2 ? 0 : Math.max(0, stats.width))
				.put("height", stats == null || activity.audioOnly2 ? 0 : Math.max(0, stats.height))
				.put("bitrate", stats == null ? 0L : Math.max(0L, activity.audioOnly2 ? stats.audioBitrate : stats.videoBitrate));
		double outputFrameRate = stats == null || activity.audioOnly2 ? 0.0 : Math.round(stats.frameRate * 10.0f) / 10.0;
		currentStats.put("frameRate", outputFrameRate);
		double actualOutputFrameRate = activity.audioOnly2 ? 0.0 : Math.round(fps * 10.0f) / 10.0;
		currentStats.put("actualFrameRate", actualOutputFrameRate);
		double streamFrameRate = stats == null || activity.audioOnly2 ? 0.0 : Math.round(stats.streamFrameRate * 10.0f) / 10.0;
		currentStats.put("videoStreamFrameRate", streamFrameRate)
				.put("actualFrameRateAvailable", !activity.audioOnly2 && player instanceof IjkMediaPlayer)
				.put("sourceFrameRate", stats != null && stats.hasSourceFrameRate);
		ColorInfo color = stats == null || activity.audioOnly2 ? ColorInfo.UNKNOWN : stats.color;
		DisplayInfo displayInfo = activity.getDisplayInfo();
		// Interlaced sources report two fields per frame
		double fieldFrameRate = stats == null || activity.audioOnly2 || !"interlaced".equals(color.scanType)
				? 0.0
				: Math.round(stats.streamFrameRate * 20.0f) / 10.0;
		currentStats.put("displayHdrStatus", displayInfo.getHdrStatus())
				.put("displayHdrSdrRatio", Float.isNaN(displayInfo.hdrSdrRatio) ? JSONObject.NULL : displayInfo.hdrSdrRatio)
				.put("dolbyVision", color.dolbyVision).put("dynamicRange", color.dynamicRange)
				.put("bitDepth", color.bitDepth).put("colorPrimaries", color.colorPrimaries)
				.put("colorSpace", color.colorSpace).put("colorTransfer", color.colorTransfer)
				.put("colorInferred", color.colorInferred).put("scanType", color.scanType)
				.put("deinterlace", stats == null ? "unknown" : stats.deinterlace)
				.put("sourceFieldRate", fieldFrameRate)
				.put("colorOutput", stats == null || activity.audioOnly2 ? "\u672a\u77e5" : activity.getColorOutput());
		String decoderColor;
		NativeHdrOutput hdrOutput;
		// The HDR output is read once into a local, so the null and disabled checks apply to the
		// same object that is used.
		if (stats != null && Build.VERSION.SDK_INT >= 17 && (hdrOutput = NativeHdrOutput.current) != null && !hdrOutput.disabled) {
			decoderColor = hdrOutput.colorDescription;
		} else {
			decoderColor = "";
		}
		currentStats.put("decoderColor", decoderColor)
				.put("videoDecoderName", stats == null ? "\u672a\u77e5" : stats.decoderName);
		state.put("currentSourceStats", currentStats);
		state.put("revision", activity.revision);
		// Defaults make these keys always present; the web branch below overwrites them.
		state.put("webMedia", false).put("webMediaToken", "").put("webArtworkUrl", "")
				.put("artist", "").put("album", "").put("webMediaError", "");
		boolean webActive = activity.webSourceView != null && activity.webSourceView.hasPage()
				&& activity.webSourceView.isPageVisible();
		// With the page hidden but web mode active and a sniff result present, the page URL falls
		// back to errorTitle.
		boolean errorVisible = !webActive && activity.isWebPageActive() && activity.activeSniff != null;
		state.put("webPageVisible", webActive);
		String pageKey;
		// The title is read under the epgCache monitor, which a writer must also hold for this
		// read to be consistent.
		synchronized (activity.epgCache) {
			pageKey = activity.currentTitle;
		}
		state.put("webPageKey", pageKey);
		state.put("pageUrl", webActive ? activity.webSourceView.getPageUrl() : errorVisible ? activity.errorTitle : "");
		if (webActive || errorVisible) {
			activity.appendWebChannelInfo(state);
			// A web page replaces the channel's source and favorite fields.
			state.put("webPage", true).put("sourceCount", 0).put("sourceIndex", 0)
					.put("favoriteAvailable", false).put("favorite", false);
			if (webActive) {
				JSONObject webState = activity.webSourceView.getMediaState();
				boolean webMediaAvailable = webState.optBoolean("available");
				state.put("webMedia", webMediaAvailable).put("webMediaToken", webState.optString("token"))
						.put("available", webMediaAvailable).put("prepared", webState.optBoolean("prepared"))
						.put("playing", webState.optBoolean("playing"))
						.put("playAvailable", webState.optBoolean("canPlay"))
						.put("pauseAvailable", webState.optBoolean("canPause"))
						.put("artist", webState.optString("artist"))
						.put("album", webState.optString("album"))
						.put("webArtworkUrl", webState.optString("artwork"))
						.put("webMediaError", webState.optString("error"))
						.put("positionMs", Math.max(0L, webState.optLong("positionMs")))
						.put("durationMs", Math.max(0L, webState.optLong("durationMs")))
						.put("seekable", false).put("speed", 1.0)
						.put("previousAvailable", false).put("nextAvailable", false)
						.put("screenshotAvailable", false);
				// An empty web title keeps the channel name set earlier.
				if (webState.optString("title").length() > 0) {
					state.put("name", webState.optString("title"));
				}
				state.put("fileDownloadAvailable", false)
						.put("audioOnly", webState.optBoolean("audioOnly")).put("artworkKey", "");
			}
		}
		if (trackAudio) {
			int selectedSubtitle;
			// -1 means no selection and stays so without a prepared IjkMediaPlayer.
			int selectedAudio = -1;
			int selectedVideo = -1;
			selectedSubtitle = -1;
			JSONArray videoTracks = new JSONArray();
			JSONArray audioTracks = new JSONArray();
			JSONArray subtitleTracks = new JSONArray();
			if (player != null && activity.hasVideo) {
				try {
					IjkMediaPlayer ijkPlayer = player instanceof IjkMediaPlayer ? (IjkMediaPlayer) player : null;
					selectedAudio = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(2);
					selectedVideo = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(1);
					// Type 4 is asked first and type 3 only if it gives nothing; both types go
					// into subtitleTracks.
					selectedSubtitle = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(4);
					if (selectedSubtitle < 0) {
						selectedSubtitle = ijkPlayer == null ? -1 : ijkPlayer.getSelectedTrack(3);
					}
					TrackInfo[] tracks = ijkPlayer == null ? null : ijkPlayer.getTrackInfo();
					// These counters give 1-based numbers per type, while i stays the raw player
					// index compared with the selection. For [video, audio, audio], the second
					// audio is numbered 2 with index 2.
					int videoIndex = 0;
					int audioIndex = 0;
					int subtitleIndex = 0;
					if (tracks != null) {
						for (int i = 0; i < tracks.length; i++) {
							TrackInfo track = tracks[i];
							if (track == null) {
								continue;
							}
							if (track.type == 1) {
								videoIndex++;
								videoTracks.put(buildTrackJson(track, i, videoIndex, "\u89c6\u8f68", i == selectedVideo));
							} else if (track.type == 2) {
								audioIndex++;
								audioTracks.put(buildTrackJson(track, i, audioIndex, "\u97f3\u8f68", i == selectedAudio));
							} else if (track.type == 4 || track.type == 3) {
								subtitleIndex++;
								subtitleTracks.put(buildTrackJson(track, i, subtitleIndex, "\u5b57\u5e55", i == selectedSubtitle));
							}
						}
					}
				} catch (RuntimeException e) {
					Log.w("MainActivity", "Unable to enumerate media tracks", e);
				}
			}
			// Plugin-provided tracks use offset indices so they never collide with player track indices
			TrackGroups plugin = activity.pluginSettings;
			if (plugin != null) {
				// A non-empty plugin video list replaces the player's video tracks entirely, and
				// selection is matched by track id.
				if (!((ArrayList) plugin.videoTracks).isEmpty()) {
					videoTracks = new JSONArray();
					selectedVideo = -1;
					for (int i = 0; i < ((ArrayList) plugin.videoTracks).size(); i++) {
						TrackEntry track = (TrackEntry) ((ArrayList) plugin.videoTracks).get(i);
						int globalIndex = 2000000 + i;
						boolean selected = track.id.equals(plugin.selectedVideoId);
						if (selected) {
							selectedVideo = globalIndex;
						}
						videoTracks.put(new JSONObject().put("index", globalIndex)
								.put("label", track.label).put("info", track.info).put("selected", selected));
					}
				}
				// Plugin subtitle lists are appended to the player's subtitle tracks, not swapped
				// in.
				if (!((ArrayList) plugin.subtitleTracks).isEmpty()) {
					int subtitleSelection = activity.qrRetryCount;
					// A negative stored selection keeps the player's choice.
					if (subtitleSelection >= 0) {
						selectedSubtitle = subtitleSelection;
					}
					for (int i = 0; i < ((ArrayList) plugin.subtitleTracks).size(); i++) {
						TrackEntry track = (TrackEntry) ((ArrayList) plugin.subtitleTracks).get(i);
						int globalIndex = 1000000 + i;
						subtitleTracks.put(new JSONObject().put("index", globalIndex)
								.put("label", track.label + (track.language.isEmpty() ? "" : " \u00b7 " + track.language) + " \u00b7 " + track.info)
								.put("language", track.language).put("selected", globalIndex == selectedSubtitle));
					}
				}
				// Handled after the first plugin list, so a non-negative selectedSubtitleIndex
				// wins over qrRetryCount.
				if (!((ArrayList) plugin.extraSubtitleTracks).isEmpty()) {
					int subtitleSelection = activity.selectedSubtitleIndex;
					if (subtitleSelection >= 0) {
						selectedSubtitle = subtitleSelection;
					}
					for (int i = 0; i < ((ArrayList) plugin.extraSubtitleTracks).size(); i++) {
						TrackEntry track = (TrackEntry) ((ArrayList) plugin.extraSubtitleTracks).get(i);
						int globalIndex = 1500000 + i;
						subtitleTracks.put(new JSONObject().put("index", globalIndex)
								.put("label", track.label + (track.language.isEmpty() ? "" : " \u00b7 " + track.language) + " \u00b7 " + track.info)
								.put("language", track.language).put("selected", globalIndex == selectedSubtitle));
					}
				}
			}
			// Subtitles count as enabled when the preference was never stored.
			boolean subtitlesEnabled = activity.getSharedPreferences("tv_player", 0)
					.getBoolean("media_subtitle_enabled", true);
			state.put("audioTracks", audioTracks).put("videoTracks", videoTracks).put("selectedVideoTrack", selectedVideo)
					.put("subtitleTracks", subtitleTracks).put("selectedAudioTrack", selectedAudio)
					.put("selectedSubtitleTrack", selectedSubtitle)
					.put("subtitlesEnabled", subtitlesEnabled)
					.put("subtitleStyle", new JSONObject().put("sizePercent", activity.subtitleSizePercent)
							.put("position", activity.subtitlePosition)
							.put("offsetPercent", activity.subtitleOffsetPercent)
							.put("shadow", activity.subtitleShadow));
		}
		return state;
	}

	/**
	 * True only for http URLs whose path is "/cast" or ends with "/cast", such as "/room/cast";
	 * "/castx" and parse failures give false.
	 */
	public static boolean isCastUrl(String url) {
		if (!isHttpUrl2(url)) {
			return false;
		}
		try {
			String path = Uri.parse(url).getPath();
			return path != null && ("/cast".equals(path) || path.endsWith("/cast"));
		} catch (RuntimeException e) {
			return false;
		}
	}

}
