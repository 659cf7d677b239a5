package app.tv;
import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlayerHost, callbacks.SourceCallback, callbacks.ChannelCallback {
	public static final DecelerateInterpolator DECELERATE_FAST = new DecelerateInterpolator(1.7F);
	public boolean initialized;
	public volatile boolean destroyed;
	public View channelListPanel;
	public long lastKeyTime;
	public PanelManager panelManager;
	public EpgLoader epgLoader;
	public boolean menuVisible;
	public PlaySession previewSession;
	public DirectVideoView videoView;
	public WebSourceView webSourceView;
	public volatile boolean released;
	public volatile ControllerChannel pendingControllerChannel;
	public TextView statusText;
	public volatile boolean buffering;
	public volatile AbstractMediaPlayer mediaPlayer;
	public volatile float videoAspect;
	public long lastSwitchTime;
	public volatile boolean lowLatency;
	public long playStartTime;
	public Runnable delayedStart;
	public volatile String qualityMode;
	public boolean paused;
	public boolean prepared;
	public boolean subtitleVisible;
	/**
	 * Compared with preparedGeneration and handed to session callbacks to tell the current play
	 * attempt from earlier ones.
	 */
	public volatile int playGeneration;
	public boolean liveStream;
	public int retryCount;
	public Channel playingChannel;
	public volatile String playingUrl;
	public int groupIndex;
	public int channelIndex;
	public int sourceIndex;
	public volatile boolean resumed;
	public SettingsStore settingsStore;
	public int listGroupIndex;
	public volatile boolean userPaused;
	public int videoWidth;
	public String startUrl;
	public ProgramGuide programGuide;
	public boolean firstFrameShown;
	public InputHandler inputHandler;
	public volatile boolean recovering;
	public boolean forceDirect;
	public int videoHeight;
	public int bufferPercent;
	public String lastError;
	public int errorCount;
	public View loadingView;
	public Channel[] channels;
	public TimeShiftWindow timeShiftWindow;
	public HlsVariantList hlsVariants;
	public boolean sessionSeekable;
	public boolean infoVisible;
	public volatile PlaySession session;
	public boolean directMode;
	public boolean hardwareDecode;
	public IjkMediaPlayer ijkPlayer;
	public PlaySession preparedSession;
	public boolean audioMuted;
	public boolean resumePlaying;
	public Channel lastChannel;
	public int userActionCount;
	public RemoteServer remoteServer;
	public boolean pipActive;
	public ControllerLink controllerLink;
	public boolean fullscreen;
	public View rootView;
	public volatile long lastProgressTime;
	public int lastKeyCode = -1;
	public float lastTouchY = -1.0F;
	public final TrackRegistry trackRegistry = new TrackRegistry();
	public final LinkedHashMap sourceCache = new LinkedHashMap<>();
	public final LinkedHashMap logoCache = new LinkedHashMap<>();
	public String inputDigits = "";
	public String lastQuery = "";
	public final MainTask refreshTask = new MainTask(this, 17);
	public final SimpleDateFormat timeFormat;
	public float touchStartX;
	/**
	 * Set to -1 once a prepared session is consumed.
	 */
	public int preparedGeneration;
	public final KeyRepeater keyRepeater;
	public final MainTask hideTask;
	public int screenWidth;
	public int screenHeight;
	public final StatusReporter statusReporter;
	public String userAgentOverride;
	public String referer;
	public int decoderMode;
	public String deviceId;
	public int networkType;
	public int startupStep;
	public long lastStatsTime;
	public final long[] bufferHistory;
	public String lastEpgUrl;
	public String favoritesJson;
	public String catalogVersion;
	public CountDownLatch startLatch;
	public volatile String controllerAddress;
	public volatile String controllerSession;
	public volatile String controllerCatalogId;
	public volatile int subtitleSizePercent;
	public volatile String subtitlePosition;
	public volatile int subtitleOffsetPercent;
	public volatile String subtitleShadow;
	public volatile float playbackSpeed;
	public String castTitle;
	public final LinkedHashSet favorites;
	public final DelayedAction showAction;
	public final DelayedAction hideAction;

	// Applies one command received from a remote controller.
	public static void handleRemoteCommand(MainActivity activity, String command, JSONObject params) throws IOException, JSONException {
		if ("brightness".equals(command)) {
			int brightness = params.getInt("brightness");
			// Brightness must be in the range 1..100.
			if (brightness < 1 || brightness > 100) {
				throw new JSONException("\u4eae\u5ea6\u8d85\u51fa\u8303\u56f4");
			}
			ScreenBrightness.apply(activity, brightness);
			WebSourceView view = activity.webSourceView;
			if (view != null) {
				view.setPlaybackBrightness(brightness);
				return;
			}
		} else {
			if ("volume".equals(command)) {
				AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
				// Devices with fixed volume are rejected. isVolumeFixed exists only from API 21,
				// so the version check guards the call.
				if (audioManager == null || Build.VERSION.SDK_INT >= 21 && audioManager.isVolumeFixed()) {
					throw new IOException("\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u8c03\u8282\u7cfb\u7edf\u97f3\u91cf");
				}
				int volume = params.getInt("volume");
				// Stream 3 is AudioManager.STREAM_MUSIC. The valid volume range is 0 to its
				// maximum, inclusive.
				int streamMaxVolume = audioManager.getStreamMaxVolume(3);
				if (volume < 0 || volume > streamMaxVolume) {
					throw new JSONException("\u97f3\u91cf\u8d85\u51fa\u8303\u56f4");
				}
				audioManager.setStreamVolume(3, volume, 0);
				return;
			}
			if ("source".equals(command)) {
				Channel channel = activity.selectedChannel();
				int index = params.optInt("index", -1);
				// Rejects a request made for a channel other than the current one. changeSource
				// takes a relative step, so index - current moves straight to the target.
				if (!activity.sourceKey().equals(params.optString("sourceKey", ""))) {
					throw new JSONException("\u9891\u9053\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7ebf\u8def");
				}
				if (channel == null || index < 0 || index >= channel.sources.length) {
					throw new JSONException("\u8be5\u7ebf\u8def\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5");
				}
				int current = activity.sourceIndex;
				if (index != current) {
					activity.changeSource(index - current, false, "", false);
					return;
				}
			} else {
				if ("subtitleEnabled".equals(command)) {
					activity.setSubtitlesEnabled(params.optBoolean("enabled", true));
					return;
				}
				if ("favorite".equals(command)) {
					ChannelGroup group = activity.selectedGroup();
					Channel channel = activity.selectedChannel();
					if (channel == null) {
						throw new IOException("\u5f53\u524d\u6ca1\u6709\u53ef\u6536\u85cf\u7684\u9891\u9053");
					}
					String key = favoriteKey(group, channel);
					AbstractCollection favoriteSet = activity.favorites;
					if (favoriteSet.contains(key)) {
						favoriteSet.remove(key);
					} else {
						favoriteSet.add(key);
					}
					activity.saveFavorites();
					activity.updateFavoriteViews();
					View view = activity.channelListPanel;
					if (view != null && view.getVisibility() == 0) {
						// Resets the list group to the playing group, then rebuilds the list so
						// the favorite mark updates.
						activity.showChannelList(activity.listGroupIndex = activity.groupIndex);
						return;
					}
				} else {
					if ("previous".equals(command)) {
						activity.switchChannel(-1);
						return;
					}
					if ("next".equals(command)) {
						activity.switchChannel(1);
						return;
					}
					if (!"toggle".equals(command) && !"play".equals(command) && !"pause".equals(command)) {
						if ("subtitleStyle".equals(command)) {
							// Values outside the accepted sets fall back to 100, "bottom" and
							// "standard". A missing parameter keeps the current value.
							int requestedSize = params.optInt("sizePercent", activity.subtitleSizePercent);
							int sizePercent = requestedSize != 75 && requestedSize != 100 && requestedSize != 125
									&& requestedSize != 150 && requestedSize != 200 ? 100 : requestedSize;
							String requestedPosition = params.optString("position", activity.subtitlePosition);
							String position = !"top".equals(requestedPosition) && !"center".equals(requestedPosition)
									&& !"manual".equals(requestedPosition) ? "bottom" : requestedPosition;
							String requestedShadow = params.optString("shadow", activity.subtitleShadow);
							String shadow = !"none".equals(requestedShadow) && !"strong".equals(requestedShadow)
									? "standard" : requestedShadow;
							activity.subtitleSizePercent = sizePercent;
							activity.subtitlePosition = position;
							// Clamped to the range 0..100. For example, 130 becomes 100.
							activity.subtitleOffsetPercent = Math.max(0,
									Math.min(100, params.optInt("offsetPercent", activity.subtitleOffsetPercent)));
							activity.subtitleShadow = shadow;
							// The style is saved to preferences before it is applied, so the
							// stored style and the shown style agree.
							activity.getSharedPreferences("tv_player", 0).edit()
									.putInt("subtitle_size_percent", activity.subtitleSizePercent)
									.putString("subtitle_position", activity.subtitlePosition)
									.putInt("subtitle_offset_percent", activity.subtitleOffsetPercent)
									.putString("subtitle_shadow", activity.subtitleShadow).apply();
							activity.applySubtitleStyle();
							return;
						}
						IMediaPlayer player = activity.mediaPlayer;
						if (player == null || !activity.prepared) {
							throw new IOException("\u5f53\u524d\u8282\u76ee\u5c1a\u672a\u51c6\u5907\u5b8c\u6210");
						}
						if ("seek".equals(command)) {
							// A duration of zero or less is treated as a stream that cannot seek.
							// The target is clamped to [0, duration].
							long duration = Math.max(0L, player.getDuration());
							if (duration <= 0L) {
								throw new IOException("\u5f53\u524d\u76f4\u64ad\u8282\u76ee\u4e0d\u652f\u6301\u8fdb\u5ea6\u62d6\u52a8");
							}
							activity.seekTo(Math.max(0L, Math.min(duration, params.optLong("positionMs", 0L))));
							if (activity.seekHideDelay() > 0L) {
								activity.showSeekBar();
								return;
							}
						} else {
							if ("speed".equals(command)) {
								if (!activity.supportsSpeed(player)) {
									throw new IOException("\u76f4\u64ad\u4e0d\u652f\u6301\u500d\u901f");
								}
								// The counter is incremented before validation, so rejected speed
								// requests are counted too.
								activity.userActionCount++;
								float speed = (float) params.optDouble("speed", 1.0);
								// The accepted range is 0.25 to 3, inclusive. Only an
								// IjkMediaPlayer applies the speed; any other player accepts only
								// 1.0.
								if (speed < 0.25F || speed > 3.0F) {
									throw new IOException("\u64ad\u653e\u500d\u901f\u5e94\u4e3a 0.25 \u5230 3 \u500d");
								}
								if (player instanceof IjkMediaPlayer) {
									activity.playbackSpeed = speed;
									((IjkMediaPlayer) player).setSpeed(activity.playbackSpeed);
									return;
								}
								if (speed != 1.0F) {
									throw new IOException("Android 4.0 \u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u500d\u901f");
								}
								activity.playbackSpeed = 1.0F;
								return;
							}
							if ("videoTrack".equals(command)) {
								if (!(player instanceof IjkMediaPlayer)) {
									throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u89c6\u9891\u8f68\u9053");
								}
								IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) player;
								int index = params.optInt("index", -1);
								// Indices from 2000000 on address HLS variants instead of native tracks.
								if (index >= 2000000) {
									int variantIndex = index - 2000000;
									if (activity.session != null) {
										HlsVariantList variants = activity.hlsVariants;
										if (variants != null && variantIndex >= 0
												&& variantIndex < ((ArrayList) variants.variants).size()) {
											HlsVariant variant = (HlsVariant) ((ArrayList) activity.hlsVariants.variants).get(variantIndex);
											String choice = "hls:" + variant.id;
											// The choice is saved before the already-selected
											// check, so it is remembered even when no switch
											// happens.
											activity.getSharedPreferences("tv_player", 0).edit()
													.putString(TrackKeys.key("video", activity.playingUrl), choice).apply();
											if (variant.id.equals(activity.hlsVariants.selectedId)) {
												return;
											}
											// The position is only meaningful when the stream has
											// a duration; otherwise playback restarts at 0.
											long currentPosition;
											if (ijkPlayer.getDuration() > 0L) {
												currentPosition = ijkPlayer.getCurrentPosition();
											} else {
												currentPosition = 0L;
											}
											boolean restarts = activity.session.restartOnVariantChange;
											// Sessions flagged restartOnVariantChange always start
											// the new variant from 0, even if the old one was
											// mid-stream.
											long startPosition = restarts ? 0L : currentPosition;
											boolean playing = ijkPlayer.isPlaying();
											Channel channel = activity.playingChannel;
											String url = activity.playingUrl;
											boolean live = activity.liveStream;
											boolean isStartUrl;
											if (url != null && url.equals(activity.startUrl)) {
												isStartUrl = true;
											} else {
												isStartUrl = false;
											}
											// The variant id goes on the current session before
											// startPlayback runs.
											activity.session.variantId = variant.id;
											activity.showLoading(channel.name, "\u6b63\u5728\u5207\u6362\u89c6\u8f68");
											activity.startPlayback(channel, url, live, isStartUrl, null, startPosition);
											// Re-read after startPlayback because mediaPlayer may
											// now hold a different player.
											activity.ijkPlayer = activity.mediaPlayer instanceof IjkMediaPlayer
													? (IjkMediaPlayer) activity.mediaPlayer : null;
											// Records whether the old player was playing before
											// the switch.
											activity.resumePlaying = playing;
											if (restarts && currentPosition > 0L) {
												Toast.makeText(activity,
														"\u6b64\u89c6\u9891\u5207\u6362\u6e05\u6670\u5ea6\u540e\u5c06\u4ece\u5934\u64ad\u653e",
														0).show();
												return;
											}
											return;
										}
									}
									throw new IOException("\u6240\u9009\u89c6\u8f68\u4e0d\u5b58\u5728");
								}
								app.tv.TrackInfo[] trackInfo = ijkPlayer.getTrackInfo();
								if (trackInfo != null && index >= 0 && index < trackInfo.length) {
									app.tv.TrackInfo track = trackInfo[index];
									if (track != null && track.trackType == 1) {
										if (ijkPlayer.getSelectedTrack(1) != index) {
											// Uses -1 when the duration is not positive, meaning
											// there is no position to restore.
											long position = ijkPlayer.getDuration() > 0L ? ijkPlayer.getCurrentPosition() : -1L;
											boolean playing = ijkPlayer.isPlaying();
											ijkPlayer.selectTrack(index);
											// Checks again after selectTrack. If the player kept
											// its old track, this throws before the choice is
											// saved.
											if (ijkPlayer.getSelectedTrack(1) != index) {
												throw new IOException("\u8bbe\u5907\u6682\u4e0d\u652f\u6301\u6b64\u89c6\u8f68\uff0c\u5df2\u4fdd\u7559\u539f\u89c6\u8f68");
											}
											restorePosition(ijkPlayer, position, playing);
											activity.onVideoTrackChanged(ijkPlayer, playing);
										}
										app.tv.TrackInfo selected = trackInfo[index];
										// The track is saved by language and info label rather
										// than by index. restoreVideoTrack matches tracks by this
										// same label.
										String choice = "native:" + TrackKeys.label(selected.getLanguage(), selected.getInfoInline());
										activity.getSharedPreferences("tv_player", 0).edit()
												.putString(TrackKeys.key("video", activity.playingUrl), choice).apply();
										return;
									}
								}
								throw new IOException("\u6240\u9009\u89c6\u8f68\u4e0d\u5b58\u5728");
							}
							if ("audioTrack".equals(command)) {
								if (!(player instanceof IjkMediaPlayer)) {
									throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u97f3\u8f68");
								}
								activity.selectIjkTrack((IjkMediaPlayer) player, params.optInt("index", -1), true);
								return;
							}
							if ("subtitleTrack".equals(command)) {
								if (!(player instanceof IjkMediaPlayer)) {
									throw new IOException("\u7cfb\u7edf\u64ad\u653e\u5668\u4e0d\u652f\u6301\u5207\u6362\u5b57\u5e55\u8f68\u9053");
								}
								activity.selectIjkTrack((IjkMediaPlayer) player, params.optInt("index", -1), false);
								return;
							}
						}
					} else {
						activity.userActionCount++;
						// "toggle" always toggles. "play" and "pause" toggle only when the current
						// state differs from the one requested. For example, "play" while paused
						// gives false != true, so it toggles; "play" while playing does nothing.
						if ("toggle".equals(command)
								|| activity.mediaPlayer != null && activity.prepared
								&& activity.mediaPlayer.isPlaying() != "play".equals(command)) {
							activity.togglePause();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * NaN and infinity become 0; other values are clamped to ±240. For example, 300 gives 240.
	 */
	public static float clampOffset(float offset) {
		if (!Float.isNaN(offset) && !Float.isInfinite(offset)) {
			return Math.max(-240.0F, Math.min(240.0F, offset));
		}
		return 0.0F;
	}

	// Moves the local selection to the channel the controller is showing, if the catalog has it.
	public static boolean syncControllerChannel(MainActivity activity) {
		ControllerChannel target = activity.pendingControllerChannel;
		// Syncs only when there is a pending target, a non-empty controller session, and the
		// target's catalog id equals the controller catalog id.
		if (target != null && activity.controllerSession.length() != 0 && target.catalogId.equals(activity.controllerCatalogId)) {
			ChannelGroup[] groups = ChannelCatalog.groups;
			int groupPos = findGroup(groups, target.groupName);
			int channelPos = -1;
			// A group of type 4 is never matched by name, either here or in the fallback scan
			// below.
			if (groupPos >= 0 && groups[groupPos].type == 4) {
				groupPos = -1;
			}
			if (groupPos >= 0) {
				channelPos = findChannel(groups[groupPos], target);
			}
			if (channelPos < 0) {
				for (int g = 0; g < groups.length; g++) {
					ChannelGroup group = groups[g];
					if (group.type != 4) {
						int found = findChannel(group, target);
						if (found >= 0) {
							groupPos = g;
							channelPos = found;
							break;
						}
					}
				}
			}
			// Positional indices are used only when the controller sent neither a group name nor a
			// channel name. Both indices are bounds-checked against this catalog.
			if (channelPos < 0 && target.groupName.length() == 0 && target.channelName.length() == 0) {
				int targetGroup = target.groupIndex;
				if (targetGroup >= 0 && targetGroup < groups.length) {
					int targetChannel = target.channelIndex;
					if (targetChannel >= 0 && targetChannel < groups[targetGroup].channels.length) {
						groupPos = targetGroup;
						channelPos = targetChannel;
					}
				}
			}
			if (groupPos >= 0 && channelPos >= 0) {
				activity.groupIndex = groupPos;
				activity.channelIndex = channelPos;
				activity.listGroupIndex = groupPos;
				int sourceCount = Math.max(1, groups[groupPos].channels[channelPos].sources.length);
				// Math.max(1, ...) keeps the modulo from dividing by zero when the channel has no
				// sources. An index past the end wraps around: index 5 on a channel with 3 sources
				// gives 2.
				activity.sourceIndex = target.sourceIndex % sourceCount;
				// The pending target is cleared only on a match. When nothing matches it stays
				// set, so a later call can try again against a refreshed catalog.
				activity.pendingControllerChannel = null;
				Log.i("MainActivity",
						"Receiver synchronized controller channel group=" + groups[groupPos].name + " channel="
						+ groups[groupPos].channels[channelPos].name + " source=" + activity.sourceIndex);
				return true;
			}
			Log.w("MainActivity", "Controller channel is absent from receiver catalog group=" + target.groupName
					+ " channel=" + target.channelName);
		}
		return false;
	}

	public static JSONArray toJsonArray(String[] values) {
		JSONArray array = new JSONArray();
		// A null input gives an empty array.
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	public static boolean isRtspUrl(String url) {
		return url != null && url.trim().toLowerCase(Locale.US).startsWith("rtsp://");
	}

	// Creates or reuses the play session for the current channel and wires its callbacks.
	public static void openSession(MainActivity activity) throws IOException {
		boolean webSource = activity.useWebSource();
		boolean catchUp = false;
		boolean direct;
		// Direct mode is used unless this is a web source, or the player type is 3 and direct mode
		// is not forced.
		if (!webSource && (activity.playerType() != 3 || activity.forceDirect)) {
			direct = true;
		} else {
			direct = false;
		}
		PlaySession prepared;
		// A pre-built session is reused only when a time-shift window exists and the session was
		// prepared for the current play generation.
		if (activity.timeShiftWindow != null && activity.preparedGeneration == activity.playGeneration) {
			prepared = activity.preparedSession;
		} else {
			prepared = null;
		}
		// The prepared session is consumed whether or not it was used, so it can never be taken
		// twice.
		activity.preparedSession = null;
		activity.preparedGeneration = -1;
		PlaySession session;
		if (prepared != null) {
			session = prepared;
		} else {
			boolean softwareOnly = PlaySession.softwareOnly;
			boolean hardwareDecode = activity.hardwareDecode;
			boolean lowLatency = activity.lowLatency;
			// "low" and "auto" map to level 0; every other mode maps to 2.
			int qualityLevel = !"low".equals(activity.qualityMode) && !"auto".equals(activity.qualityMode) ? 2 : 0;
			String userAgent = activity.userAgent();
			int threads = activity.threadCount();
			int requestedThreads = activity.threadCount();
			// Above API 15, limitedThreads is capped at 1.
			int limitedThreads = Build.VERSION.SDK_INT > 15 ? Math.min(1, requestedThreads) : requestedThreads;
			int extraThreads = activity.threadCount();
			session = new PlaySession(activity, direct, hardwareDecode, lowLatency, qualityLevel, userAgent, threads,
					limitedThreads, extraThreads);
		}
		if (activity.timeShiftWindow != null) {
			activity.sessionSeekable = session.seekable;
			int generation = activity.playGeneration;
			Channel channel = activity.selectedChannel();
			ChannelSource source = channel.source(activity.sourceIndex);
			TimeShiftWindow window = activity.timeShiftWindow;
			long rangeStart = window.start;
			long rangeEnd = window.end;
			boolean sourceCatchUp = source != null && source.supportsCatchUp() ? true : catchUp;
			SessionCallback rangeCallback = new SessionCallback(activity, generation, session, channel);
			session.rangeStart = rangeStart;
			session.rangeEnd = rangeEnd;
			session.catchUp = sourceCatchUp;
			session.rangeCallback = rangeCallback;
		}
		LoadState state = new LoadState();
		int generation = activity.playGeneration;
		session.eventListener = new SessionListener(activity, session, generation);
		session.loadCallback = new SessionCallback(activity, session, generation, state, 3);
		// A reused prepared session is already started.
		if (prepared == null) {
			session.start();
		}
		// The session is published only after it has started. It then takes the current mute
		// state.
		activity.session = session;
		session.setMuted(activity.audioMuted);
		activity.directMode = direct;
	}

	// Maps a cctv.com live page URL to a catalog channel.
	public static Channel findCctvChannel(String url) {
		Uri uri = parseUri(url);
		if (uri != null && hostMatches(uri.getHost(), "cctv.com")) {
			List<String> pathSegments = uri.getPathSegments();
			int channelPos = 0;
			int segment = 0;
			while (true) {
				int next = segment + 1;
				if (next >= pathSegments.size()) {
					return null;
				}
				// Only the segment after the first "live" is used. For example, /live/cctv5p/
				// becomes cctv5plus. A path with "live" as its last segment gives null.
				if ("live".equalsIgnoreCase(pathSegments.get(segment))) {
					String name = pathSegments.get(next);
					Channel[] allChannels = ChannelCatalog.channels;
					if (name != null) {
						String id = name.toLowerCase(Locale.US);
						if ("cctv9".equals(id)) {
							id = "cctvjilu";
						} else if ("cctv14".equals(id)) {
							id = "cctvchild";
						} else if ("cctv5p".equals(id) || "cctv5+".equals(id)) {
							id = "cctv5plus";
						}
						Channel[] catalog = ChannelCatalog.channels;
						int length = catalog.length;
						for (; channelPos < length; channelPos++) {
							Channel channel = catalog[channelPos];
							if (id.equals(channel.id)) {
								return channel;
							}
						}
					}
					return null;
				}
				segment = next;
			}
		}
		return null;
	}

	public static boolean isSoftwareDecoder(String codecName) {
		// codecName must not be null. The name is lowercased, so prefix checks ignore case.
		String name = codecName.toLowerCase(Locale.US);
		return name.startsWith("omx.google.") || name.startsWith("omx.pv.") || name.startsWith("omx.ffmpeg.")
				|| name.startsWith("omx.avcodec.") || name.startsWith("c2.android.") || name.contains(".software.")
				|| name.contains(".sw.");
	}

	// True for failures worth retrying: timeouts, throttling, server errors and network loss.
	public static boolean isRetryableError(Throwable error) {
		// Never retry on an interrupted thread.
		if (!Thread.currentThread().isInterrupted()) {
			if (!NetworkErrors.isTransient(error)) {
				// Walks the whole cause chain, so a wrapped timeout or HTTP error still counts.
				for (; error != null; error = error.getCause()) {
					if (error instanceof HttpStatusException) {
						int statusCode = ((HttpStatusException) error).statusCode;
						// 408, 429 and any 5xx status are retryable; other statuses are not.
						if (statusCode == 408 || statusCode == 429 || statusCode >= 500 && statusCode <= 599) {
							return true;
						}
					}
					if (error instanceof UnknownHostException || error instanceof SocketTimeoutException
							|| error instanceof ConnectException || error instanceof NoRouteToHostException) {
						return true;
					}
					String message = error.getMessage();
					if (message != null) {
						String lower = message.toLowerCase(Locale.US);
						if (lower.contains("unable to resolve host") || lower.contains("network is unreachable")
								|| lower.contains("connection timed out") || lower.contains("failed to connect")
								|| lower.contains("\u7f51\u7edc\u4e0d\u53ef\u7528")
								|| lower.contains("\u65e0\u6cd5\u89e3\u6790\u4e3b\u673a")) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}

	public static String yangshipinPid(String url) {
		Uri uri = parseUri(url);
		if (uri != null && hostMatches(uri.getHost(), "yangshipin.cn")) {
			try {
				String queryParameter = uri.getQueryParameter("pid");
				// A blank pid counts as absent.
				if (queryParameter != null && queryParameter.trim().length() != 0) {
					return queryParameter.trim();
				}
			} catch (UnsupportedOperationException ignored) {}
		}
		return null;
	}

	// Reselects the video track remembered for the current URL.
	public static void restoreVideoTrack(MainActivity activity, IjkMediaPlayer player, Channel channel) {
		// Does nothing if the player has been replaced since this was scheduled.
		if (channel != null && activity.mediaPlayer == player) {
			activity.restoreTrackSettings(player, true);
			int index = 0;
			String saved = activity.getSharedPreferences("tv_player", 0)
					.getString(TrackKeys.key("video", activity.playingUrl), "");
			// Only "native:" choices are restored here; other saved choices are left as they are.
			if (saved.startsWith("native:")) {
				app.tv.TrackInfo[] trackInfo = player.getTrackInfo();
				if (trackInfo != null) {
					for (; index < trackInfo.length; index++) {
						app.tv.TrackInfo track = trackInfo[index];
						if (track != null && track.trackType == 1
								&& saved.equals("native:" + TrackKeys.label(track.getLanguage(), track.getInfoInline()))) {
							if (player.getSelectedTrack(1) != index) {
								player.selectTrack(index);
							}
							break;
						}
					}
				}
			}
			// Runs whether or not a saved track was found.
			activity.onTracksReady(player, channel);
		}
	}
}
