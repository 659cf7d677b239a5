/*
 * Runs one small job chosen by an integer kind, so that a single Runnable type can carry update
 * prompts, installs, site-URL cache lookups, an HLS proxy connection, a management HTTP request, a
 * playlist accept loop, UI messages, a script-install preview, screenshot delivery and cache
 * cleanup. Each instance holds final owner and payload references, and run() casts them to
 * whatever types its kind expects. Many branches first compare a generation, session or request
 * counter with the owner's current value and return on a mismatch, so results from superseded work
 * are dropped. Kind 25 decodes a screenshot and then posts kind 23 or 24 to the UI thread, passing
 * itself as owner so that those kinds can reach back to its DelayedAction.
 */
package app.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import app.channel.AnimationTicker;

public final class TaskDispatcher implements Runnable {

    /**
     * Selects the branch in run(); every value from 0 to 26 has its own case, and any other value
     * takes the default WebView-teardown branch.
     */
    public final int kind;
    /**
     * The object the job acts on; its runtime type depends on kind, and a mismatched pairing fails
     * with ClassCastException in run().
     */
    public final Object owner;
    /**
     * The job's argument: a result, an exception, a socket, a file or a flag array, depending on
     * kind.
     */
    public final Object payload;

    /**
     * Stores the three values with no checks; the caller must pair kind with owner and payload
     * objects of the types that branch casts to.
     */
    public TaskDispatcher(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    // Same task with the argument order reversed: payload first, then owner.
    public TaskDispatcher(Object payload, Object owner, int kind, boolean swapped) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Nothing is caught at this level, so a wrong cast or an exception from a branch without its
     * own try propagates to whichever thread or Looper runs this task.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((AudioArtworkView) ((AnimationTicker) owner).target).showItem((RadioHost) payload);
                break;
            case 1: {
                AppUpdater autoUpdater = (AppUpdater) ((AnimationTicker) owner).target;
                UpdateInfo update = (UpdateInfo) payload;
                // These guards prevent a second prompt while one is already open or a download is
                // running, and skip the prompt after the user cancelled or while the activity is
                // finishing.
                if (autoUpdater.cancelled || autoUpdater.dialogVisible || autoUpdater.downloading || autoUpdater.activity.isFinishing()) {
                    return;
                }
                // The flag is set before the dialog is built, so a second task of this kind posted
                // in the meantime returns at the guard above.
                autoUpdater.dialogVisible = true;
                // Empty release notes are replaced by a fixed default sentence, so the message
                // format always receives a non-empty third argument.
                String notes = update.notes.isEmpty()
                        ? "包含功能改进和问题修复。"
                        : update.notes;
                String title;
                // The 64-bit title is used only when the update needs 64-bit and arch equals 9; in
                // every other case the title names the new version.
                if (update.needs64Bit && update.arch == 9) {
                    title = autoUpdater.activity.getString(R.string.update_64bit_title);
                } else {
                    title = autoUpdater.activity.getString(R.string.update_available_title, update.version);
                }
                String message = autoUpdater.activity.getString(R.string.update_available_message, "1.8.1", update.version, notes);
                // The 64-bit notice is appended whenever needs64Bit is set, even if the title
                // above was the ordinary one.
                if (update.needs64Bit) {
                    message += "\n\n" + autoUpdater.activity.getString(R.string.update_64bit_notice);
                }
                AlertDialog dialog = new AlertDialog.Builder(autoUpdater.activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.update_now, new ConfirmClickListener(autoUpdater, update))
                        .setNegativeButton(R.string.update_later, new DismissListener(autoUpdater))
                        .create();
                // Kept on the updater so other code can reach the open prompt; the dismiss
                // listener also receives the dialog itself.
                autoUpdater.promptDialog = dialog;
                dialog.setCancelable(true);
                // Back can still cancel the dialog through setCancelable(true), but a touch
                // outside it does not close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new BackKeyDismissListener());
                dialog.setOnCancelListener(new CancelListener(autoUpdater));
                dialog.setOnDismissListener(new DismissListener2(autoUpdater, dialog));
                dialog.show();
                break;
            }
            case 2: {
                AppUpdater autoUpdater = (AppUpdater) owner;
                // The progress dialog is closed and the field cleared before installing, so it
                // does not stay on screen behind the installer.
                Dialog progress = autoUpdater.progressDialog;
                if (progress != null) {
                    progress.dismiss();
                    autoUpdater.progressDialog = null;
                }
                // If the user cancelled during the download, the downloaded file is left alone and
                // no installer is launched.
                if (!((AppUpdater) owner).cancelled) {
                    MainActivity activity = ((AppUpdater) owner).activity;
                    try {
                        ApkInstaller.install(activity, (File) payload);
                    } catch (Exception error) {
                        Log.e("AutoUpdater", "Unable to launch package installer", error);
                        Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 3: {
                // Here the owner is the UpdateTask, and the updater is reached through it, unlike
                // kind 2 where the owner is the updater itself.
                AppUpdater autoUpdater = ((UpdateTask) owner).updater;
                Dialog progress = autoUpdater.progressDialog;
                if (progress != null) {
                    progress.dismiss();
                    autoUpdater.progressDialog = null;
                }
                // The failure toast is suppressed when the user cancelled, since the error then
                // comes from the cancellation rather than the network.
                if (!((UpdateTask) owner).updater.cancelled) {
                    Context context = ((UpdateTask) owner).updater.activity;
                    Toast.makeText(
                            context,
                            context.getString(R.string.update_download_failed, AppUpdater.describeError((Exception) payload)),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4: {
                LocalSiteLoader cjsSiteLoader = (LocalSiteLoader) owner;
                // A loader from an older generation, or a finishing activity, ends the job before
                // any cache read or thread start.
                if (cjsSiteLoader.generation != cjsSiteLoader.host.generation || ((LocalSiteLoader) owner).host.activity.isFinishing()) {
                    break;
                }
                SiteLoader siteLoader = ((LocalSiteLoader) owner).host;
                PlaybackToken request = (PlaybackToken) payload;
                // Cached results live in a private preferences file; each key holds the URL and
                // key + ":until" holds its expiry in epoch milliseconds.
                SharedPreferences cache = siteLoader.activity.getSharedPreferences("cjs-result-cache", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long deadline = cache.getLong(request.cacheKey + ":until", 0L);
                // Example: now = 1,000,000 and until = 1,300,000 gives remaining = 300,000, which
                // lies within the limit, so the cache is used; an expiry more than 600,000 ms
                // ahead is treated as invalid and ignored.
                long remaining = deadline - now;
                // Cached site URLs are trusted for at most ten minutes.
                if (deadline > now && remaining <= 600000L) {
                    String cached = cache.getString(request.cacheKey, "");
                    // An empty stored value is a miss even within the time window, and the request
                    // falls through to a fresh resolve.
                    if (cached.length() > 0) {
                        // pendingRequest is set before delivery, so the cached result is matched
                        // to this request like a freshly resolved one.
                        siteLoader.pendingRequest = request;
                        Log.i("CjsSiteResolver", "Using site URL cache id=" + request.source.id + " quality=" + request.quality);
                        siteLoader.deliverCachedResult(request, cached);
                        break;
                    }
                }
                siteLoader.pendingRequest = request;
                if (siteLoader.pendingRequest != request || siteLoader.generation != request.generation) {
                    break;
                }
                // Resolution runs on a new thread named "cjs-prepare" so that network work stays
                // off the thread running this task.
                new Thread(new ResolveTask(siteLoader, request, 0), "cjs-prepare").start();
                break;
            }
            case 5: {
                LocalSiteLoader cjsSiteLoader = (LocalSiteLoader) owner;
                // The error is reported only when the loader's generation still matches its
                // host's, so failures of replaced loads are silent.
                if (cjsSiteLoader.generation == cjsSiteLoader.host.generation) {
                    ((LocalSiteLoader) owner).loadCallback.onError(
                            ((LocalSiteLoader) owner).requestId,
                            SiteLoader.describeError((Exception) payload));
                }
                break;
            }
            case 6: {
                HlsPlayer hlsPlayer = (HlsPlayer) owner;
                Socket socket = (Socket) payload;
                // The epoch is captured at the start, so later checks can tell whether playback
                // moved on while this request was served.
                long proxyRequestEpoch = hlsPlayer.currentEpoch();
                try {
                    // A 15 s read timeout keeps a stalled player connection from holding this
                    // thread indefinitely; no-delay and a 256 KiB send buffer favour throughput.
                    socket.setSoTimeout(15000);
                    socket.setTcpNoDelay(true);
                    socket.setSendBufferSize(262144);
                    BufferedInputStream proxyRequestInput = new BufferedInputStream(socket.getInputStream());
                    BufferedOutputStream proxyResponseOutput = new BufferedOutputStream(socket.getOutputStream());
                    String requestLine = HlsPlayer.readRequestLine(proxyRequestInput);
                    // The Range header is read before the method check, so the request headers are
                    // consumed even for a request that gets a 400.
                    String requestedRange = HlsPlayer.readRangeHeader(proxyRequestInput);
                    if (requestLine == null || !requestLine.startsWith("GET ")) {
                        HlsPlayer.writeStatus(proxyResponseOutput, 400, "Bad request");
                        break;
                    }
                    // Example: "GET /proxy/abc.m3u8 HTTP/1.1" finds the space after the path,
                    // giving "/proxy/abc.m3u8"; a line with no second space yields an empty path,
                    // which later gets a 404.
                    int query = requestLine.indexOf(' ', 4);
                    String requestedPath = query < 0 ? "" : requestLine.substring(4, query);
                    // Paths carry the upstream URL as URL-safe Base64: /media/<id>.mp3 or /proxy/<id>.m3u8
                    boolean mediaRequest = requestedPath.startsWith("/media/");
                    // Any path not under /media/ must be under /proxy/, otherwise the request is
                    // answered with 404.
                    String routePrefix = mediaRequest ? "/media/" : "/proxy/";
                    if (!requestedPath.startsWith(routePrefix)) {
                        HlsPlayer.writeStatus(proxyResponseOutput, 404, "Not found");
                        break;
                    }
                    String encodedTarget = requestedPath.substring(routePrefix.length());
                    // Only the suffix matching the route is stripped: ".m3u8" for proxy paths and
                    // ".mp3" for media paths; any other ending is left in the Base64 text passed
                    // to the decoder.
                    if (!mediaRequest && encodedTarget.endsWith(".m3u8")) {
                        encodedTarget = encodedTarget.substring(0, encodedTarget.length() - 5);
                    } else if (mediaRequest && encodedTarget.endsWith(".mp3")) {
                        encodedTarget = encodedTarget.substring(0, encodedTarget.length() - 4);
                    }
                    String requestUrl = new String(Base64.decode(encodedTarget, Base64.URL_SAFE), HlsPlayer.CHARSET);
                    // Once playback is inactive or stopping, the request aborts with an
                    // InterruptedIOException and is handled by the catch below.
                    if (!hlsPlayer.active || hlsPlayer.stopping) {
                        throw new InterruptedIOException("Playback suspended");
                    }
                    // A non-null response means the cache holds the requested bytes, and they are
                    // served without contacting upstream.
                    CacheRangeReader cacheResponse = hlsPlayer.cache.openResponse(requestUrl, requestedRange);
                    if (cacheResponse != null) {
                        try {
                            boolean partial = cacheResponse.live;
                            // A set live flag selects 206 with a Content-Range header; otherwise
                            // 200 is sent with no range header.
                            int status = partial ? 206 : 200;
                            String contentType = cacheResponse.mimeType;
                            // Both ends are inclusive; for example start 0 and end 99 give a
                            // length of 100 bytes.
                            long length = cacheResponse.end - cacheResponse.start + 1L;
                            String contentRange = partial
                                    ? "bytes " + cacheResponse.start + "-" + cacheResponse.end + "/" + cacheResponse.totalSize
                                    : null;
                            HlsPlayer.writeHeaders(proxyResponseOutput, status, contentType, length, contentRange);
                            cacheResponse.copyRange(proxyResponseOutput, hlsPlayer.bufferPool.get());
                            hlsPlayer.lastActivityAt = SystemClock.elapsedRealtime();
                        } catch (IOException cacheError) {
                            // Only a CacheReadException evicts the entry, so the next request
                            // refetches it; every IOException is rewrapped so that no error
                            // response is written.
                            if (cacheError instanceof CacheReadException) {
                                hlsPlayer.cache.removeEntry(requestUrl);
                            }
                            throw new ResponseWriteException(cacheError);
                        } finally {
                            // The cache reader is closed on every path; a failure while closing is
                            // ignored so it cannot replace the original error.
                            try {
                                cacheResponse.close();
                            } catch (IOException ignored) {
                            }
                        }
                        break;
                    }
                    NamedBytes entry;
                    // Excluded URLs, proxy requests that are not segments, and pending or stale
                    // URLs are fetched whole into memory; everything else is streamed straight
                    // from upstream to the player.
                    if (hlsPlayer.isExcluded(requestUrl) || !mediaRequest && !hlsPlayer.isSegment(requestUrl)
                            || hlsPlayer.isPending(requestUrl) || hlsPlayer.isStale(requestUrl)) {
                        entry = hlsPlayer.resolveEntry(requestUrl);
                    } else {
                        hlsPlayer.serveStreamed(requestUrl, requestedRange, proxyResponseOutput, mediaRequest);
                        break;
                    }
                    // If playback stopped during the fetch, nothing is written and the socket is
                    // closed in finally.
                    if (!hlsPlayer.active) {
                        break;
                    }
                    boolean playlist = HlsPlayer.isPlaylistType(requestUrl, entry.name);
                    // Playlists and URLs already in knownUrls raise a "media-ready" event with -1
                    // as its value.
                    if (playlist || hlsPlayer.knownUrls.containsKey(requestUrl)) {
                        hlsPlayer.postEvent("media-ready", -1L);
                    }
                    // Playlist bytes are passed to the player's handler only when notifyReady is
                    // set, and before they are written to the client.
                    if (hlsPlayer.notifyReady && playlist) {
                        hlsPlayer.handleMediaPayload(entry.data);
                    }
                    HlsPlayer.writeBody(proxyResponseOutput, entry.name, entry.data);
                    // The whole body is stored as one chunk starting at offset 0, so a later
                    // request for the same URL can be served from cache.
                    if (hlsPlayer.cacheEnabled) {
                        byte[] data = entry.data;
                        hlsPlayer.cache.writeChunk(requestUrl, entry.name, null, data.length, 0L, data, data.length);
                    }
                    // Only a playlist from the still-current epoch refreshes the activity time;
                    // below API 24 it is also kept as lastPlaylist if no larger than 16 MiB.
                    if (playlist && proxyRequestEpoch == hlsPlayer.currentEpoch()) {
                        if (Build.VERSION.SDK_INT < 24) {
                            byte[] data = entry.data;
                            if (data.length <= 16777216) {
                                hlsPlayer.lastPlaylist = data;
                            }
                        }
                        hlsPlayer.lastActivityAt = SystemClock.elapsedRealtime();
                    }
                    // Only full-body requests are fed to the audio sampler, because a ranged body
                    // would not start at the beginning of the stream.
                    if (requestedRange == null) {
                        TsPacketParser sample = hlsPlayer.transferStats.loadAudio(requestUrl);
                        if (sample != null) {
                            byte[] data = entry.data;
                            sample.feed(data, data.length);
                            hlsPlayer.transferStats.storeAudio(sample, SystemClock.elapsedRealtime());
                        }
                    }
                } catch (Exception requestError) {
                    // Errors after playback stopped, and "Broken pipe" socket errors, are dropped
                    // without logging or a response.
                    if (hlsPlayer.active && !(requestError instanceof SocketException
                            && "Broken pipe".equals(requestError.getMessage()))) {
                        Log.e("HlsProxyServer", "Proxy request failed", requestError);
                        // Every failure is recorded with its epoch, but lastError is overwritten
                        // only for the current epoch, so a stale request cannot replace the
                        // current error.
                        hlsPlayer.recordFailure(proxyRequestEpoch, requestError);
                        if (proxyRequestEpoch == hlsPlayer.currentEpoch()) {
                            hlsPlayer.lastError = requestError;
                        }
                        // A failed write to the client gets no error response.
                        if (!(requestError instanceof ResponseWriteException)) {
                            try {
                                boolean forbidden = false;
                                Throwable cause = requestError;
                                // The cause chain is walked at most eight levels deep, which also
                                // bounds the loop if causes form a cycle.
                                for (int depth = 0; cause != null && depth < 8; depth++) {
                                    String message = cause.getMessage();
                                    if (message != null && UpstreamErrors.FORBIDDEN_PATTERN.matcher(message).find()) {
                                        forbidden = true;
                                        break;
                                    }
                                    cause = cause.getCause();
                                }
                                // A message matching the forbidden pattern anywhere in the chain
                                // yields 403; any other failure yields 502.
                                HlsPlayer.writeStatus(socket.getOutputStream(), forbidden ? 403 : 502,
                                        forbidden ? "Forbidden" : "Upstream failed");
                            } catch (IOException ignored) {
                            }
                        }
                    }
                } finally {
                    // The socket is always closed and removed from clientSockets under that set's
                    // lock, so it is no longer tracked once this request ends.
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    synchronized (hlsPlayer.clientSockets) {
                        hlsPlayer.clientSockets.remove(socket);
                    }
                }
                break;
            }
            case 7: {
                if (!((SubtitleLoadTask) owner).track.released) {
                    SubtitleLoader track = ((SubtitleLoadTask) owner).track;
                    track.loading = false;
                    track.retryAt = SystemClock.elapsedRealtime() + 2000L;
                    SubtitleLoader current = ((SubtitleLoadTask) owner).track;
                    if (!current.failureShown) {
                        current.failureShown = true;
                        ActivityBinding binding = current.binding;
                        if (((MainActivity) binding.activity).mediaPlayer == (IjkMediaPlayer) binding.value) {
                            Toast.makeText((MainActivity) binding.activity,
                                    "外挂字幕加载失败，请检查字幕地址或格式；视频继续播放",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    Log.w("nTvSubtitle", "Unable to load subtitles; will retry", (Exception) payload);
                }
                break;
            }
            case 8: {
                PlaylistServer server = (PlaylistServer) owner;
                ServerSocket serverSocket = (ServerSocket) payload;
                // Accepts and handles one connection at a time on this thread until the server
                // socket is closed.
                while (!serverSocket.isClosed()) {
                    Socket activeSocket = null;
                    try {
                        activeSocket = serverSocket.accept();
                        // The replacement check and assignment of activeSocket share the server
                        // lock with the cleanup in finally, so the two cannot interleave.
                        synchronized (server) {
                            // A replaced server socket ends this accept loop.
                            if (server.serverSocket != serverSocket) {
                                activeSocket.close();
                                return;
                            }
                            server.activeSocket = activeSocket;
                        }
                        // handleConnection runs on this thread, so the next accept waits until
                        // this connection is done.
                        server.handleConnection(activeSocket);
                    } catch (SocketException error) {
                        // Errors raised because the socket was closed during shutdown are not
                        // logged; other failures are logged and the loop continues.
                        if (!serverSocket.isClosed()) {
                            Log.w("Ku9PlaylistServer", "Playlist socket failed", error);
                        }
                    } catch (IOException error) {
                        if (!serverSocket.isClosed()) {
                            Log.w("Ku9PlaylistServer", "Playlist request failed", error);
                        }
                    } finally {
                        synchronized (server) {
                            // activeSocket is cleared only if it still refers to this loop's
                            // socket; the check leaves a different socket in the field untouched.
                            if (server.activeSocket == activeSocket) {
                                server.activeSocket = null;
                            }
                        }
                    }
                }
                break;
            }
            case 9: {
                ScriptLoadTask callback = (ScriptLoadTask) owner;
                RemoteHelper resolver = (RemoteHelper) callback.callback;
                if (callback.generation == resolver.generation && !resolver.activity.isFinishing()) {
                    resolver.currentRequest = (ScriptJob) payload;
                    ScriptJob request = (ScriptJob) payload;
                    if (resolver.currentRequest == request && request.generation == resolver.generation) {
                        resolver.client.fetch(request.url, new ResolveListener(resolver, request), request.source);
                    }
                }
                break;
            }
            case 10: {
                ScriptLoadTask callback = (ScriptLoadTask) owner;
                if (callback.generation == ((RemoteHelper) callback.callback).generation) {
                    ActivityBinding binding = (ActivityBinding) callback.auxiliary;
                    int session = callback.index;
                    String message = ((IOException) payload).getMessage();
                    MainActivity activity = (MainActivity) binding.activity;
                    if (session == activity.currentSession) {
                        activity.releasePlayer();
                        activity.clearErrorOnUi();
                        activity.showMessage(((ChannelInfo2) binding.value).name, message);
                    }
                }
                break;
            }
            case 11: {
                ManagementServer server = (ManagementServer) owner;
                Socket socket = (Socket) payload;
                try {
                    // A 30 s read timeout bounds how long a slow client can hold this handler.
                    socket.setSoTimeout(30000);
                    BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
                    String requestLine = ManagementServer.readLine(inputStream);
                    if (requestLine == null) {
                        break;
                    }
                    // A first line of "NTV-TAKEOVER/1" is handed over with the socket and buffered
                    // stream, and no HTTP parsing takes place.
                    if ("NTV-TAKEOVER/1".equals(requestLine)) {
                        server.handleTakeover(socket, inputStream);
                        break;
                    }
                    // "GET /api/x HTTP/1.1" splits into method "GET" and path "/api/x"; fewer than
                    // two space-separated parts gets a 400.
                    String[] requestParts = requestLine.split(" ");
                    if (requestParts.length < 2) {
                        ManagementServer.sendResponse(
                                socket,
                                400,
                                "application/json; charset=utf-8",
                                ManagementServer.jsonBody("请求格式错误"));
                        break;
                    }
                    String method = requestParts[0];
                    String path = requestParts[1];
                    int contentLength = 0;
                    boolean hasLength = false;
                    boolean chunkedBody = false;
                    String rangeHeader = null;
                    String ifRangeHeader = null;
                    while (true) {
                        String header = ManagementServer.readLine(inputStream);
                        // Headers end at an empty line or end of stream; a line with no colon, or
                        // one at index 0, has an empty name and is ignored.
                        if (header == null || header.length() <= 0) {
                            break;
                        }
                        int colon = header.indexOf(':');
                        String headerName = colon > 0 ? header.substring(0, colon).trim() : "";
                        String headerValue = colon > 0 ? header.substring(colon + 1).trim() : "";
                        if ("range".equalsIgnoreCase(headerName)) {
                            rangeHeader = headerValue;
                            continue;
                        }
                        if ("if-range".equalsIgnoreCase(headerName)) {
                            ifRangeHeader = headerValue;
                            continue;
                        }
                        if ("content-length".equalsIgnoreCase(headerName)) {
                            try {
                                long declaredLength = Long.parseLong(headerValue);
                                // A Content-Length from 0 to Integer.MAX_VALUE is accepted; a
                                // negative, oversized or non-numeric value falls through and
                                // causes a 400 below.
                                if (declaredLength >= 0 && declaredLength <= Integer.MAX_VALUE) {
                                    contentLength = (int) declaredLength;
                                    continue;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            hasLength = true;
                            continue;
                        }
                        if ("transfer-encoding".equalsIgnoreCase(headerName)
                                && headerValue.toLowerCase(Locale.US).contains("chunked")) {
                            chunkedBody = true;
                        }
                    }
                    if (hasLength) {
                        ManagementServer.sendResponse(
                                socket,
                                400,
                                "application/json; charset=utf-8",
                                ManagementServer.jsonBody("请求长度无效"));
                        break;
                    }
                    // The download path is checked with its query string removed, and it is
                    // answered before any body-size check or body read.
                    if ("GET".equals(method) && "/api/media/download".equals(path.split("\\?", 2)[0])) {
                        String sourceKey = ManagementServer.queryParam(path, "sourceKey");
                        ManagementServer.sendStream(socket, server.sessionHolder.openMediaStream(
                                sourceKey,
                                rangeHeader,
                                ifRangeHeader));
                        break;
                    }
                    // The limit is a quarter of the heap, clamped to 8–64 MiB; for example a 192
                    // MiB heap gives 48 MiB, a 16 MiB heap gives 8 MiB and a 512 MiB heap gives 64
                    // MiB.
                    int bodyLimit = (int) Math.max(
                            8388608L,
                            Math.min(
                                    67108864L,
                                    Runtime.getRuntime().maxMemory() / 4L));
                    // Script uploads and UI settings are capped at 2 MB.
                    if (path.startsWith("/api/ku9/script/upload")
                            || path.equals("/api/radio-ui")
                            || path.equals("/api/tv-ui")) {
                        bodyLimit = 2097152;
                    }
                    // The check uses the declared Content-Length; a chunked body is limited
                    // instead by readChunked, which receives bodyLimit.
                    if (contentLength > bodyLimit) {
                        ManagementServer.sendResponse(
                                socket,
                                413,
                                "application/json; charset=utf-8",
                                ManagementServer.jsonBody(
                                        path.startsWith("/api/ku9/script/upload") ? "JS 文件不能超过 2 MB"
                                                : (path.startsWith("/api/apk/")
                                                        ? ("APK 文件过大，当前设备最多接收 " + (bodyLimit / 1024 / 1024) + " MB")
                                                                : "请求内容超过设备可安全处理的大小")));
                        break;
                    }
                    byte[] body;
                    if (!chunkedBody) {
                        byte[] fixedBody = new byte[contentLength];
                        int total = 0;
                        // The loop reads until the declared length or end of stream; a short body
                        // is trimmed to the bytes actually received rather than rejected.
                        while (total < contentLength) {
                            int read = inputStream.read(fixedBody, total, contentLength - total);
                            if (read < 0) {
                                break;
                            }
                            total += read;
                        }
                        if (total != contentLength) {
                            byte[] trimmed = new byte[total];
                            System.arraycopy(fixedBody, 0, trimmed, 0, total);
                            fixedBody = trimmed;
                        }
                        body = fixedBody;
                    } else {
                        body = ManagementServer.readChunked(inputStream, bodyLimit);
                    }
                    server.dispatchRequest(method, path, socket, body);
                } catch (Exception error) {
                    Log.w("LocalControlServer", "Management request failed", error);
                    try {
                        ManagementServer.sendResponse(
                                socket,
                                500,
                                "application/json; charset=utf-8",
                                ManagementServer.jsonBody(error.getMessage() == null ? "服务器错误" : error.getMessage()));
                    } catch (IOException ignored) {
                    }
                } finally {
                    // The socket is closed in all cases, including the takeover and download
                    // branches that leave through break.
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                break;
            }
            case 12: {
                MainActivity activity = (MainActivity) owner;
                // While info display is suppressed, the job does nothing.
                if (!activity.isInfoSuppressed()) {
                    ChannelInfo2 channel = activity.getCurrentChannel();
                    // Any pending hint text and index are cleared, so the line title replaces
                    // them.
                    activity.infoHintText = "";
                    activity.infoHintIndex = -1;
                    activity.infoText.setText(activity.formatLineTitle(channel != null ? channel.name : null, (String) payload));
                    // The channel card is shown and its hide timer started only when the info bar
                    // is enabled; the text is updated in either case.
                    if (activity.infoBarEnabled) {
                        activity.channelCard.setVisibility(View.VISIBLE);
                        activity.scheduleInfoBarHide();
                    }
                }
                break;
            }
            case 13: {
                File apk = ((TrackInfoWrapper) payload).file;
                MainActivity activity = (MainActivity) owner;
                // The installer opens only if the received file still exists as a regular file;
                // otherwise a long toast reports that it is gone.
                if (apk != null && apk.isFile()) {
                    try {
                        ApkInstaller.install(activity, apk);
                    } catch (Exception error) {
                        Toast.makeText(activity, "无法打开安装界面：" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                Toast.makeText(activity, "接收的 APK 文件已不存在", Toast.LENGTH_LONG).show();
                break;
            }
            case 14: {
                CountDownLatch done = (CountDownLatch) owner;
                try {
                    ((Runnable) payload).run();
                } finally {
                    done.countDown();
                }
                break;
            }
            case 15: {
                AbstractMediaPlayer current = ((MainActivity) owner).mediaPlayer;
                IMediaPlayer player = (IMediaPlayer) payload;
                // The player is started only if it is still the activity's current player, is
                // prepared and is not already playing.
                if (current == player && ((MainActivity) owner).prepared && !player.isPlaying()) {
                    player.start();
                }
                break;
            }
            case 16: {
                UserScriptInstallTask request4 = (UserScriptInstallTask) owner;
                MainActivity module2 = request4.activity;
                int index = request4.requestId;
                // The preview is dropped if the request is no longer the latest refresh or the
                // activity is finishing or, from API 17, destroyed.
                if (index != module2.refreshCount || module2.isFinishing()
                        || Build.VERSION.SDK_INT >= 17 && module2.isDestroyed()) {
                    break;
                }
                JSONObject scriptResponse = (JSONObject) payload;
                JSONObject script = scriptResponse.optJSONObject("script");
                if (script == null) {
                    module2.showScriptInstallError(index, "脚本信息格式无效");
                    break;
                }
                // The installUrl value is the key for an existing-script lookup; a non-negative
                // index means the dialog offers an update instead of an install.
                String scriptId = script.optString("installUrl", "");
                int scriptIndex = module2.findUserScriptIndex(scriptId);
                boolean replacing = scriptIndex >= 0;
                LinearLayout panel = module2.createDialogLayout();
                panel.addView(module2.createText(
                        replacing ? "更新用户脚本" : "安装用户脚本",
                        24,
                        Color.rgb(28, 31, 36),
                        true));
                LinearLayout preview = new LinearLayout(module2);
                preview.setOrientation(LinearLayout.VERTICAL);
                TextView name = module2.createText(
                        script.optString("name", "导入的脚本"),
                        21,
                        Color.rgb(20, 23, 28),
                        true);
                name.setPadding(0, module2.dp(12), 0, module2.dp(6));
                preview.addView(name);
                String version = script.optString("version", "").trim();
                if (version.length() > 0) {
                    preview.addView(module2.createText("版本：" + version, 15, Color.rgb(78, 84, 94), false));
                }
                String description = script.optString("description", "").trim();
                if (description.length() > 0) {
                    TextView desc = module2.createText(description, 16, Color.rgb(54, 59, 68), false);
                    desc.setPadding(0, module2.dp(8), 0, 0);
                    preview.addView(desc);
                }
                JSONArray matches = script.optJSONArray("matches");
                if (matches != null && matches.length() > 0) {
                    StringBuilder matchText = new StringBuilder("适用网页：");
                    // At most six match patterns are listed; for example nine matches show six
                    // lines plus one line counting the other 3.
                    int shown = Math.min(matches.length(), 6);
                    for (int i = 0; i < shown; i++) {
                        matchText.append("\n• ").append(matches.optString(i));
                    }
                    if (matches.length() > shown) {
                        matchText.append("\n• 以及另外 ").append(matches.length() - shown).append(" 项");
                    }
                    TextView mp = module2.createText(matchText.toString(), 14, Color.rgb(67, 73, 84), false);
                    mp.setPadding(0, module2.dp(10), 0, 0);
                    preview.addView(mp);
                }
                JSONArray warnings = scriptResponse.optJSONArray("warnings");
                if (warnings != null && warnings.length() > 0) {
                    StringBuilder warning = new StringBuilder("兼容性提示：");
                    for (int i = 0; i < warnings.length(); i++) {
                        warning.append("\n• ").append(warnings.optString(i));
                    }
                    TextView wp = module2.createText(warning.toString(), 14, Color.rgb(174, 92, 0), false);
                    wp.setPadding(0, module2.dp(10), 0, 0);
                    preview.addView(wp);
                }
                TextView notice = module2.createText(
                        "脚本可以读取和修改匹配网页的内容。请只安装你信任的脚本。",
                        14,
                        Color.rgb(176, 43, 43),
                        false);
                notice.setPadding(0, module2.dp(12), 0, module2.dp(4));
                preview.addView(notice);
                ScrollView scrollView = new ScrollView(module2);
                scrollView.setFillViewport(false);
                scrollView.addView(preview, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The scroll area gets the screen height minus 290 dp, clamped to 120–280 dp; at
                // density 1, 720 px gives 430, capped to 280, and 360 px gives 70, raised to 120.
                int scrollHeight = module2.getResources().getDisplayMetrics().heightPixels
                        - module2.dp(290);
                scrollHeight = Math.max(module2.dp(120), Math.min(module2.dp(280), scrollHeight));
                panel.addView(scrollView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        scrollHeight));
                Button cancel = module2.createButton("取消");
                // Both buttons carry the request index, so their handlers can check it against the
                // current refresh.
                cancel.setOnClickListener(new ChannelClickListener(module2, index, 2));
                Button save = module2.createButton(replacing ? "更新并启用" : "安装并启用");
                save.setOnClickListener(new ScriptSaveListener(module2, index, script));
                panel.addView(module2.createButtonRow(cancel, save));
                module2.showOverlay(panel);
                // Focus goes to the install button, so a remote's confirm key accepts the dialog.
                save.requestFocus();
                break;
            }
            case 17: {
                UserScriptInstallTask request = (UserScriptInstallTask) owner;
                MainActivity activity = request.activity;
                int requestId = request.requestId;
                // The error is shown only for the latest request on a live activity; an empty or
                // blank message is replaced by a fixed fallback.
                if (requestId == activity.refreshCount && !activity.isFinishing()
                        && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                    String message = ((Exception) payload).getMessage();
                    activity.showScriptInstallError(
                            requestId,
                            message != null && message.trim().length() != 0 ? message.trim() : "无法读取这个脚本");
                }
                break;
            }
            case 18: {
                EpgTask epgTask = (EpgTask) owner;
                // Results from an earlier playback session are ignored.
                if (epgTask.token != ((MainActivity) epgTask.target).currentSession) {
                    break;
                }
                ((MainActivity) ((EpgTask) owner).target).onUrlResolved(
                        (ChannelInfo2) ((EpgTask) owner).callback,
                        (String) ((BitmapFuture) payload).bitmap,
                        ((BitmapFuture) payload).cancelled,
                        (String) ((BitmapFuture) payload).latch);
                ((MainActivity) ((EpgTask) owner).target).castDeviceId = (String) ((BitmapFuture) payload).error;
                break;
            }
            case 19: {
                EpgTask epgTask = (EpgTask) owner;
                if (epgTask.token != ((MainActivity) epgTask.target).currentSession) {
                    break;
                }
                ((MainActivity) ((EpgTask) owner).target).releasePlayer();
                ((MainActivity) ((EpgTask) owner).target).clearErrorOnUi();
                ((MainActivity) ((EpgTask) owner).target).showMessage(
                        ((ChannelInfo2) ((EpgTask) owner).callback).name,
                        "手机解析失败：" + (((Exception) payload).getMessage() == null ? "未知错误" : ((Exception) payload).getMessage()));
                break;
            }
            case 20: {
                Screen incomingCall = (Screen) owner;
                // The switch happens only if the session and media player are both still current,
                // so errors from a replaced player do nothing.
                if (incomingCall.session != incomingCall.activity.currentSession
                        || incomingCall.activity.mediaPlayer != (IMediaPlayer) payload) {
                    break;
                }
                MainActivity activity = incomingCall.activity;
                // Switches by one with a message chosen by whether the current source URL is a
                // carrier route; the current channel is assumed non-null here.
                activity.switchChannel(1, true, CarrierRoutes.isCarrierUrl(activity.getCurrentChannel()
                                .sourceUrl(activity.sourceIndex))
                        ? "运营商内网线路连接失败，请确认已开启对应 SIM 卡的移动数据"
                        : "线路播放失败", false);
                break;
            }
            case 21: {
                String currentUrl = ((ManagementActivity) owner).baseUrl;
                MainActivity predecessor = (MainActivity) payload;
                // The cancel command goes to the activity only when the management page's base URL
                // passes its local-proxy check; any error from it is ignored.
                if (predecessor.isAllowedLocalProxyUrl(currentUrl)) {
                    try {
                        predecessor.handleMouseCommand(new JSONObject().put("action", "cancel"));
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 22: {
                NativeBridge bridge = (NativeBridge) owner;
                // The exception message is shown as a short toast unless the activity is
                // finishing.
                if (!bridge.activity.isFinishing()) {
                    Toast.makeText(bridge.activity, ((Exception) payload).getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 23: {
                // The owner is the kind-25 task that posted this one, and its own owner leads to
                // the DelayedAction and then the activity.
                ManagementActivity activity = ((DelayedAction) ((TaskDispatcher) owner).owner).target.activity;
                // The pending flag is cleared first, so another capture can start even when no
                // preview follows.
                activity.screenshotPending = false;
                Toast.makeText(
                        activity,
                        (ScreenshotResult) payload == null ? "原图已保存到相册，当前设备无法生成回显" : "原图已保存到相册 Pictures/nTv",
                        Toast.LENGTH_LONG).show();
                // The preview is passed to the page only when parsing succeeded and the WebView is
                // still showing the local media page.
                if ((ScreenshotResult) payload == null || activity.webView == null
                        || activity.isFinishing() || !activity.isLocalPage(activity.webView.getUrl())
                        || !"/pages/media.html".equals(Uri.parse(activity.webView.getUrl()).getPath())) {
                    break;
                }
                activity.screenshotPreview = ((ScreenshotResult) payload).id;
                String js = "window.mediaNativeScreenshotReady&&window.mediaNativeScreenshotReady("
                        + ((ScreenshotResult) payload).width + "," + ((ScreenshotResult) payload).height + ")";
                // From API 19 the script runs through the evaluate helper; older versions load it
                // as a javascript: URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    ScriptRunner.WebViewCompat.evaluate(activity.webView, js);
                } else {
                    activity.webView.loadUrl("javascript:" + js);
                }
                break;
            }
            case 24: {
                ManagementActivity activity = ((DelayedAction) ((TaskDispatcher) owner).owner).target.activity;
                // On failure the pending flag is also cleared, and the exception message is shown
                // as a long toast.
                activity.screenshotPending = false;
                Toast.makeText(activity, ((Exception) payload).getMessage(), Toast.LENGTH_LONG).show();
                break;
            }
            case 25: {
                NativeBridge bridge = ((DelayedAction) owner).target;
                try {
                    // Decoding, storing and parsing run on the thread running this task; only the
                    // result is posted to the UI thread.
                    byte[] bytes = CaptureHelper.decodeBase64((String) payload);
                    ActivityUtils.storeBytes(bridge.activity.getApplicationContext(), bytes);
                    // A null result still counts as success: kind 23 then reports the save without
                    // a preview.
                    ScreenshotResult screenshot = ManagementActivity.parseScreenshot(bytes);
                    bridge.activity.runOnUiThread(new TaskDispatcher(this, screenshot, 23));
                } catch (Exception error) {
                    // Any failure in decoding, storing or parsing is posted as kind 24 with the
                    // exception.
                    bridge.activity.runOnUiThread(new TaskDispatcher(this, error, 24));
                }
                break;
            }
            case 26: {
                Thread loader = (Thread) payload;
                if (loader != null) {
                    try {
                        // The loader thread is joined first, so the directory is not deleted while
                        // it may still be writing; an interrupt is restored rather than lost.
                        loader.join();
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                    }
                }
                PlaybackCache.deleteRecursively(((PlaybackCache) owner).directory);
                // The path is removed from activeDirectories under that set's lock only after the
                // files are deleted.
                synchronized (PlaybackCache.activeDirectories) {
                    PlaybackCache.activeDirectories.remove(((PlaybackCache) owner).directory.getAbsolutePath());
                }
                break;
            }
            default: {
                // The flag in the first element of the array decides: when it is false the client
                // is detached and the WebView destroyed; when true, nothing happens.
                if (!((boolean[]) payload)[0]) {
                    WebView webView = (WebView) owner;
                    webView.setWebViewClient(null);
                    webView.destroy();
                }
                break;
            }
        }
    }
}
