package app.tv;
import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity
    implements PlaybackHost, PlayerEvents.OnTouchListener, PlayerEvents.ErrorListener {
  public CpuStatsPoller cpuStatsPoller;
  public boolean resumeOnSurface;
  public WebSourceView webSourceView;
  public boolean playWhenReady;
  public volatile String surfaceMode;
  public volatile LinkedHashSet activeTrackKeys;
  public volatile String hardwareDecoder;
  public volatile ChannelInfo channelInfo;
  public volatile float playbackRate;
  public volatile boolean h264SpsCompatibility;
  public int channelIndex;
  public MediaSource currentSource;
  public String currentUrl;
  public long lastSwitchTime;
  public volatile String epgUrl;
  public boolean autoPlay;
  public boolean fullscreen;
  public TextView subtitleText;
  public volatile int currentSession;
  public boolean muted;
  public int lastAudioIndex;
  public boolean firstFrame;
  public long downloadCounter;
  public boolean playbackStarted;
  public int decoderIndex;
  public Thread manifestThread;
  public SourceManager channelAdapter;
  public TextView clockText;
  public long lastFrameTime;
  public FrameLayout overlayContainer;
  public String errorTitle;
  public int cursorIndex;
  public ScreenState currentEpg;
  public boolean errorState;
  public volatile boolean epgEnabled;
  public String errorDetails;
  public volatile String textSize;
  public MediaSource[] sources;
  public MediaSource currentEpisode;
  public ScanController epgInfo;
  public volatile long sessionAnchorTime;
  public boolean isLive;
  public PlayerSlot previewSlot;
  public volatile long lastBandwidth;
  public volatile long encodeDelayTime;
  public volatile long lastInteractionTime;
  public View rootView;
  public volatile long lastProgressTime;
  public int selectedIndex = -1;
  public float lastRate = -1.0F;
  public final LinkedHashMap channelCache = new LinkedHashMap<>();
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
  public final ActionRunnable actionRunnable = new ActionRunnable(this, 17);
  public volatile boolean showDate;
  public final CursorUpdateTask decoderState;
  public final ActionRunnable pendingAction;
  public final TaskQueue taskQueue;
  public int openingSession;
  public final Object downloadLock;
  public String downloadAction;
  public String currentUrl2;
  public String downloadMessage;
  public final LinkedHashMap cache;
  public int retryCount;
  public String currentLabel;
  public int currentSurfaceGeneration;
  public int backupIndex;
  public int bufferedPercent;
  public final HttpHelper sessionRouter;
  public final Object sessionLock;
  public final LinkedHashMap sourceCache;
  public volatile String castHostUrl;
  public volatile String castSessionId;
  public volatile long networkDelayMs;
  public volatile long encodeDelayMs;
  public volatile long castVideoBitrate;
  public volatile long castAudioBitrate;
  public volatile String encodeDetail;
  public volatile long videoQueueDelayMs;
  public volatile long videoSendDelayMs;
  public volatile int catalogGeneration;
  public volatile int lastCatalogGeneration;
  public String lastError;
  public final ControlOverlay clockController;
  public final ControlOverlay infoController;

  /**
   * Case-insensitive. All three substrings must appear, in any position.
   */
  public static boolean isCctvHlsUrl(String url) {
    if (url == null) {
      return false;
    }
    url = url.toLowerCase(Locale.US);
    return url.contains("cctvwbcd")
        && url.contains("/cdrmld") && url.contains(".m3u8");
  }

  /**
   * Empty keys are ignored. Replacing an existing key never evicts. In an insertion-ordered map
   * the first key is the oldest inserted.
   */
  public static void putBoundedCache(LinkedHashMap map, String key,
      TrackMeta meta) {
    if (key.length() == 0) {
      return;
    }
    // Evict the oldest entry once the cache holds 64 keys.
    if (!map.containsKey(key) && map.size() >= 64) {
      map.remove(map.keySet().iterator().next());
    }
    map.put(key, meta);
  }

  public static boolean isAudioOnlyUrl(String url) {
    if (url != null && (url.startsWith("http://")
        || url.startsWith("https://"))) {
      url = Uri.parse(url).getPath();
      if (url == null) {
        return false;
      } else {
        url = url.toLowerCase(Locale.US);
        return url.endsWith(".mp3")
            || url.endsWith("-mp3")
            || url.endsWith(".aac")
            || url.endsWith("-aac")
            || url.endsWith(".m4a")
            || url.endsWith(".flac")
            || url.endsWith(".wav")
            || url.endsWith(".opus");
      }
    } else {
      return false;
    }
  }

  /**
   * Unlike isAudioOnlyUrl, this trims and lowercases first, so scheme case does not matter. Only
   * the path is tested.
   */
  public static boolean isDirectMediaUrl(String url) {
    if (url == null) {
      return false;
    }
    url = url.trim().toLowerCase(Locale.US);
    if (url.startsWith("http://") || url.startsWith("https://")) {
      url = Uri.parse(url).getPath();
      if (url == null) {
        return false;
      } else {
        return url.endsWith(".flv") || url.endsWith(".mp4")
            || url.endsWith(".mkv") || url.endsWith(".webm")
            || url.endsWith(".mov") || url.endsWith(".avi")
            || url.endsWith(".ts") || url.endsWith(".aac")
            || url.endsWith(".mp3");
      }
    } else {
      return false;
    }
  }

  /**
   * Matches ".m3u8" anywhere, query string included.
   */
  public static boolean isHlsUrl(String url) {
    if (url == null) {
      return false;
    }
    url = url.trim().toLowerCase(Locale.US);
    return url.startsWith("http://") || url.startsWith("https://") ? url.contains(".m3u8") || url.contains("format=m3u8") || url.contains("type=m3u8") : false;
  }

  /**
   * Null is passed to the helpers below; isUdpOrRtpUrl treats it as empty.
   */
  public static boolean isStreamingUrl(String url) {
    if (url != null) {
      String lower = url.trim().toLowerCase(Locale.US);
      if (lower.startsWith("rtmp://") || lower.startsWith("rtmpt://")
          || lower.startsWith("rtmps://")) {
        return true;
      }
    }

    return isHttpUrl2(url) || isUdpOrRtpUrl(url);
  }

  public static boolean isUdpOrRtpUrl(String url) {
    String normalized = url;
    if (url == null) {
      normalized = "";
    }

    normalized = normalized.trim().toLowerCase(Locale.US);
    return normalized.startsWith("rtp://") || normalized.startsWith("udp://");
  }

  // Digits, numpad digits, back, enter, menu, play/pause and the D-pad.
  public static boolean isNavigationKey(int keyCode) {
    int mapped = mapKeyCode(keyCode);
    int digit;
    if (mapped >= 7 && mapped <= 16) {
      digit = mapped - 7;
    } else if (mapped >= 144 && mapped <= 153) {
      digit = mapped - 144;
    } else {
      digit = -1;
    }

    return digit >= 0 || mapped == 4 || mapped == 66 || mapped == 82 || mapped == 85 || mapped == 19 || mapped == 20 || mapped == 21 || mapped == 22 || mapped == 23;
  }

  /**
   * Any unrecognized mode, null included, maps to "fit".
   */
  public static String decodeLabel(String mode) {
    return !"stretch".equals(mode) && !"fill".equals(mode) && !"16:9".equals(mode) && !"4:3".equals(mode) ? "fit" : mode;
  }

  /**
   * Any unrecognized resolution, null included, maps to "720p".
   */
  public static String encodeLabel(String resolution) {
    return !"720p".equals(resolution) && !"1080p".equals(resolution) ? ("2k".equals(
        resolution) ? "2k" : ("4k".equals(resolution) ? "4k" : "720p")) : resolution;
  }

  /**
   * Numbers must be 2–3 digits without a leading zero and lie in 10–300. "5" and "301" both fail.
   * Unknown names and null fall back to "standard".
   */
  public static String normalizeTextSize(String size) {
    if (size != null && size.matches("[1-9][0-9]{1,2}")) {
      int value = Integer.parseInt(size);
      if (value >= 10 && value <= 300) {
        return size;
      }
    }

    return !"small".equals(size) && !"slightly_small".equals(size) && !"standard".equals(
        size) && !"large".equals(size) && !"extra_large".equals(size)
        && !"extra_extra_large".equals(size) ? "standard" : size;
  }

  /**
   * Cursor messages skip every session check below. Any other message must carry a host URL and a
   * session id, or it is rejected before the lock is taken.
   */
  public static void handleReceiverMessage(MainActivity activity, JSONObject message, boolean directSwitch) throws IOException, JSONException {
    if ("cursor".equals(message.optString("type"))) {
      activity.applyCursorUpdate(message);
      return;
    }
    String hostUrl = HttpHelper.normalizeHostUrl(message.optString("hostUrl", ""));
    String sessionId = message.optString("sessionId", "").trim();
    if (hostUrl.length() == 0 || sessionId.length() == 0) {
      throw new IOException("接管会话缺少地址或标识");
    }
    boolean alreadyPlaying;
    synchronized (activity.sessionLock) {
      String currentSessionId = activity.castSessionId;
      boolean sameHost = hostUrl.equalsIgnoreCase(activity.castHostUrl);
      alreadyPlaying = false;
      boolean matchesStatus;
      if (!sameHost) {
        JSONObject status = activity.buildStatusJson();
        // An empty channelName never counts as a match. The different defaults (-1 vs -2) keep a
        // missing "source" on both sides from matching.
        matchesStatus = message.optString("channelName", "").length() > 0
            && message.optString("channelName", "").equals(status.optString("channelName", ""))
            && message.optString("groupName", "").equals(status.optString("groupName", ""))
            && message.optInt("source", -1) == status.optInt("source", -2);
      } else {
        matchesStatus = false;
      }
      int generation = message.optInt("catalogGeneration", -1);
      int loadedGeneration = activity.lastCatalogGeneration;
      // Same channel, group, source and loaded catalog on the new host means playback is already
      // right. No new ChannelInfo is set and no main-thread action runs.
      if (!sameHost && generation >= 0 && generation == loadedGeneration && matchesStatus) {
        alreadyPlaying = true;
      }
      if (!sameHost) {
        String previousHostUrl = HttpHelper.normalizeHostUrl(message.optString("previousHostUrl", ""));
        String currentHostUrl = activity.castHostUrl;
        String previousSessionId = message.optString("previousSessionId", "");
        long sinceLastMessage = SystemClock.elapsedRealtime() - activity.sessionAnchorTime;
        // A new host is only accepted as a direct switch from the current session within 3 s.
        if (!directSwitch || currentHostUrl.length() <= 0 || currentSessionId.length() <= 0
            || !currentHostUrl.equalsIgnoreCase(previousHostUrl) || !currentSessionId.equals(previousSessionId)
            || sessionId.length() <= 0 || currentSessionId.equals(sessionId) || sinceLastMessage < 0L
            || sinceLastMessage >= 3000L) {
          throw new IOException("直连切换会话已失效");
        }

        activity.castHostUrl = hostUrl;
        activity.sessionRouter.switchRoute(previousHostUrl, hostUrl);
        activity.epgInfo.reset();
        // Setting -1 forces the catalog load at the end whenever the new host's generation is not
        // the one last loaded, even if it equals catalogGeneration.
        if (message.optInt("catalogGeneration", -1) != activity.lastCatalogGeneration) {
          activity.catalogGeneration = -1;
        }

        activity.encodeDelayMs = -1L;
        activity.networkDelayMs = -1L;
        activity.videoSendDelayMs = -1L;
        activity.videoQueueDelayMs = -1L;
        // Overwriting the incoming delays with -1 means the has() branches below store -1 and
        // restamp their times, so no figure from the old route survives the switch.
        message.put("networkDelayMs", -1L).put("encodeDelayMs", -1L).put("videoQueueDelayMs", -1L)
            .put("videoSendDelayMs", -1L);
        Log.i("MainActivity", "Receiver route changed to " + hostUrl);
      }

      // On the same host the session id must stay the same. Only the cross-host path above may
      // change it.
      if (hostUrl.length() == 0 || sessionId.length() == 0 || sameHost && !sessionId.equals(currentSessionId)) {
        throw new IOException("接管会话与当前控制端不匹配");
      }
      activity.castSessionId = sessionId;
    }

    // Refreshed on every accepted message, so the 3 s switch window counts from the latest one,
    // not from session start.
    activity.sessionAnchorTime = SystemClock.elapsedRealtime();
    if (message.has("networkDelayMs")) {
      activity.networkDelayMs = message.optLong("networkDelayMs", -1L);
      activity.lastBandwidth = SystemClock.elapsedRealtime();
    }

    activity.castVideoBitrate = message.optLong("castVideoBitrate", -1L);
    activity.castAudioBitrate = message.optLong("castAudioBitrate", -1L);
    if (message.has("encodeDelayMs")) {
      activity.encodeDelayMs = message.optLong("encodeDelayMs", -1L);
      activity.encodeDelayTime = SystemClock.elapsedRealtime();
    }

    activity.encodeDetail = message.optString("encodeDetail", "");
    if (message.has("videoQueueDelayMs")) {
      activity.videoQueueDelayMs = message.optLong("videoQueueDelayMs", -1L);
      activity.lastInteractionTime = SystemClock.elapsedRealtime();
    }

    if (message.has("videoSendDelayMs")) {
      activity.videoSendDelayMs = message.optLong("videoSendDelayMs", -1L);
      activity.lastProgressTime = SystemClock.elapsedRealtime();
    }

    int generation = message.optInt("catalogGeneration", -1);
    if (directSwitch && !alreadyPlaying && message.optInt("group", -1) >= 0
        && message.optInt("channel", -1) >= 0) {
      activity.channelInfo = new ChannelInfo(sessionId, message);
    }

    // A changed generation reloads the catalog. Otherwise, if this catalog is already loaded, the
    // main-thread action runs and this thread blocks until it finishes.
    if (generation >= 0 && generation != activity.catalogGeneration) {
      activity.catalogGeneration = generation;
      activity.startCatalogLoad(true);
    } else if (directSwitch && !alreadyPlaying && generation >= 0 && generation == activity.lastCatalogGeneration) {
      activity.runOnMainThreadAndWait(new ActionRunnable(activity, 14));
    }

    activity.scheduleOverlayHide();
  }

  public static void onSourceChanged(MainActivity activity) {
    // Acts only when the surface belongs to the current session. In every other case just the
    // pending selection is reset.
    if (activity.currentSurfaceGeneration == activity.currentSession) {
      MediaSource channel = activity.currentSource;
      if (channel != null) {
        String url = activity.currentUrl;
        if (url != null) {
          // autoPlay is read before resetPendingSelection(), so the value used is the one at
          // entry.
          boolean playNow = activity.autoPlay;
          activity.resetPendingSelection();

          try {
            // The system player is resumed only for the session that was opening and only when
            // resumeOnSurface is set. Otherwise playback restarts through the fallback path.
            if (activity.openingSession != activity.currentSession
                || !activity.resumeOnSurface) {
              activity.playWithFallback(channel, url, playNow);
              return;
            }

            activity.startSystemPlayer(channel, url, playNow, activity.playWhenReady);
          } catch (IOException e) {
            Log.e("MainActivity", "Unable to resume player after Surface creation", e);
            // The message is shown only when the sniffed-failure handler declines the error.
            if (!activity.handleSniffedPlaybackFailure("资源连接失败")) {
              activity.releasePlayer();
              activity.clearErrorOnUi();
              activity.showMessageOnUi(channel.name, "视频界面恢复失败: " + e.getMessage());
            }
          }
          return;
        }
      }
    }
    activity.resetPendingSelection();
  }

  public static void queueImageDownload(MainActivity activity, String imageUrl) {
    if (!isHttpUrl(imageUrl)) {
      Toast.makeText(activity, "图片地址无效", 0).show();
      return;
    }

    String referer = activity.webSourceView == null ? "" : activity.webSourceView.getCurrentUrl();
    WebSourceView view = activity.webSourceView;
    String userAgent;
    if (view == null) {
      userAgent = "";
    } else {
      PageSettings settings = view.pageSettings;
      if (settings != null) {
        userAgent = settings.get("ua");
      } else {
        userAgent = view.userAgent;
      }
    }
    String cookie = CookieManager.getInstance().getCookie(imageUrl);
    synchronized (activity.downloadLock) {
      // The id is taken under downloadLock, so concurrent calls never share an id or cache slot.
      long id = activity.downloadCounter + 1L;
      activity.downloadCounter = id;
      String fileName = URLUtil.guessFileName(imageUrl, null, null);
      int dot = fileName == null ? -1 : fileName.lastIndexOf(46);
      String extension = "";
      // The extension, dot included, is kept only if it is at most 10 chars, and non-alphanumerics
      // are stripped. Example: "a.JPEG" gives "ntv-image-3.JPEG". An empty or bare "." extension
      // becomes ".jpg".
      if (dot >= 0 && fileName.length() - dot <= 10) {
        extension = fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
      }

      String downloadName = "ntv-image-" + id + (extension.length() <= 1 ? ".jpg" : extension);
      activity.cache.put(id,
          new ImageDownloadTask(
              imageUrl,
              referer == null ? "" : referer,
              userAgent == null ? "" : userAgent,
              cookie == null ? "" : cookie,
              downloadName));
      // Keep only the 8 most recent downloads.
      while (activity.cache.size() > 8) {
        // The long id was boxed to Long on put, so this cast holds. LinkedHashMap insertion order
        // makes the first key the oldest.
        Long oldest = (Long) activity.cache.keySet().iterator().next();
        activity.cache.remove(oldest);
      }

      activity.downloadAction = "download";
      activity.currentUrl2 = "/api/browser/download?id=" + id;
      activity.downloadMessage = "已在手机打开图片下载";
    }

    Toast.makeText(activity, "已发送到手机管理网页", 0).show();
  }

  /**
   * Requires a host. Any RuntimeException from parsing counts as not HTTP.
   */
  public static boolean isHttpUrl(String url) {
    try {
      Uri uri = Uri.parse(url);
      return uri.getHost() != null &&
          ("http".equalsIgnoreCase(uri.getScheme())
              || "https".equalsIgnoreCase(uri.getScheme()));
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Tries each offset i*step from start once, wrapping both ways. Java's % can be negative, so the
   * length is added back. Example: start 0, step -1, 3 URLs gives 0, 2, 1. Returns -1 when nothing
   * qualifies or urls is empty.
   */
  public static int findUsableEntry(MediaSource channel, TimeSpan span, int start, int step) {
    for (int i = 0; i < channel.urls.length; ++i) {
      int index = (i * step + start) % channel.urls.length;
      index = index < 0 ? index + channel.urls.length : index;
      CatchupSource catchup = channel.getCatchupSource(index);
      if (catchup != null && catchup.isWithinCatchupWindow(span.startMs, span.endMs, System.currentTimeMillis())) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Runs on the shared executor, never on the calling thread.
   */
  public static void runInBackground(MainActivity activity, String action, Object payload) {
    DeferredTask task = new DeferredTask(activity, action, payload, 4);
    UiSkinManager.executor.execute(task);
  }

  /**
   * Null and whitespace-only values both become null.
   */
  public static String trimToNull(String value) {
    value = value == null ? "" : value.trim();
    return !value.isEmpty() ? value : null;
  }

  /**
   * Blanks are skipped, order is kept and duplicates are dropped. Scanning stops at 8 distinct
   * URLs, so entries after that are never validated. Any non-HTTP(S) entry before then throws.
   */
  public static String[] normalizeNodeUrls(String[] urls) throws JSONException {
    AbstractCollection result = new LinkedHashSet<>();

    for (String url : urls) {
      String trimmed = url == null ? "" : url.trim();
      if (trimmed.length() != 0) {
        String lower = trimmed.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
          throw new JSONException("节目单地址仅支持 HTTP 或 HTTPS");
        }

        result.add(trimmed);
        if (result.size() >= 8) {
          break;
        }
      }
    }

    return (String[]) result.toArray(new String[result.size()]);
  }

  public static int resolveSourceIndex(SourcePlaylist playlist, MediaSource channel) {
    int index = channel.sourceIndex;
    return index >= 0 ? index : playlist.defaultSourceIndex;
  }

  /**
   * Returns the trimmed bytes of a single read of at most 128 bytes, not a parsed line. A file
   * that yields no bytes throws. The stream is closed in every case.
   */
  public static String readFirstLine(File file) throws IOException {
    FileInputStream stream = new FileInputStream(file);

    try {
      byte[] buffer = new byte[128];
      int read = stream.read(buffer);
      if (read > 0) {
        return (new String(buffer, 0, read, "US-ASCII")).trim();
      } else {
        throw new IOException("Empty file: " + file);
      }
    } finally {
      stream.close();
    }
  }

  /**
   * Order matters. "eac3" contains "ac3", so E-AC-3 is tested first. "audio/mpeg-l2" contains
   * "audio/mpeg", so the MP2 equality tests come first. Null or blank gives "--".
   */
  public static String describeCodec(String codec) {
    String name = codec;
    if (codec == null || codec.trim().length() == 0) {
      name = null;
    }

    if (name != null && name.trim().length() != 0) {
      String lower = name.toLowerCase(Locale.US);
      if (!lower.contains("avc") && !lower.contains("h264") && !lower.contains("h.264")) {
        if (!lower.contains("hevc") && !lower.contains("h265") && !lower.contains("h.265")
            && !lower.contains("hvc1") && !lower.contains("hev1")) {
          if (!lower.contains("mpeg2video") && !lower.contains("video/mpeg2")) {
            if (!lower.contains("mp4v") && !lower.contains("mpeg4")) {
              if (!lower.contains("mp4a") && !lower.contains("aac")) {
                if (!lower.contains("eac3") && !lower.contains("e-ac-3")) {
                  if (!lower.contains("ac3") && !lower.contains("ac-3")) {
                    if (lower.contains("opus")) {
                      return "Opus";
                    } else if (lower.contains("vorbis")) {
                      return "Vorbis";
                    } else if (!lower.equals("mp2") && !lower.equals("mp2float")
                        && !lower.equals("audio/mpeg-l2")) {
                      if (!lower.contains("audio/mpeg") && !lower.equals("mp3")) {
                        // Unknown codec: show the last path segment up to the first comma.
                        int slash = name.lastIndexOf(47);
                        if (slash >= 0) {
                          name = name.substring(slash + 1);
                        }

                        // A comma at index 0 is kept. Example: "video/x-vnd.on2.vp8" becomes
                        // "x-vnd.on2.vp8". The result is capped at 16 chars.
                        int comma = name.indexOf(44);
                        if (comma > 0) {
                          name = name.substring(0, comma);
                        }

                        return name.length() > 16 ? name.substring(0, 16) : name;
                      } else {
                        return "MP3";
                      }
                    } else {
                      return "MP2";
                    }
                  } else {
                    return "AC-3";
                  }
                } else {
                  return "E-AC-3";
                }
              } else {
                return "AAC";
              }
            } else {
              return "MPEG-4";
            }
          } else {
            return "MPEG-2";
          }
        } else {
          return "H.265";
        }
      } else {
        return "H.264";
      }
    } else {
      return "--";
    }
  }

  /**
   * Name plus first URL identifies a source. Null gives "".
   */
  public static String sourceSignature(MediaSource channel) {
    if (channel == null) {
      return "";
    }
    return channel.name + "\n" + channel.getUrl(0);
  }
}
