/*
 * Serves the phone-facing control API of the TV app and also receives its player and program
 * callbacks. Each public request method handles one request from a management page or a paired
 * phone and returns JSON text, a DataPayload of bytes with a content type, or a MediaResponse.
 * Nearly all of them read or change fields of the shared MainActivity directly. View work is
 * handed to the UI thread through runOnUiThread, runOnMainThreadAndWait or a posted task, while
 * blocking network and file work runs on the caller's thread. Each callback that carries a request
 * id does nothing unless that id equals activity.currentSession, so events from a superseded
 * playback session are dropped.
 */
package app.tv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.AnimationTicker;
import app.channel.ProgramListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * One instance is registered for both player events and program events; apart from the activity
 * reference it keeps no state, so every effect lands in MainActivity or in the stores it owns.
 */
public final class RemoteControlApi implements PlayerEventListener, ProgramListener {

	/** A recording resource address in a rewritten playlist; group 1 is its token. */
	private static final Pattern RECORDING_TOKEN = Pattern.compile("/api/recording/resource/([\\w.-]+)");

	/**
	 * Every request and callback reads and writes this activity's fields directly; shared maps and
	 * locks such as scriptResults, channelCache and statusLock belong to it.
	 */
	public final MainActivity activity;

	public RemoteControlApi(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * A body without a source field is resolved by UserScriptParser from its url field, with an
	 * empty string when url is absent. A body with a source field is parsed locally, and its
	 * fileName must end in .js, ignoring case.
	 */
	public static String buildUserScript(JSONObject body) throws IOException, JSONException {
		if (!body.has("source")) return UserScriptParser.fromUrl(body.optString("url", "")).toString();
		String source = body.getString("source");
		String fileName = body.optString("fileName", "");
		if (fileName == null || !fileName.toLowerCase(Locale.US).endsWith(".js")) throw new IOException("请选择 .user.js 或 .js 脚本文件");
		// Backslashes are turned into slashes so Windows-style paths also split at their last
		// separator, e.g. C:\dl\Foo.user.js becomes C:/dl/Foo.user.js and then the name Foo.
		String clean = fileName.replace('\\', '/');
		String name = clean.substring(clean.lastIndexOf('/') + 1).replaceFirst("(?i)(?:\\.user)?\\.js$", "");
		// A file named just .js or .user.js leaves an empty name, which is replaced by a fixed
		// default label.
		if (name.length() == 0) name = "本地脚本";
		// The script name is cut to at most 80 characters; the third argument is passed as an
		// empty string.
		return UserScriptParser.parseSource(source, name.substring(0, Math.min(80, name.length())), "").toString();
	}

	public void runOnMainThread() {
		// Posts an AnimationTicker built with this API and selector 14 to the UI thread and
		// returns without waiting for it to run.
		activity.runOnUiThread(new AnimationTicker(this, 14));
	}

	/**
	 * Returns a control-page asset in one of two ways. An asset missing from WebAssets is
	 * downloaded on every call, and only three fixed names are allowed. A bundled asset is read
	 * from the APK's control/ folder once and then served from main.scriptResults.
	 */
	public DataPayload loadWebResource(String asset) throws IOException {
		final MainActivity main = activity;
		
		if (!WebAssets.exists("/" + asset)) {
			String resourceUrl;
			// The content type is picked by extension: .js is served as JavaScript and everything
			// else in this branch as HTML.
			String contentType = asset.endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8";
			if ("flymouse.html".equals(asset)) {
				resourceUrl = "https://pages.example/tv-project/flymouse.html";
			} else if ("video-recorder.html".equals(asset)) {
				resourceUrl = "https://pages.example/tv-project/video-recorder.html";
			} else if ("mp4-finalizer.js".equals(asset)) {
				resourceUrl = "https://pages.example/tv-project/mp4-finalizer.js";
			} else throw new IOException("网页资源不存在");
			// Only the first candidate returned by GithubProxy.candidates is tried; a failure
			// there is thrown to the caller rather than retried against later candidates.
			resourceUrl = GithubProxy.candidates(resourceUrl).get(0);
			HttpURLConnection connection = HttpClientHolder.open(new URL(resourceUrl));
			try {
				connection.setConnectTimeout(12000);
				connection.setReadTimeout(18000);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("User-Agent", "nTv/1.8.1");
				int status = connection.getResponseCode();
				// Any non-2xx status, including an unfollowed redirect, becomes an IOException
				// that carries the status code.
				if (status < 200 || status >= 300) throw new IOException("在线网页下载失败：HTTP " + status);
				// A declared Content-Length above 2 MiB (2097152 bytes) is rejected before any
				// body is read; an unknown length (-1) passes, which is why the size is checked
				// again after reading.
				if (connection.getContentLength() > 2097152) throw new IOException("在线网页文件过大");
				InputStream input = connection.getInputStream();
				try {
					java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int length; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
					byte[] data = output.toByteArray();
					// The second check covers responses without a length header: a 3 MiB body with
					// no Content-Length is read fully and only then rejected.
					if (data.length > 2097152) throw new IOException("在线网页文件过大");
					return new DataPayload(data, contentType);
				} finally {
					input.close();
				}
			} finally {
				connection.disconnect();
			}
		}
		
		DataPayload cached;
		// The cache is read under the map's own lock; a hit returns the same DataPayload object
		// that earlier callers received.
		synchronized (main.scriptResults) {
			cached = (DataPayload) main.scriptResults.get(asset);
		}
		if (cached != null) return cached;
		// Reached only for assets that WebAssets reported present at the start, so this repeats
		// that earlier check.
		if (!WebAssets.exists("/" + asset)) throw new IllegalArgumentException("网页资源不存在");
		
		String path;
		// The operation and decoder pages are both served from the same advanced.html file.
		if ("/pages/operation.html".equals("/" + asset) || "/pages/decoder.html".equals("/" + asset)) {
			path = "control/pages/advanced.html";
		} else {
			// "/" + asset equals "/" only when asset is empty, so an empty request maps to
			// control/index.html; any other asset maps to control/ followed by its name.
			path = "control/" + ("/".equals("/" + asset) ? "index.html" : asset);
		}
		
		InputStream input = main.getAssets().open(path);
		try {
			String contentType = asset.endsWith(".css") ? "text/css; charset=utf-8"
					: asset.endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8";
			java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int length; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
			byte[] data = output.toByteArray();
			DataPayload result = new DataPayload(data, contentType);
			// Two threads that miss the cache at the same moment both read the asset and both
			// store it; the last put wins, and both hold the same bytes.
			synchronized (main.scriptResults) {
				main.scriptResults.put(asset, result);
			}
			return result;
		} finally {
			input.close();
		}
	}

	/**
	 * Builds the channel list for one source, with a per-channel enabled flag and a revision value
	 * the caller can use to tell whether the list has changed.
	 */
	public String channelsJson(String sourceUrl) throws IOException, JSONException {
		// The repository lock is held for the whole build, so the channels, the hidden settings
		// and the revision all come from one consistent snapshot.
		synchronized (activity.playlistRepository) {
			ChannelInfo2[] channels = activity.playlistRepository.channelsFor(sourceUrl);
			JSONObject hiddenConfig = activity.playlistRepository.hiddenSettings().optJSONObject(sourceUrl);
			// A source with no hidden settings gets an empty set, so every channel reports
			// enabled.
			Set<String> hidden = hiddenConfig == null ? new HashSet<>() : PlaylistRepository.hiddenSet(hiddenConfig.optJSONArray("hidden"));
			JSONArray result = new JSONArray();
			for (ChannelInfo2 channel : PlaylistRepository.visibleChannels(channels, hiddenConfig, true)) {
				result.put(new JSONObject()
						.put("id", PlaylistRepository.channelId(channel))
						.put("name", channel.name)
						.put("enabled", !hidden.contains(channel.name.toLowerCase(Locale.US))));
			}
			return new JSONObject().put("ok", true).put("channels", result)
					.put("revision", PlaylistRepository.revision(channels, hiddenConfig)).toString();
		}
	}

	/**
	 * Fetches a playlist requested by the phone. A known configured source reuses its record; an
	 * unknown URL gets a synthetic mobile_ record whose cached copy is tracked in a bounded,
	 * most-recent-last index in preferences.
	 */
	public DataPayload fetchPlaylist(String rawPlaylistUrl) throws IOException {
		PlaylistRepository sourceStore = activity.playlistRepository;
		String playlistUrl = rawPlaylistUrl == null ? "" : rawPlaylistUrl.trim();
		// A null URL becomes empty after trimming and is rejected here along with any URL the
		// repository does not accept as a source.
		if (playlistUrl.length() == 0 || !PlaylistRepository.isValidSourceUrl(playlistUrl)) throw new IOException("频道源地址无效");
		// Local sources are read directly and skip the cache, metadata and index bookkeeping
		// below.
		if (PlaylistRepository.isLocalSource(playlistUrl)) return new DataPayload(sourceStore.readLocalSource(playlistUrl), "text/plain; charset=utf-8");

		SourceRecord entry = null;
		for (SourceRecord configured : sourceStore.cachedEntries()) {
			// Configured sources are matched by exact, case-sensitive string equality on the
			// trimmed URL.
			if (playlistUrl.equals(configured.location)) { entry = configured; break; }
		}
		if (entry == null) {
			String id;
			try {
				// The synthetic id is "mobile_" plus the first 20 hex characters of the SHA-256 of
				// the UTF-8 URL, so the same URL always maps to the same cache file.
				id = "mobile_" + PlaylistRepository.hexDigest(MessageDigest.getInstance("SHA-256")
					.digest(playlistUrl.getBytes("UTF-8"))).substring(0, 20);
			} catch (Exception unavailable) {
				// If hashing fails, the id falls back to the hex of String.hashCode, which is
				// shorter and can collide between different URLs.
				id = "mobile_" + Integer.toHexString(playlistUrl.hashCode());
			}
			entry = new SourceRecord(id, "手机频道源", playlistUrl, true);
		}

		PlaylistLoadResult result = sourceStore.loadPlaylist(entry,
				SystemClock.elapsedRealtime() + (UrlUtils.findDirectUrl(playlistUrl) == null ? 25000 : 6000));
		// Only a fresh download is written to the store; a result that is not fresh returns its
		// data without rewriting the cached copy.
		if (result.fresh) sourceStore.storeEntry(entry, result.data);
		// Metadata is stored under a key that includes the source id, so the eviction loop below
		// can remove it with the same key.
		if (result.metadata != null) sourceStore.prefs.edit().putString("playlist_cache_metadata_" + entry.sourceId, result.metadata.toJson()).apply();

		// Locking the repository keeps concurrent fetches from interleaving the read, trim and
		// write of the index.
		synchronized (sourceStore) {
			if (entry.sourceId.startsWith("mobile_")) {
				ArrayList<String> index = new ArrayList<>();
				// The index is a JSON array of source ids ordered from oldest to newest.
				String stored = sourceStore.prefs.getString("mobile_playlist_cache_index_v1", "");
				if (stored.length() > 0) try {
					JSONArray array = new JSONArray(stored);
					for (int i = 0; i < array.length(); i++) {
						String id = PlaylistRepository.sanitizeName(array.optString(i, ""));
						// Empty ids and the current id are dropped while reading, so re-adding the
						// current id at the end moves it to the newest position instead of
						// duplicating it.
						if (id.length() > 0 && !id.equals(entry.sourceId)) index.add(id);
					}
				} catch (JSONException ignored) {}
				index.add(entry.sourceId);
				// Keep only the 20 most recent phone-provided playlists cached
				while (index.size() > 20) {
					// Eviction starts at the oldest entry: with 21 ids, the first one loses both
					// its cached playlist file and its metadata key.
					String removed = index.remove(0);
					sourceStore.context.deleteFile("online-playlist-" + removed + ".txt");
					sourceStore.prefs.edit().remove("playlist_cache_metadata_" + removed).apply();
				}
				JSONArray saved = new JSONArray();
				for (String id : index) saved.put(id);
				// The trimmed index is written back in the same oldest-to-newest order.
				sourceStore.prefs.edit().putString("mobile_playlist_cache_index_v1", saved.toString()).apply();
			}
		}
		return new DataPayload(result.data, "text/plain; charset=utf-8");
	}

	/**
	 * Sends an APK to another TV. It first reads the receiver's /api/state to check that APK
	 * transfer is supported and the size is within the limit, then POSTs the raw bytes and returns
	 * the receiver's JSON reply with the normalized receiverUrl added.
	 */
	public String uploadApkToTv(byte[] apk, String rawReceiverUrl, String selectedName) throws IOException, JSONException {
		String receiverUrl = TvCastClient.normalizeBaseUrl(rawReceiverUrl == null ? "" : rawReceiverUrl.trim());
		if (receiverUrl.length() == 0) throw new IOException("请填写电视 IP，再发送 APK");
		// The receiver URL is normalized a second time and checked for emptiness again.
		String baseUrl = TvCastClient.normalizeBaseUrl(receiverUrl);
		if (baseUrl.length() == 0) throw new IOException("请填写电视 IP，再发送 APK");
		JSONObject status;
		try {
			// The two numbers are the 8000 ms and 15000 ms timeouts passed to TvCastClient for
			// this state request.
			status = TvCastClient.requestJson(baseUrl + "/api/state", "GET", null, 8000, 15000);
		} catch (IOException error) {
			// Any connection or read failure during the state request is replaced by one generic
			// message, so the original cause is not passed on.
			throw new IOException("无法连接电视，请确认电视端 nTv 正在运行");
		}
		// A receiver whose state lacks apkTransferProtocol reads as 0 and is treated as too old to
		// accept APKs.
		if (status.optInt("apkTransferProtocol", 0) < 1) throw new IOException("电视端版本较旧，不支持 APK 投送，请先更新电视端 nTv");
		int receiverLimit = status.optInt("apkTransferMaxBytes", 0);
		// A missing or zero limit skips this check. The message rounds down to whole megabytes
		// with a minimum of 1, so 8388608 shows 8 and 500000 shows 1.
		if (receiverLimit > 0 && apk.length > receiverLimit) {
			throw new IOException("APK 超过电视可接收的 " + Math.max(1, receiverLimit / 1024 / 1024) + " MB");
		}
		
		// The chosen file name goes into the query string URL-encoded as UTF-8; null becomes an
		// empty name.
		String name = URLEncoder.encode(selectedName == null ? "" : selectedName, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/apk/upload?name=" + name).openConnection();
		connection.setConnectTimeout(8000);
		// The 120 s read timeout covers the time the receiver spends storing and checking the file
		// before it replies.
		connection.setReadTimeout(120000);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
		// Fixed-length streaming sends the exact Content-Length and writes the body without the
		// connection buffering a second copy.
		connection.setFixedLengthStreamingMode(apk.length);
		OutputStream output = connection.getOutputStream();
		try {
			output.write(apk);
		} finally {
			output.close();
		}
		
		int responseCode = connection.getResponseCode();
		// Non-2xx replies are read from the error stream, which may be null; that case is treated
		// as an empty body.
		InputStream input = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
		byte[] body;
		try {
			if (input != null) {
				ByteArrayOutputStream buffered = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				for (int length; (length = input.read(buffer)) != -1;) buffered.write(buffer, 0, length);
				body = buffered.toByteArray();
			} else {
				body = new byte[0];
			}
		} finally {
			if (input != null) input.close();
			connection.disconnect();
		}
		String text = new String(body, "UTF-8");
		
		// For a rejected upload, the message field of a JSON body is used when present; a body
		// that is not JSON gives a message with the status code instead.
		if (responseCode < 200 || responseCode >= 300) {
			String message;
			try {
				message = new JSONObject(text).optString("message", "电视拒绝接收 APK");
			} catch (JSONException ignored) {
				message = "电视接口返回 " + responseCode;
			}
			throw new IOException(message);
		}
		// A 2xx reply that is not JSON throws JSONException to the caller, and a reply whose ok is
		// missing or false becomes an IOException.
		JSONObject result = new JSONObject(text);
		if (!result.optBoolean("ok", false)) throw new IOException(result.optString("message", "电视拒绝接收 APK"));
		return result.put("receiverUrl", receiverUrl).toString();
	}

	/**
	 * Serves the current stream to the recorder. A null opaqueUrl means the activity's playingUrl;
	 * otherwise it must be a token registered in pendingTokens by an earlier playlist rewrite in
	 * this method. Playlists are rewritten so that their proxied entries point back at
	 * /api/recording/resource/, and each new token is registered.
	 */
	public DataPayload recordingResource(String opaqueUrl) throws IOException {
		final MainActivity main = activity;
		final HlsPlayer activePlayer = main.activeStatsPlayer;
		String sourceUrl = main.playingUrl;
		if (activePlayer == null || sourceUrl == null || sourceUrl.length() == 0) throw new IOException("当前频道还没有可录制的视频流");
		if (opaqueUrl != null) {
			synchronized (activePlayer.pendingTokens) {
				// The token is checked under the player's pendingTokens lock, the same lock used
				// when tokens are added below.
				if (!activePlayer.pendingTokens.containsKey(opaqueUrl)) throw new IOException("录制资源令牌无效或已过期");
			}
			try {
				// The token's .m3u8/.mp3 suffix is no Base64 (the proxy strips it the same way)
				sourceUrl = new String(Base64.decode(opaqueUrl.split("\\.", 2)[0], Base64.URL_SAFE), HlsPlayer.CHARSET);
			} catch (IllegalArgumentException error) {
				// android.util.Base64 signals malformed input with IllegalArgumentException, which
				// is turned into an IOException with a user message.
				throw new IOException("录制资源令牌格式错误");
			}
		}
		if (sourceUrl.length() == 0) throw new IOException("当前频道还没有可录制的视频地址");

		// NamedBytes.name is passed both to the playlist test and, at the end, as the
		// DataPayload's second argument, the slot other callers fill with a content type.
		NamedBytes resource = activePlayer.resolveEntry(sourceUrl);
		if (HlsPlayer.isPlaylistType(sourceUrl, resource.name)) {
			// Point proxied playlist and segment URLs at the recording endpoint instead of the local proxy
			String proxyRoot = "http://" + activePlayer.host + ":" + activePlayer.serverSocket.getLocalPort() + "/";
			// Both proxy/ and media/ addresses become recording addresses, so every follow-up
			// request for nested playlists and segments comes back through this method.
			String text = new String(resource.data, HlsPlayer.CHARSET).replace(proxyRoot + "proxy/", "/api/recording/resource/")
					.replace(proxyRoot + "media/", "/api/recording/resource/");
			// Each rewritten address's token, which can include a suffix, is recorded with the
			// current elapsedRealtime, so later requests for it pass the check above.
			Matcher token = RECORDING_TOKEN.matcher(text);
			synchronized (activePlayer.pendingTokens) {
				while (token.find()) activePlayer.pendingTokens.put(token.group(1), SystemClock.elapsedRealtime());
			}
			// Non-playlist resources such as segments are returned byte for byte without
			// rewriting.
			resource = new NamedBytes(text.getBytes(HlsPlayer.CHARSET), resource.name);
		}
		return new DataPayload(resource.data, resource.name);
	}

	public DataPayload captureScreenshot(boolean requestFresh) throws IOException {
		// The TrackInfoWrapper built with this API and selector 6 is handed to captureJpeg along
		// with the freshness flag.
		TrackInfoWrapper listener = new TrackInfoWrapper(this, 6);
		// Both branches differ only in the boolean, so requestFresh is forwarded unchanged and the
		// bytes are always labelled image/jpeg.
		return new DataPayload(requestFresh ? activity.displayMode.captureJpeg(listener, true)
				: activity.displayMode.captureJpeg(listener, false), "image/jpeg");
	}

	public void sendToPage(String event, Object data) {
		// Hands the event name and data to MainActivity.runInBackground and returns at once.
		MainActivity.runInBackground(activity, event, data);
	}

	public Bundle settingsBundle() {
		Bundle result = new Bundle();
		ChannelInfo2 currentChannel = activity.getCurrentChannel();
		// The number of sources is the URL count of the current channel, or 0 when there is no
		// current channel.
		result.putInt("sources", currentChannel == null ? 0 : currentChannel.urls.length);
		result.putInt("source", activity.sourceIndex);
		result.putString("decode", activity.decodeMode);
		result.putString("ratio", activity.videoScaleMode);
		result.putInt("timeout", activity.autoSwitchSourceSeconds);
		result.putBoolean("boot", activity.autoStart);
		result.putBoolean("reverse", activity.reverseKeys);
		result.putBoolean("clock", activity.showDate);
		result.putBoolean("position", activity.showPlaybackPosition);
		result.putBoolean("speed", activity.showNetworkSpeed);
		result.putBoolean("debug", activity.showDebugInfo);
		result.putBoolean("epg", activity.epgEnabled2);
		result.putString("version", "1.8.1");
		AppUpdater updater = activity.appUpdater;
		// The update keys are added only when an updater exists, so a reader must treat them as
		// optional.
		if (updater != null) {
			JSONObject status = updater.statusJson();
			result.putString("updateState", status.optString("state"));
			result.putString("updateVersion", status.optString("versionName"));
		}
		return result;
	}

	/**
	 * Builds the state JSON for a control page. The page name decides which sections are included:
	 * a known page name gets its own subset, and a null, empty or unknown name gets everything.
	 * Any JSONException gives a fixed failure object instead of an exception.
	 */
	public String stateJson(String page) {
		int groupIndex;
		ChannelInfo2 channel;
		ChannelGroup[] groups;
		final MainActivity main = activity;
		try {
			// Page names are trimmed and lowercased with Locale.US, so " Home " selects the home
			// subset.
			String normalizedPage = page == null ? "" : page.trim().toLowerCase(Locale.US);
			// Unknown or empty pages get the complete state
			boolean fullPage = !("home".equals(normalizedPage) || "advanced".equals(normalizedPage)
					|| "browser".equals(normalizedPage) || "cast".equals(normalizedPage)
					|| "channels".equals(normalizedPage) || "flymouse".equals(normalizedPage)
					|| "groups".equals(normalizedPage) || "playback".equals(normalizedPage)
					|| "system".equals(normalizedPage));
			groups = ChannelGuide.groupList;
			// The stored group index is clamped into range, e.g. 7 with 5 groups gives 4 and -2
			// gives 0.
			groupIndex = Math.max(0, Math.min(main.channelGroupIndex, groups.length - 1));
			ChannelGroup group = groups[groupIndex];
			// ChannelGuide.wrapChannelIndex maps the stored channel index into the group's channel
			// array before it is used to index that array.
			int channelIndex = ChannelGuide.wrapChannelIndex(group.channels, main.channelIndex);
			channel = group.channels[channelIndex];
			
			JSONObject result = new JSONObject();
			result.put("ok", true);
			result.put("takeoverProtocol", 1);
			if (fullPage) {
				// The cast-cursor block appears only in the full state, and receiverReady is
				// always false.
				result.put("castCursor", new JSONObject()
						.put("receiverReady", false)
						.put("drawnLocally", main.flyMouseForced).put("x", main.videoAspect).put("y", main.audioGain));
			}
			result.put("apkTransferProtocol", 1);
			// The advertised limit is a quarter of the maximum heap clamped to 8–64 MiB. A 128 MiB
			// heap gives 32 MiB, 16 MiB gives 8 MiB and 512 MiB gives 64 MiB. A sending device
			// reads this value in uploadApkToTv.
			result.put("apkTransferMaxBytes", Math.min(67108864,
					(int) Math.max(8388608L, Math.min(67108864L, Runtime.getRuntime().maxMemory() / 4L))));
			result.put("githubUrl", "https://code.example/tv-project");
			String managementUrl = main.managementServer == null ? null : main.managementServer.baseUrl();
			// A trailing index.html (10 characters) is cut off, so a base ending in /index.html is
			// reported ending in /.
			if (managementUrl != null && managementUrl.endsWith("index.html")) managementUrl = managementUrl.substring(0, managementUrl.length() - 10);
			result.put("managementUrl", managementUrl == null ? "" : managementUrl);
			result.put("isTelevision", main.isTvDevice());
			result.put("canInitiateTakeover", false);
			result.put("networkTransport", NetworkInfo2.transportName(main));
			result.put("wifiDirect", main.wifiDirect == null ? new JSONObject() : main.wifiDirect.statusJson());
			// The Wi-Fi Direct object is copied from its status and then has active forced to
			// false.
			result.getJSONObject("wifiDirect").put("active", false);
			if (fullPage) {
				result.put("castBackground", new JSONObject().put("active", false));
				// The takeover session counts as connected only when both the host URL and the
				// session id are set and the last anchor is under 3000 ms old; receiveApk uses the
				// same 3 s rule.
				result.put("takeoverSessionConnected", main.castHostUrl.length() > 0 && main.castSessionId.length() > 0
						&& SystemClock.elapsedRealtime() - main.sessionAnchorTime < 3000L);
				// Silence is 0 when there is no host or no anchor time yet, and otherwise the time
				// since the anchor, never negative.
				result.put("takeoverSessionSilenceMs", main.castHostUrl.length() == 0 || main.sessionAnchorTime <= 0
						? 0L : Math.max(0L, SystemClock.elapsedRealtime() - main.sessionAnchorTime));
			}
			DisplayMetrics metrics = main.getResources().getDisplayMetrics();
			// View sizes are clamped at zero, since a view that has not been laid out can report
			// 0.
			int width = Math.max(0, main.rootView.getWidth());
			int height = Math.max(0, main.rootView.getHeight());
			// A density floor of 0.1 keeps the dp division from dividing by zero.
			float density = Math.max(0.1f, metrics.density);
			// The diagonal is rounded to one decimal, e.g. 54.63 gives 54.6. The negated
			// comparison also maps NaN and values of 0 or below to 0.
			double inches = !(main.screenDiagonal > 0f) ? 0.0 : Math.round(main.screenDiagonal * 10f) / 10.0;
			result.put("display", new JSONObject()
					.put("width", width).put("height", height)
					.put("widthDp", Math.round(width / density)).put("heightDp", Math.round(height / density))
					.put("densityDpi", metrics.densityDpi).put("diagonalInches", inches));
			
			if (fullPage || "system".equals(normalizedPage)) {
				// A missing progress state or updater gives an empty object, so the key is present
				// even when there is no data.
				result.put("system", main.progressState == null ? new JSONObject() : main.progressState.toJson());
				result.put("cjsPlugin", CjsPlugin.statusJson());
				result.put("update", main.appUpdater == null ? new JSONObject() : main.appUpdater.statusJson());
			}
			if (fullPage || "cast".equals(normalizedPage) || "flymouse".equals(normalizedPage)) {
				boolean webPageActive = false;
				result.put("cast", new JSONObject()
						.put("available", false).put("running", false)
						.put("webPageActive", webPageActive));
			}
			
			JSONObject current = new JSONObject()
				.put("groupIndex", groupIndex).put("channelIndex", channelIndex)
				.put("group", group.name).put("name", channel.name)
				.put("sourceIndex", (channel.catalogSource < 0 ? group.type : channel.catalogSource) == 3
						? main.sourceIndex : 0).put("sourceCount", Math.max(1, channel.urls.length))
				.put("webPageActive", main.webSourceView != null && main.webSourceView.isActive() && main.webSourceView.isReady());
			
			// The activity adds its web-channel fields to the same current object before it is
			// attached.
			main.putWebChannelState(current);
			result.put("current", current);
			
			if (fullPage) {
				String directUrl = main.playingUrl;
				// Direct recording needs player state 3 and a plain HLS URL. The channel must not
				// be a proxy, direct-host or cctv source, must have no custom request headers, and
				// must not need the SDK-specific HLS workaround.
				boolean proxyRecording = directUrl != null && main.getPlayerState() == 3 && !main.proxySource
						&& !main.directHostSource && !main.cctvSource && main.requestHeaders == null
						&& MainActivity.isHlsUrl(directUrl) && !MainActivity.needsHlsWorkaround(Build.VERSION.SDK_INT, directUrl);
				// Without direct mode, recording is still offered when an active stats player
				// exists, and then it goes through recordingResource.
				boolean canRecord = (directUrl != null && directUrl.length() > 0) && (proxyRecording || main.activeStatsPlayer != null);
				result.put("recording", new JSONObject().put("available", canRecord)
						.put("name", current.optString("name", channel.name)).put("group", current.optString("group", group.name))
						.put("width", Math.max(0, main.videoWidth)).put("height", Math.max(0, main.videoHeight))
						.put("sourceMode", proxyRecording ? "direct" : "proxy")
						.put("sourceUrl", proxyRecording ? directUrl : "")
						.put("playlistPath", "/api/recording/playlist"));
				result.put("playRequestId", main.currentSession);
				result.put("sniffedResources", main.getSniffedMediaJson());
			}
			
			if (fullPage || "flymouse".equals(normalizedPage)) {
				result.put("remotePlayback", main.recordingInfo(channel));
				result.put("browserAction", main.toJson());
			}
			if (fullPage || "home".equals(normalizedPage)) {
				// Every group and every channel is serialized in full, so the home section grows
				// with the size of the catalog.
				JSONArray groupArray = new JSONArray();
				for (int index = 0; index < groups.length; index++) {
					JSONArray channelArray = new JSONArray();
					for (ChannelInfo2 item : groups[index].channels) {
						channelArray.put(new JSONObject().put("number", item.number).put("name", item.name)
								.put("epgId", item.epgId == null ? "" : item.epgId).put("logoUrl", item.logoUrl).put("subtitleUrls", item.subtitleUrls()).put("radio", item.radio)
								.put("sourceCount", Math.max(1, item.urls.length)));
					}
					JSONObject groupJson = new JSONObject();
					groupJson.put("name", groups[index].name);
					groupJson.put("channels", channelArray);
					groupArray.put(groupJson);
				}
				result.put("groups", groupArray);
			}
			// Settings are always included, and the normalized page name and full flag are passed
			// on so the settings builder can choose its own subset.
			result.put("settings", main.buildSettingsJson(normalizedPage, fullPage));
			return result.toString();
		} catch (JSONException error) {
			// Any JSON failure yields this fixed response with ok false and no partial state.
			return "{\"ok\":false,\"message\":\"状态生成失败\"}";
		}
	}

	/**
	 * Stores an uploaded user script. The trimmed name must match UserScriptStore.pattern and the
	 * data must be 1 byte to 2 MiB. After writing, the file is checked by locating it again
	 * through UserScriptStore.findScript.
	 */
	public String saveUserScript(byte[] data, String selectedName) throws IOException, JSONException {
		final MainActivity main = activity;
		String name = selectedName == null ? "" : selectedName.trim();
		Pattern allowed = UserScriptStore.pattern;
		if (name == null || !allowed.matcher(name).matches()) {
			throw new IOException("只支持名称安全的 .js 文件");
		}
		// Any capitalization of hnyx.js is stored under the lowercase name, so HNYX.JS replaces an
		// existing hnyx.js.
		if ("hnyx.js".equalsIgnoreCase(name)) {
			name = "hnyx.js";
		}
		if (data == null || data.length == 0) {
			throw new IOException("JS 文件内容为空");
		}
		if (data.length > 2097152) {
			throw new IOException("JS 文件不能超过 2 MB");
		}
		
		File firstDirectory = UserScriptStore.ensureDirectory(UserScriptStore.scriptDirectory(main));
		// When the store's own script directory cannot be created, the script goes to a js folder
		// under the app's files directory.
		File directory = firstDirectory != null ? firstDirectory : UserScriptStore.ensureDirectory(new File(main.getFilesDir(), "js"));
		if (directory == null) {
			throw new IOException("无法创建 Ku9 JS 目录");
		}
		File target = new File(directory, name);
		// Whether a file is being replaced is recorded before writing, since afterwards the target
		// always exists.
		boolean replaced = target.isFile();
		UserScriptStore.writeFile(target, data);
		File saved = UserScriptStore.findScript(main, name);
		// findScript looks the name up again, and the check passes only if the found file has
		// exactly the uploaded length and yields non-empty text.
		if (saved == null || saved.length() != data.length || UserScriptStore.readText(saved).length() == 0) {
			throw new IOException("JS 文件保存后校验失败");
		}
		String path = saved.getAbsolutePath();
		return new JSONObject().put("ok", true).put("name", name)
				.put("replaced", replaced).put("path", path).toString();
	}

	/**
	 * Imports a playlist file and returns JSON with its file URI. A bookmark export, detected by
	 * its extension or by markers in its first 4096 bytes, is first converted into an M3U list of
	 * web-page entries. The result is written to a temporary file and renamed into
	 * imported-playlists/<id>.playlist.
	 */
	public String importBookmarks(byte[] rawData, String rawSourceName, String rawFileName) {
		try {
			byte[] data = rawData;
			String fileName = rawFileName;
			String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
			boolean html = name.endsWith(".html") || name.endsWith(".htm");
			if (!html && data != null && data.length > 0) {
				// Only the first 4096 bytes are decoded for sniffing; a multi-byte character cut
				// at that edge only affects the marker search.
				String head = new String(data, 0, Math.min(data.length, 4096), "UTF-8").toLowerCase(Locale.US);
				html = head.contains("netscape-bookmark-file")
						|| (head.contains("<a href=") && head.contains("<dl"));
			}
			int bookmarkCount = 0;
			if (html) {
				// Convert a browser bookmark export into an M3U list of web pages
				InputStream input = new ByteArrayInputStream(data);
				ByteArrayOutputStream buffered = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				int total = 0;
				// The copy counts bytes as it goes and stops with an IOException once more than 8
				// MiB (8388608 bytes) have been read.
				for (int length; (length = input.read(buffer)) >= 0;) {
					total += length;
					if (total > 8388608) throw new IOException("书签文件超过 8MB");
					buffered.write(buffer, 0, length);
				}
				String document = new String(buffered.toByteArray(), Charset.forName("UTF-8"));
				// In tagPattern, group 1 is a folder heading, group 2 a link's attribute text and
				// group 3 its title; any other match is a list tag.
				Matcher matcher = BookmarkParser.tagPattern.matcher(document);
				ArrayList<String> folders = new ArrayList<>();
				Set<String> seenUrls = new LinkedHashSet<>();
				StringBuilder playlist = new StringBuilder("#EXTM3U\n");
				String pendingFolder = "";
				// Conversion stops after 5000 bookmarks, and later links are silently left out.
				while (matcher.find() && bookmarkCount < 5000) {
					if (matcher.group(1) != null) {
						// A heading is held as pending until the next opening list tag takes it
						// onto the folder stack.
						pendingFolder = BookmarkParser.decodeEntities(matcher.group(1));
						continue;
					}
					if (matcher.group(2) != null) {
						Matcher href = BookmarkParser.hrefPattern.matcher(matcher.group(2));
						String url = !href.find() ? "" : BookmarkParser.decodeEntities(href.group(1) != null ? href.group(1)
								: href.group(2) != null ? href.group(2) : href.group(3)).trim();
						String lowerUrl = url == null ? "" : url.toLowerCase(Locale.US);
						// Non-HTTP(S) links are skipped, and so are repeats, because
						// LinkedHashSet.add returns false for a URL it already holds.
						if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") || !seenUrls.add(url)) continue;
						String title = BookmarkParser.decodeEntities(matcher.group(3));
						if (title.length() == 0) title = url;
						String folder = "";
						// The group is the innermost non-blank folder on the stack, so a link in
						// an unnamed sublist inherits its parent's name.
						for (int i = folders.size() - 1; i >= 0; i--) {
							String candidate = folders.get(i);
							if (candidate != null && candidate.trim().length() > 0) {
								folder = BookmarkParser.cleanText(candidate);
								break;
							}
						}
						if (folder.length() != 0) {
							String lowerFolder = folder.toLowerCase(Locale.US);
							// Top-level browser folder names in English or Chinese, or no folder
							// at all, are merged into one default group.
							if ("bookmarks bar".equals(lowerFolder) || "other bookmarks".equals(lowerFolder)
									|| "mobile bookmarks".equals(lowerFolder) || "书签栏".equals(folder)
									|| "其他书签".equals(folder) || "移动设备书签".equals(folder)) {
								folder = "Chrome书签";
							}
						} else {
							folder = "Chrome书签";
						}
						playlist.append("#EXTINF:-1 group-title=\"");
						// Double quotes become apostrophes so a folder name cannot end the
						// group-title attribute early.
						playlist.append(BookmarkParser.cleanText(folder).replace('"', '\''));
						playlist.append("\",");
						playlist.append(BookmarkParser.cleanText(title));
						playlist.append("\nwebview://");
						playlist.append(BookmarkParser.cleanText(url));
						playlist.append('\n');
						bookmarkCount++;
						continue;
					}
					// Folder names form a stack that follows the nested lists
					if (matcher.group().toLowerCase(Locale.US).startsWith("</dl")) {
						if (!folders.isEmpty()) folders.remove(folders.size() - 1);
						continue;
					}
					// An opening list pushes the pending heading, which is empty when none came
					// before, so each closing list tag pops exactly one level.
					folders.add(pendingFolder);
					pendingFolder = "";
				}
				if (bookmarkCount == 0) throw new IOException("文件中没有可导入的 HTTP(S) 书签");
				data = playlist.toString().getBytes("UTF-8");
				// The converted list is saved under a fixed display name in place of the uploaded
				// file's name.
				fileName = "Chrome 书签.m3u";
			}
			PlaylistRepository sourceStore = activity.playlistRepository;
			if (data == null || data.length == 0) {
				throw new IOException("所选频道源文件为空");
			}
			String id = PlaylistRepository.sanitizeName(rawSourceName);
			// A source name that sanitizes to nothing gets an id made from the current time in
			// hex.
			if (id.length() == 0) id = "source_" + Long.toHexString(System.currentTimeMillis());
			File importDir = new File(sourceStore.context.getFilesDir(), "imported-playlists");
			if (!importDir.exists() && !importDir.mkdirs()) {
				throw new IOException("无法创建本地频道源目录");
			}
			File target = new File(importDir, id + ".playlist");
			// Writing to a .tmp file first means a failed write never leaves a truncated .playlist
			// behind.
			File temporary = new File(importDir, id + ".tmp");
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(temporary, false);
				output.write(data);
				output.flush();
			} finally {
				if (output != null) try { output.close(); } catch (IOException ignored) {}
			}
			// The old target is deleted before the rename, since File.renameTo may not overwrite
			// an existing file; both failure paths remove the temporary file.
			if (target.exists() && !target.delete()) {
				temporary.delete();
				throw new IOException("无法替换本地频道源文件");
			}
			if (!temporary.renameTo(target)) {
				temporary.delete();
				throw new IOException("无法保存本地频道源文件");
			}
			String displayName = fileName == null ? "" : fileName.trim();
			if (displayName.length() == 0) displayName = "本地频道源";
			String location = Uri.fromFile(target).toString();
			return new JSONObject().put("ok", true).put("name", displayName)
					.put("location", location).put("bookmarkCount", bookmarkCount).toString();
		} catch (Throwable error) {
			// Checked exceptions such as IOException are rethrown unchanged even though this
			// method declares none.
			throw sneakyThrow(error);
		}
	}

	@Override
	public Bundle getProgramData(int id) {
		// Every program id gets a new empty Bundle.
		return new Bundle();
	}

	@Override
	public void onError(int requestId, String reason) {
		// Acts only when the request is still the current session and the web source view reports
		// ready. It then marks that request as the web session, clears overlays, records the
		// channel and raises the fly-mouse cursor.
		if (requestId != activity.currentSession || !activity.webSourceView.isReady()) return;
		final MainActivity main = activity;
		ChannelInfo2 channel = main.getCurrentChannel();
		main.webSession = requestId;
		main.logSwitchStage(requestId, "web-page-ready");
		activity.clearOverlayState();
		activity.markSessionActive(requestId);
		activity.rememberLastChannel(channel, requestId);
		activity.raiseFlyMouseCursor();
	}

	@Override
	public void onStart() {
		// The session is reset before errors and playback UI are cleared, so any stale callback
		// that arrives meanwhile fails the current-session checks.
		activity.resetSession();
		activity.clearErrorOnUi();
		activity.resetPlaybackUi(true);
	}

	@Override
	public void onTitle(String url) {
		// Acts only on user-script URLs and only while the activity is alive; isDestroyed exists
		// only from API 17, so older devices check isFinishing alone.
		if (!WebSourceView.isUserScriptUrl(url) || activity.isFinishing()
				|| (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) return;
		// Each install attempt gets a new id from refreshCount, and the same id is given to both
		// the cancel listener and the install task.
		final int requestId = ++activity.refreshCount;
		LinearLayout dialog = activity.createDialogLayout();
		dialog.addView(activity.createText("正在读取脚本", 24, Color.rgb(28, 31, 36), true));
		TextView status = activity.createText("正在安全下载并检查 UserScript 元数据…", 16, Color.rgb(92, 98, 108), false);
		status.setPadding(0, activity.dp(10), 0, activity.dp(12));
		dialog.addView(status);
		TextView safeUrl = activity.createText(url, 14, Color.rgb(75, 82, 94), false);
		safeUrl.setMaxLines(3);
		safeUrl.setTextIsSelectable(true);
		dialog.addView(safeUrl);
		Button cancel = activity.createButton("取消");
		cancel.setOnClickListener(new ChannelClickListener(activity, requestId, 0));
		dialog.addView(activity.createButtonRow(cancel, null));
		activity.showOverlay(dialog);
		// Focus goes to the cancel button so a remote control can dismiss the dialog at once.
		cancel.requestFocus();
		// The download and metadata check run on a new named thread, not the UI thread.
		new Thread(new UserScriptInstallTask(activity, url, requestId), "userscript-install").start();
	}

	@Override
	public void onStop() {
		activity.resetPlaybackUi(true);
	}

	@Override
	public void onProgress(int groupIndex, int channelIndex) {
		// Out-of-range group or channel indexes are ignored before any state is reset.
		if (groupIndex < 0 || groupIndex >= ChannelGuide.groupList.length
				|| channelIndex < 0 || channelIndex >= ChannelGuide.groupList[groupIndex].channels.length) return;
		activity.resetSession();
		activity.clearErrorOnUi();
		activity.groupIndex = groupIndex;
		// The group index is set before selectChannel runs, so the selection happens in the new
		// group.
		activity.selectChannel(channelIndex);
	}

	@Override
	public void onWarning(int requestId, String message) {
		// Warnings from older sessions are ignored; a current one resets state and clears the
		// overlay.
		if (requestId == activity.currentSession) {
			activity.resetState();
			activity.clearOverlayState();
		}
	}

	@Override
	public void onNotice(int requestId, String reason) {
		// Marks the failed channel in cachedSources as "group:channel", then walks forward through
		// channels with findAdjacentSource and skips any already marked. The walk takes at most as
		// many steps as there are channels in total, e.g. 30 for three groups of 10.
		if (requestId != activity.currentSession || activity.isFinishing()) return;
		activity.cachedSources.add(activity.channelGroupIndex + ":" + activity.channelIndex);
		activity.resetSession();
		activity.releasePlayer();
		activity.clearErrorOnUi();
		int groupIndex = activity.channelGroupIndex;
		int channelIndex = activity.channelIndex;
		int channelTotal = 0;
		for (ChannelGroup group : ChannelGuide.groupList) channelTotal += group.channels.length;
		// Try the following channels, skipping ones whose web page already failed
		for (int attempted = 0; attempted < channelTotal; attempted++) {
			int[] next = MainActivity.findAdjacentSource(groupIndex, channelIndex, 1);
			// A null from findAdjacentSource ends the search early, and the no-channel message is
			// shown.
			if (next == null) break;
			groupIndex = next[0];
			channelIndex = next[1];
			if (activity.cachedSources.contains(groupIndex + ":" + channelIndex)) continue;
			Log.w("MainActivity", "Web channel unavailable request=" + requestId + " reason=" + reason
					+ "; next=" + groupIndex + ":" + channelIndex);
			activity.channelGroupIndex = groupIndex;
			// The activity is brought back to the front, since a web page may have been showing on
			// top of it.
			activity.startActivity(new Intent(activity, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			// forceDefaultPlayer is true only for the duration of selectSource; the finally block
			// restores it even if the switch throws.
			activity.forceDefaultPlayer = true;
			try {
				activity.selectSource(channelIndex, 0);
			} finally {
				activity.forceDefaultPlayer = false;
			}
			Toast.makeText(activity, "网页不可用，已切换到下一频道", Toast.LENGTH_LONG).show();
			return;
		}
		// Reached when every other channel has already failed or none can be found.
		activity.showMessage(activity.getCurrentChannel().name, "网页不可用，请选择其他频道");
		activity.startActivity(new Intent(activity, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		activity.resetPlaybackUi(true);
	}

	@Override
	public void onStatus(int itemCount) {
		// The item count is passed through unchanged as a wheel-scroll amount.
		activity.onWheelScroll(itemCount);
	}

	@Override
	public void onSelectionChanged(int settingsHeight, int chromeHeight) {
		activity.displayState.refresh();
		// A chromeHeight of exactly 1 finishes the activity; any other value shows the remote menu
		// after the display state is refreshed.
		if (chromeHeight == 1) activity.finish(); else activity.showRemoteMenu();
	}

	@Override
	public void onInfo(int requestId, String mediaUrl, String referer, String userAgent, String cookie) {
		// Records a stream URL found in a web page. The first 30 distinct URLs are kept in
		// channelCache, each with a background probe, and the stream can auto-play.
		if (requestId != activity.currentSession || !activity.webSourceView.isReady()) return;
		Log.i("MainActivity", "Web source stream discovered channel=" + activity.webSourceView.currentChannelName()
				+ " url=" + mediaUrl);

		PlayerState captured = new PlayerState(requestId, mediaUrl, referer, userAgent, cookie);
		LinkedHashMap<String, PlayerState> cache = activity.channelCache;
		synchronized (cache) {
			// Duplicates and anything past 30 entries are dropped, so a page that keeps emitting
			// URLs cannot grow the cache.
			if (!activity.channelCache.containsKey(mediaUrl) && activity.channelCache.size() < 30) {
				activity.channelCache.put(mediaUrl, captured);
				// Clearing the cached JSON makes the next state request rebuild the
				// sniffed-resource list.
				activity.sniffedMediaJson = null;
				SniffedProbeCallback info = new SniffedProbeCallback(activity, captured);
				HintTaskQueue queue = activity.hintQueue;
				// The probe is tagged with the queue's current generation so results from before a
				// queue clear can be told apart.
				int generation = queue.generation.get();
				queue.executor.execute(new MediaProbeTask(queue, generation, false, mediaUrl,
					cookie, userAgent, referer, info));
				activity.channelCache.size();
			} else activity.channelCache.size();
		}

		// Auto-play happens only when findChannel returns this very object and auto-play of
		// sniffed streams is on. It is skipped when this request is already the web session and
		// the stored page URL equals the view's current page key.
		if (activity.findChannel(mediaUrl) != captured || !activity.webViewAutoPlaySniffed
				|| (requestId == activity.webSession && activity.webPageUrl.equals(activity.webSourceView.pageKey()))) return;
		activity.openSniffedSource(captured);
	}

	@Override
	public void onFlags(boolean enabled, boolean quality, boolean watermark) {
		// The three flags go straight into the web-view settings and are saved under the tv_player
		// preferences so they survive a restart.
		activity.webViewLoadImages = enabled;
		activity.webViewAdBlock = quality;
		activity.webViewWebRtcEnabled = watermark;
		activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putBoolean("web_view_load_images", enabled).putBoolean("web_view_ad_block", quality)
				.putBoolean("web_view_webrtc_enabled", watermark).apply();
	}

	@Override
	public void onRefresh() {
		activity.displayState.refresh();
		// Resetting firstExitTime to zero restarts the back-to-exit timing after a refresh.
		activity.firstExitTime = 0L;
		activity.rootView.requestFocus();
	}

	@Override
	public void onUrl(String command) {
		// The command string is queued as an image download on the activity.
		MainActivity.queueImageDownload(activity, command);
	}

	@Override
	public void onComplete() {
		// Raises the fly-mouse cursor when the event completes.
		activity.raiseFlyMouseCursor();
	}

	@Override
	public void onMetadata(String url, String message) {
		// Status fields are written together under statusLock, and the incremented statusId lets a
		// poller tell a new clipboard event from one it has already shown.
		synchronized (activity.statusLock) {
			activity.statusId ++;
			activity.statusType = "clipboard";
			activity.statusValue = url == null ? "" : url;
			// A null or empty message is replaced by a default text.
			activity.statusMessage = message == null || message.length() == 0 ? "已复制到剪切板" : message;
		}
	}

	@Override
	public void onRequest(int requestId, String pageKey) {
		// When the current session's web page changes, stores the sniffed resources of the old
		// page under its key in epgCache, restores any saved set for the new page and restarts
		// probes for entries without a result.
		if (requestId != activity.currentSession) return;
		MainActivity main = activity;
		String webKey = main.webSourceView.pageKey();

		synchronized (main.channelCache) {
			// A callback for the page already current changes nothing, so probes in flight keep
			// running.
			if (webKey.equals(main.currentPageKey)) {
				return;
			}
			main.pendingSniff = null;
			main.sniffMediaUrl = "";
			main.sniffedMediaJson = null;
			// Pending sniff state is dropped and the hint queue is cleared before the cache swap.
			main.hintQueue.clear();
			// Park the sniffed resources of the previous page and restore those of the new one
			if (main.currentPageKey.length() > 0 && !main.channelCache.isEmpty()) {
				// A copy is saved because channelCache itself is cleared on the next line.
				main.epgCache.put(main.currentPageKey, new LinkedHashMap<>(main.channelCache));
			}
			main.channelCache.clear();
			
			// The saved set for the new page is taken out of epgCache, so it is held in one place
			// at a time.
			LinkedHashMap<String, PlayerState> cache = main.epgCache.remove(webKey);
			if (cache != null) {
				main.channelCache.putAll(cache);
			}
			main.currentPageKey = webKey;
			
			// The prefix is the key up to and including its first colon; a key with no colon gives
			// an empty prefix, which matches every saved key and so drops them all.
			String scheme = webKey.substring(0, webKey.indexOf(':') + 1);
			Iterator<String> keys = main.epgCache.keySet().iterator();
			while (keys.hasNext()) {
				// Saved pages that share the new page's prefix are discarded.
				if (keys.next().startsWith(scheme)) keys.remove();
			}
			// At most 31 saved pages are kept, with the first key in the map's iteration order
			// removed first.
			while (main.epgCache.size() > 31) {
				main.epgCache.remove(main.epgCache.keySet().iterator().next());
			}
			for (PlayerState state : main.channelCache.values()) {
				// Only entries without a probe result are probed again, with the current
				// generation of the freshly cleared queue.
				if (state.probe == null) {
					SniffedProbeCallback info = new SniffedProbeCallback(main, state);
					HintTaskQueue queue = main.hintQueue;
					int generation = queue.generation.get();
					queue.executor.execute(new MediaProbeTask(queue, generation, false, state.url,
						state.cookie, state.userAgent, state.referer, info));
				}
			}
		}
	}

	/**
	 * Downloads an image for a task that the activity registered under statusLock. The task's
	 * Referer, User-Agent and Cookie are sent only when they are non-empty, and the result is
	 * capped at 24 MiB.
	 */
	public DataPayload downloadImage(long taskId) throws IOException {
		MainActivity main = activity;
		ImageDownload download;
		synchronized (main.statusLock) {
			download = (ImageDownload) main.imageDownloads.get(taskId);
		}
		// An unknown or expired task id fails before any network request is made.
		if (download == null) throw new IOException("图片下载任务已失效，请重新点击下载");
		HttpURLConnection connection = HttpClientHolder.open(new URL(download.url));
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setInstanceFollowRedirects(true);
		if (download.referer.length() > 0) connection.setRequestProperty("Referer", download.referer);
		if (download.userAgent.length() > 0) connection.setRequestProperty("User-Agent", download.userAgent);
		if (download.cookie.length() > 0) connection.setRequestProperty("Cookie", download.cookie);
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) throw new IOException("图片服务器返回 HTTP " + responseCode);
			int contentLength = connection.getContentLength();
			// A declared length above 24 MiB (25165824 bytes) is refused before reading.
			if (contentLength > 25165824) throw new IOException("图片超过 24MB，已取消下载");
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream(contentLength > 0
					? Math.min(contentLength, 1048576) : 32768);
			try {
				byte[] buffer = new byte[16384];
				for (int length; (length = input.read(buffer)) != -1;) {
					// The running total is checked before each write, so a body with no declared
					// length still stops at 24 MiB.
					if (output.size() + length > 25165824) throw new IOException("图片超过 24MB，已取消下载");
					output.write(buffer, 0, length);
				}
			} finally {
				input.close();
			}
			String contentType = connection.getContentType();
			String type = contentType == null || contentType.length() == 0 || contentType.indexOf(13) >= 0
					|| contentType.indexOf(10) >= 0 ? "application/octet-stream" : contentType;
			return new DataPayload(output.toByteArray(), type, download.fileName);
		} finally {
			connection.disconnect();
		}
	}

	public String updateStatusJson() throws JSONException {
		AppUpdater updater = activity.appUpdater;
		if (updater == null) {
			// Without an updater the reply is an ok:false object rather than an exception.
			return new JSONObject().put("ok", false).put("message", "更新服务尚未启动").toString();
		}
		String status;
		// The check runs while holding the updater's own lock, so concurrent status requests run
		// one at a time.
		synchronized (updater) {
			status = updater.checkUpdate(false);
		}
		return status;
	}

	/**
	 * Runs a playback command from the phone. Every failure is thrown as a JSONException carrying
	 * a user message. Most commands are posted to the UI thread and answered with ok before they
	 * run; the back commands instead wait for the UI thread and report whether anything changed.
	 */
	public String controlPlayback(JSONObject request) throws JSONException {
		ChannelGroup[] groups;
		final MainActivity activity = this.activity;
		
		// While sessionActive is set, the TV only renders a cast, so every control command is
		// refused.
		if (activity.sessionActive) throw new JSONException("电视只渲染投屏，请在手机操作");
		String action = request.optString("action", "");
		if ("volume".equals(action)) {
			int direction = request.optInt("direction", 0);
			// Volume accepts only -1 or 1; 0 or a missing direction is rejected.
			if (direction != -1 && direction != 1) throw new JSONException("音量方向无效");
			activity.runOnUiThread(new VolumeChangeTask(activity, direction, 1));
			return new JSONObject().put("ok", true).toString();
		}
		// A play request that carries a catalog generation is tied to a takeover session, and the
		// session id and host URL must still match.
		if ("play".equals(action) && request.has("controllerCatalogGeneration")) {
			int expectedGeneration = request.optInt("controllerCatalogGeneration", -1);
			String sessionId = request.optString("controllerSessionId", "");
			if (expectedGeneration < 0 || sessionId.length() == 0
					|| !sessionId.equals(activity.castSessionId)
					|| activity.castHostUrl.length() == 0) {
				throw new JSONException("接管会话已失效，请重新连接电视");
			}

			// Wait up to 5 s for the controller's channel catalog to be applied
			if (expectedGeneration != activity.lastCatalogGeneration) {
				// A new catalog load starts only when this generation has not already been
				// requested, so repeated plays do not restart it.
				if (expectedGeneration != activity.catalogGeneration) {
					activity.catalogGeneration = expectedGeneration;
					activity.startCatalogLoad(true);
				}
				long deadline = SystemClock.elapsedRealtime() + 5000L;
				// Polls every 25 ms for up to 5 s until the catalog is applied, and stops early if
				// the session id changes.
				while (expectedGeneration != activity.lastCatalogGeneration
						&& sessionId.equals(activity.castSessionId) && SystemClock.elapsedRealtime() < deadline) {
					try {
						Thread.sleep(25L);
					} catch (InterruptedException error) {
						// The interrupt flag is restored before the wait is reported as cancelled.
						Thread.currentThread().interrupt();
						throw new JSONException("频道同步已取消");
					}
				}
				// Both a timeout and a session change end in the same retry-later error.
				if (expectedGeneration != activity.lastCatalogGeneration
						|| !sessionId.equals(activity.castSessionId)) {
					throw new JSONException("电视正在同步新频道，请稍后重试");
				}
			}
		}
		int targetGroup = request.optInt("group", -1);
		int targetChannel = request.optInt("channel", -1);
		int targetSource = request.optInt("source", 0);
		if (request.optBoolean("receiver", false)) throw new JSONException("此版本仅支持接收投屏");
		if ("backFromPlayback".equals(action) || "returnToWeb".equals(action)) {
			boolean[] changed = new boolean[]{false};
			try {
				// The back commands run on the main thread and this call waits for them to finish,
				// so changed[0] is set by the time it is read.
				activity.runOnMainThreadAndWait(new DispatchTask2(activity, changed, 4));
			} catch (IOException error) {
				throw new JSONException(error.getMessage());
			}
			return new JSONObject().put("ok", true).put("returned", changed[0]).toString();
		}
		String url = request.optString("url", "");
		// A sniffed stream is looked up by its URL before the action is checked, and only for
		// playSniffed.
		PlayerState sniffed = "playSniffed".equals(action) ? activity.findChannel(url) : null;
		if (!"next".equals(action) && !"previous".equals(action) && !"toggle".equals(action)
				&& !"play".equals(action) && !"sourcePrevious".equals(action)
				&& !"sourceNext".equals(action) && !"playSniffed".equals(action)
				&& !"endTakeover".equals(action)) throw new JSONException("未知的控制指令");
		// Only play checks its indexes. With a group of 5 channels, channel must be 0–4, and
		// source must be below max(1, URL count), so a channel with no URLs still accepts source
		// 0.
		if (!"play".equals(action) || (targetGroup >= 0 && targetGroup < (groups = ChannelGuide.groupList).length && targetChannel
				>= 0 && targetChannel < groups[targetGroup].channels.length && targetSource >= 0 && targetSource < Math.max(1,
				groups[targetGroup].channels[targetChannel].urls.length))) {
			if ("playSniffed".equals(action)) {
				if (sniffed == null) {
					throw new JSONException("嗅探资源已失效，请刷新资源列表");
				}
				// When a pageKey is supplied, it must equal the page currently shown; it is read
				// under the channelCache lock that onRequest holds when it changes the page.
				if (request.has("pageKey")) {
					String expectedPage = request.optString("pageKey");
					String currentPage;
					synchronized (activity.channelCache) {
						currentPage = activity.currentPageKey;
					}
					if (!expectedPage.equals(currentPage)) {
						throw new JSONException("嗅探资源已失效，请刷新资源列表");
					}
				}
			}
			// The action runs later on the UI thread, so ok means the command was accepted, not
			// that playback changed.
			activity.runOnUiThread(new PlaybackActionTask(activity, action, sniffed, request, targetGroup, targetChannel, targetSource));
			return new JSONObject().put("ok", true).toString();
		}
		// Reached only for a play command whose group, channel or source is out of range.
		throw new JSONException("频道不存在");
	}

	public String receiveApk(byte[] apkData, String requestedDeviceId, String rawName) {
		try {
			String name;
			MainActivity activity;
			activity = this.activity;
			String deviceId = requestedDeviceId == null ? "" : requestedDeviceId.trim();
			// When a device id is given, it must match a live takeover session whose anchor is
			// under 3 s old; an empty id skips the check.
			if (deviceId.length() > 0 && (activity.castHostUrl.length() <= 0
					|| !deviceId.equals(activity.castSessionId) || activity.sessionAnchorTime <= 0
					|| SystemClock.elapsedRealtime() - activity.sessionAnchorTime >= 3000L)) {
				throw new IOException("接管会话已失效，请重新接管电视");
			}
			String label;
			String packageName;
			String versionName;
			int versionCode;
			TrackInfoWrapper received;
			// Receives are serialized on WebAssets.class, so two uploads cannot pick the same file
			// name or interleave cleanup and registration.
			synchronized (WebAssets.class) {
				name = rawName == null ? "" : rawName.trim();
				// The name must be 1–180 characters after trimming, contain no path separators and
				// end in .apk, ignoring case.
				if (name.length() == 0 || name.length() > 180 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
						|| !name.toLowerCase(Locale.US).endsWith(".apk")) {
					throw new IOException("请选择有效的 .apk 文件");
				}
				// The data must be 4 bytes to 64 MiB, the same ceiling stateJson clamps its
				// advertised limit to.
				if (apkData == null || apkData.length < 4 || apkData.length > 67_108_864) {
					throw new IOException(apkData != null && apkData.length > 67_108_864 ? "APK 不能超过 64 MB" : "APK 文件为空或不完整");
				}
				// APKs are ZIP archives, so anything not starting with the ZIP signature bytes P
				// and K is rejected before it is written.
				if (apkData[0] != 'P' || apkData[1] != 'K') throw new IOException("所选文件不是有效的 APK");
				
				File receiveDir = ApkFileProvider.receiveDirectory(activity);
				if (receiveDir == null || !receiveDir.isDirectory() && !receiveDir.mkdirs()) throw new IOException("设备无法创建 APK 接收目录");
				// Old received files are cleaned up before the new one is written.
				ReceivedApkCleanup.cleanOld(activity, null);
				
				long fileSuffix = System.currentTimeMillis();
				// The timestamp is increased until neither the .apk nor the .apk.part name exists,
				// e.g. when two files arrive in the same millisecond.
				while (new File(receiveDir, "received-" + fileSuffix + ".apk").exists()
						|| new File(receiveDir, "received-" + fileSuffix + ".apk.part").exists()) {
					fileSuffix++;
				}
				File partialFile = new File(receiveDir, "received-" + fileSuffix + ".apk.part");
				// Removing the 5-character ".part" gives the final name, received-<n>.apk.
				File apkFile = new File(receiveDir, partialFile.getName().substring(0, partialFile.getName().length() - 5));
				FileOutputStream output = new FileOutputStream(partialFile);
				try {
					output.write(apkData);
					// The data is synced to disk before the rename, so a complete .apk name never
					// refers to a partly written file.
					output.getFD().sync();
				} finally {
					output.close();
				}
				
				if (!partialFile.renameTo(apkFile)) {
					partialFile.delete();
					throw new IOException("设备保存 APK 失败");
				}
				PackageManager packageManager = activity.getPackageManager();
				// An archive the package manager cannot parse is deleted before an error is
				// reported.
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
				if (packageInfo == null || packageInfo.applicationInfo == null || packageInfo.packageName == null) {
					apkFile.delete();
					throw new IOException("APK 无法解析，文件可能已损坏");
				}

				// The archive's label can only be resolved once its paths are set
				packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
				packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
				try {
					CharSequence appLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
					label = appLabel == null ? packageInfo.packageName : appLabel.toString();
				} catch (RuntimeException error) {
					// If the label lookup throws, the package name is used as the label.
					label = packageInfo.packageName;
				}

				try {
					ReceivedApkCleanup.register(activity, apkFile, packageInfo);
				} catch (IOException error) {
					// If registration fails, the file is removed so no unregistered APK stays in
					// the receive directory.
					apkFile.delete();
					throw error;
				}

				packageName = packageInfo.packageName;
				versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
				versionCode = packageInfo.versionCode;
				received = new TrackInfoWrapper(apkFile, name, packageName, label, versionName, versionCode);
			}
			
			// The install prompt is posted 650 ms later, so the JSON reply goes back before the
			// installer opens.
			activity.rootView.postDelayed(new TaskDispatcher(activity, received, 13), 650L);
			return new JSONObject().put("ok", true).put("name", name)
					.put("packageName", packageName).put("label", label)
					.put("versionName", versionName).put("versionCode", versionCode)
					.put("message", "APK 已发送，设备正在打开安装界面").toString();
		} catch (Throwable error) {
			// As in importBookmarks, checked exceptions leave unchanged although none are
			// declared.
			throw sneakyThrow(error);
		}
	}

	/**
	 * Forwards a media command to the current web page and returns the refreshed page state. The
	 * command is passed to MediaControlTask on the main thread, and this call waits for it. When
	 * the task reports that it submitted the command, the call waits up to 2.5 s more for the page
	 * to answer through the latch.
	 */
	public String mediaControl(JSONObject request) throws Exception {
		final MainActivity activity = this.activity;
		// As in controlPlayback, commands are refused while sessionActive is set.
		if (activity.sessionActive) {
			throw new IOException("请在发送手机操作媒体");
		}
		String action = request.optString("action", "");
		if ("seek".equals(action) || "speed".equals(action) || "audioTrack".equals(action)
				|| "subtitleTrack".equals(action) || "videoTrack".equals(action)
				|| "subtitleStyle".equals(action)
				|| "subtitleEnabled".equals(action) ||
				"previous".equals(action) || "next".equals(action) || "toggle".equals(action)
				|| "play".equals(action) || "pause".equals(action)
				|| "favorite".equals(action) || "source".equals(action)
				|| "volume".equals(action) || "brightness".equals(action)) {
			AtomicReference<Exception> error = new AtomicReference<>();
			CountDownLatch latch = new CountDownLatch(1);
			boolean[] submitted = new boolean[]{false};
			activity.runOnMainThreadAndWait(new MediaControlTask(activity, action, request, submitted, error, latch));
			// An error raised while the task ran on the main thread is thrown before any waiting.
			if (error.get() != null) {
				throw error.get();
			}
			// The latch is awaited only when submitted[0] was set, so commands the task handled
			// directly return without the timeout.
			if (submitted[0] && !latch.await(2500, TimeUnit.MILLISECONDS)) {
				throw new IOException("网页媒体控制响应超时");
			}
			// The error is checked again because the page's answer can set it while the latch is
			// counting down.
			if (error.get() != null) throw error.get();
			return activity.fetchPageSource(true);
		}
		throw new JSONException("未知的媒体控制指令");
	}

	/**
	 * Opens the current media for download with range support. A main-thread task fills a
	 * three-slot array with the media URL, its saved request headers and a download name.
	 * Redirects are then followed by hand. The returned MediaResponse owns the still-open
	 * connection.
	 */
	public MediaResponse openMediaStream(String requestedUrl, String rangeHeader, String ifRangeHeader) throws IOException {
		String[] downloadRequest1 = new String[3];
		final MainActivity activity = this.activity;
		activity.runOnMainThreadAndWait(new TimedTextTask(activity, requestedUrl, downloadRequest1, 2));
		String mediaUrl = downloadRequest1[0];
		// A null URL means the task found nothing to download for this request.
		if (mediaUrl == null) throw new IOException("播放内容已变化或当前为直播流，请刷新后重试");
		String requestHeaders = downloadRequest1[1];
		String downloadName = downloadRequest1[2];
		
		// Only one range is allowed, in one of the forms bytes=100-, bytes=0-499 or bytes=-500;
		// lists of ranges are rejected.
		if (rangeHeader != null && !rangeHeader.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
			throw new IOException("下载范围无效");
		}
		URL target = new URL(mediaUrl);
		final URL original = target;
		// Follow redirects by hand so credentials are only sent to the original origin
		for (int redirectCount = 0; redirectCount <= 6; redirectCount++) {
			// The scheme is checked on every hop, so a redirect to a non-HTTP scheme is refused.
			if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
				throw new IOException("媒体协议不支持下载");
			}
			HttpURLConnection connection = HttpClientHolder.open(target);
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("User-Agent", "nTv/1.8.1");
				// Only Cookie, Authorization, Referer, User-Agent and Origin lines of the saved
				// headers are forwarded; lines without a name before the colon are skipped.
				if (requestHeaders != null) {
					for (String line : requestHeaders.split("\r?\n")) {
						int idx = line.indexOf(':');
						if (idx <= 0) continue;
						String name = line.substring(0, idx).trim();
						String value = line.substring(idx + 1).trim();
						boolean credential = "Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name);
						// Credentials go only to the same scheme, host and effective port as the
						// first URL, with -1 replaced by the default port, so an address given
						// with no port and the same address with :80 count as one origin.
						if (credential
								&& (!original.getProtocol().equalsIgnoreCase(target.getProtocol())
								|| !original.getHost().equalsIgnoreCase(target.getHost())
								|| (original.getPort() < 0 ? original.getDefaultPort() : original.getPort())
								!= (target.getPort() < 0 ? target.getDefaultPort() : target.getPort()))) continue;
						if (credential || "Referer".equalsIgnoreCase(name) || "User-Agent".equalsIgnoreCase(name)
								|| "Origin".equalsIgnoreCase(name)) {
							connection.setRequestProperty(name, value);
						}
					}
				}
				// Asking for identity encoding keeps the byte ranges in line with the stored bytes
				// instead of a compressed body.
				connection.setRequestProperty("Accept-Encoding", "identity");
				if (rangeHeader != null) connection.setRequestProperty("Range", rangeHeader);
				// If-Range is forwarded only when it is at most 1024 characters and has no CR or
				// LF.
				if (ifRangeHeader != null && ifRangeHeader.length() <= 1024
						&& ifRangeHeader.indexOf(13) < 0 && ifRangeHeader.indexOf(10) < 0) {
					connection.setRequestProperty("If-Range", ifRangeHeader);
				}
				int responseCode = connection.getResponseCode();
				if (responseCode != 301 && responseCode != 302 && responseCode != 303
						&& responseCode != 307 && responseCode != 308) return new MediaResponse(connection, downloadName, mediaUrl);
				String location = connection.getHeaderField("Location");
				if (location == null) throw new IOException("媒体下载重定向无效");
				// Relative Location values are resolved against the current URL.
				target = new URL(target, location);
			} catch (Throwable error) {
				// On any failure the connection is closed before the error is rethrown; after a
				// redirect it is closed before the next hop.
				connection.disconnect();
				throw error;
			}
			connection.disconnect();
		}
		throw new IOException("媒体下载重定向过多");
	}

	/**
	 * Replaces the channel catalog with the sources merged on the phone. A media player is
	 * acquired for the duration, and the finally block always hands it back to
	 * notifyPlayerPrepared, even when merging fails.
	 */
	public String importMergedPlaylist(JSONObject request) throws UnsupportedEncodingException, InterruptedException, JSONException {
		IMediaPlayer pluginPlayer;
		final MainActivity main = activity;
		pluginPlayer = main.acquireMediaPlayer();
		try {
			String playlistUtf8 = request.optString("playlist", "");
			// A missing playlist string is merged as empty UTF-8 bytes together with the request's
			// source arrays.
			MergedSources merged = main.playlistRepository.mergeSources(request.optJSONArray("sources"), playlistUtf8.getBytes("UTF-8"), request.optJSONArray("sourcePlaylists"));
			int actualSourceCount = request.optInt("mergedSourceCount", merged.sourceCount);
			// The reported source count comes from the request when present and from the merge
			// otherwise, and negative values become 0.
			int mergedSourceCount = Math.max(0, actualSourceCount);
			ChannelGroup[] groups = merged.groups;
			// The merged groups are applied at once, with true and false passed as
			// applyChannelGroups' two flags.
			main.applyChannelGroups(groups, true, false);
			int channelCount = 0;
			for (ChannelGroup group : groups) channelCount += group.channels.length;
			return new JSONObject().put("ok", true).put("groupCount", groups.length)
					.put("channelCount", channelCount).put("sourceCount", mergedSourceCount)
					.put("message", "已接收手机合并的 " + mergedSourceCount + " 个源、" + groups.length + " 个分组、" + channelCount + " 个频道").toString();
		} finally {
			main.notifyPlayerPrepared(pluginPlayer);
		}
	}

	/**
	 * Runs a named UI action from the control page. Actions beginning with style: go to the skin
	 * executor with the rest of the string; manage, qr and any unknown action fall through to
	 * updateLayoutMode.
	 */
	public void handleAction(String action) {
		final MainActivity main = activity;
		if (action.startsWith("style:")) {
			// substring(6) removes the 6-character style: prefix, so style:dark passes dark.
			UiSkinManager.executor.execute(new DispatchTask2(main.getApplicationContext(), action.substring(6), 9));
			return;
		}
		switch (action) {
			case "exit": {
				main.hideAndExit();
				break;
			}
			case "guide": {
				View view = main.rootView;
				GestureRouter router = main.displayState;
				Bundle args = new Bundle();
				router.show(view, "guide", args, new TrackInfoWrapper(this, 5));
				break;
			}
			case "list": {
				main.resetPlaybackUi(false);
				break;
			}
			case "radio-styles": {
				View view = main.rootView;
				GestureRouter router = main.displayState;
				TrackMenu menu = new TrackMenu(main, router);
				Bundle args = new Bundle();
				args.putStringArray("categories", new String[]{"唱片界面"});
				router.show(view, "menu", args, menu);
				// The anchor is the popup's content view only when the router is already showing;
				// the menu is marked as loading and redrawn before the radio loader starts in the
				// background.
				menu.anchorView = router.isShowing() ? ((PopupWindow) router.popup).getContentView() : null;
				menu.loading = true;
				menu.refreshPopup();
				RadioUiLoader.uiExecutor.execute(new DelayedRestart(menu, 5));
				break;
			}
			case "favorite": {
				// The current group is selected first, so the favorite toggle applies to the
				// playing channel's group.
				main.selectGroup(main.channelGroupIndex);
				main.toggleFavorite(main.channelIndex);
				break;
			}
			case "cache": {
				// cacheClearing stops a second clear from starting while one runs; nothing in this
				// method sets it back.
				if (!main.cacheClearing) {
					main.cacheClearing = true;
					main.showToast("正在清理缓存…");
					MainActivity.runInBackground(main, "clearWebCache", Boolean.TRUE);
				} else {
					main.showToast("正在清理缓存，请稍候…");
				}
				break;
			}
			case "styles": {
				String[] categories = new String[]{"界面主题"};
				Bundle args = new Bundle();
				args.putStringArray("categories", categories);
				main.displayState.show(main.rootView, "menu", args, new PlaybackBridge(main));
				break;
			}
			case "ui-size": {
				// The option values are listed in the order the picker shows them; selector 0
				// marks this list as UI size, and the HDR picker below uses selector 1.
				String[] values = new String[]{"small", "slightly_small", "standard", "large", "extra_large", "extra_extra_large"};
				Bundle args = new Bundle();
				args.putStringArray("categories", new String[]{"界面大小"});
				args.putBoolean("focusOptions", true);
				args.putBoolean("remoteInput", main.groupListMode);
				View view = main.rootView;
				OptionPickerCallback callback = new OptionPickerCallback(main, values, 0);
				GestureRouter router = main.displayState;
				router.show(view, "menu", args, callback);
				break;
			}
			case "update": {
				if (main.appUpdater == null) {
					Toast.makeText(main, "更新服务尚未就绪", Toast.LENGTH_LONG).show();
				} else {
					// true asks for a user-started check, unlike the false used by
					// updateStatusJson.
					main.appUpdater.checkUpdate(true);
				}
				break;
			}
			case "install-update": {
				if (main.appUpdater != null) {
					main.appUpdater.install();
				}
				break;
			}
			case "manage":
			case "qr": {
				main.updateLayoutMode();
				break;
			}
			case "system-settings": {
				try {
					// Devices without a system settings screen throw ActivityNotFoundException,
					// which becomes a short toast.
					main.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} catch (ActivityNotFoundException error) {
					Toast.makeText(main, "此设备未提供系统设置入口", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case "hdr": {
				String[] values = new String[]{"hardware", "mapping", "hardware_sdr", "bt709"};
				Bundle args = new Bundle();
				args.putStringArray("categories", new String[]{"HDR 模式"});
				args.putBoolean("focusOptions", true);
				args.putBoolean("remoteInput", main.groupListMode);
				View view = main.rootView;
				OptionPickerCallback callback = new OptionPickerCallback(main, values, 1);
				GestureRouter router = main.displayState;
				router.show(view, "menu", args, callback);
				break;
			}
			default: {
				main.updateLayoutMode();
				break;
			}
		}
	}

	// Rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at run time, so the original throwable leaves as-is;
		// callers write throw sneakyThrow(e) so the compiler sees the method end, though this call
		// never returns normally.
		throw (T) thrown;
	}
}
