package app.tv;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Protocol;

/**
 * The local stream proxy of one playback. It listens on 127.0.0.1 and serves
 * /proxy/<url-safe base64>.m3u8 (playlists, rewritten so that every entry comes back through the
 * proxy, and live windows trimmed) and /media/<url-safe base64>[.mp3] (segments and plain media,
 * streamed with Range support and written to the replay cache). It also counts the bytes it
 * receives, prefetches the next segments of a polled playlist, and keeps per-segment payload
 * counts from which the stream's bitrates are estimated.
 */
public final class HlsPlayer {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final String TAG = "HlsProxyServer";

    public final String host = "127.0.0.1";
    public volatile boolean running;
    public volatile boolean closed;
    public volatile boolean stopping;
    /** False while suspended (app in background): requests are then refused. */
    public volatile boolean active = true;
    public ServerSocket serverSocket;
    public final ArrayList<Socket> clientSockets = new ArrayList<>();
    public final ExecutorService executor = new ThreadPoolExecutor(0, 16, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    public final ConnectionFactory connections;
    public final PlaybackCache cache;
    public final boolean cacheEnabled;
    public final boolean notifyReady;
    public final boolean trimLive;
    public final int prefetchCount;
    public volatile int bufferLevel;
    public volatile String hlsVariant;
    public volatile boolean cacheBypassed;
    public volatile boolean preloadEnabled;
    public volatile boolean seekable;
    /** Set by enableFastStart for this open (system player, eligible HLS video); reset() clears it. */
    public volatile boolean fastStart;
    /** Cleared when the channel is switched or the proxy closes, so prefetch jobs stop. */
    public volatile boolean channelActive = true;
    public volatile String currentUrl;
    public volatile String liveManifestUrl;

    /** Each entry of the last polled playlist mapped to the entry after it. */
    public final HashMap<String, String> urlMap = new HashMap<>();
    /** Prefetched bodies of CCTV and of other segments, by URL (UrlEntry values). */
    public final LruCache2 cctvCache = new LruCache2(8);
    public final LruCache2 plainCache = new LruCache2(4);
    public final HashMap<String, TrackedFutureTask> primaryTasks = new HashMap<>();
    public final HashMap<String, TrackedFutureTask> secondaryTasks = new HashMap<>();
    /** URLs this proxy has listed in a playlist it served. */
    public final HashMap<String, Boolean> knownUrls = new HashMap<>();
    /** URLs whose playlist body was handed over by the resolver and sits in manifestCache. */
    public final HashMap<String, Boolean> snapshotUrls = new HashMap<>();
    public final LruCache2 manifestCache = new LruCache2(6);
    /** Opaque tokens (url-safe base64 of an upstream URL, a playlist's with .m3u8) the recording playlist names, with when it named them. */
    public final HashMap<String, Long> pendingTokens = new HashMap<>();

    public final AtomicLong counter = new AtomicLong();
    public final AtomicLong sentBytes = new AtomicLong();
    public final AtomicLong epoch = new AtomicLong();
    public volatile int failures;
    public volatile Exception lastError;
    public volatile Exception lastException;
    public volatile long lastActivityAt;
    public volatile long lastTimestamp;
    public volatile byte[] lastPlaylist;
    public volatile String remoteIp = "";

    /**
     * What the last master playlist served says about the stream: its variants by address, the
     * one the player is polling (selected), Atmos audio (a rendition with CHANNELS=".../JOC"), the
     * Dolby Vision codecs listed, and the size, frame rate and audio codecs of the selected variant
     * (of the first one until the player picks). Cleared by reset().
     */
    public final HashMap<String, Variant> variants = new HashMap<>();
    public volatile Variant selected;
    public volatile boolean atmos;
    public volatile String dolbyVisionCodecs = "";
    public volatile int videoWidth;
    public volatile int videoHeight;
    public volatile float frameRate;
    public volatile String probedAudio = "";
    /**
     * The master's variants as video tracks for the phone (TrackEntry ids are the variant
     * addresses without their query; a chosen id comes back as hlsVariant), and the address the
     * player asked for when it was built (PlaybackPreparedListener matches either).
     */
    public volatile TrackGroups playlist;
    public volatile String playlistUrl;
    /**
     * The master lacks #EXT-X-INDEPENDENT-SEGMENTS, so another variant cannot be joined in the
     * middle: a switch of variant starts the programme over.
     */
    public volatile boolean restartOnVariantChange;
    /**
     * False stops the header analysis of served segments (an audio-only or non-streaming source
     * has no video to probe); reset() turns it back on.
     */
    public volatile boolean videoExpected = true;
    /** The segments of the last media playlist served (maybeSwitchDecoder waits for a boundary). */
    public final SegmentTimeline timeline = new SegmentTimeline();
    /** Set by enableRendering while the system player plays through this proxy and the stats overlay can show. */
    public volatile boolean renderEnabled;
    /**
     * Read by MainActivity (screenshot below API 24, Dolby Vision system decode); nothing sets
     * them, so they keep their defaults.
     */
    public volatile boolean outputReady;
    public volatile android.view.Surface outputSurface;
    public volatile boolean tvMode;
    /**
     * Set by MainActivity.openSession: the catch-up window (start/end ms) and whether the source
     * serves catch-up, with the callback that re-checks the window; the listener that hears
     * postEvent, and the callback that reports load-ready once.
     */
    public volatile long rangeStart;
    public volatile long rangeEnd;
    public volatile boolean catchUp;
    public volatile SessionCallback rangeCallback;
    public volatile SessionListener eventListener;
    public volatile SessionCallback loadCallback;

    public final HlsSegmentCache transferStats = new HlsSegmentCache();
    public final PlaylistParser playlistParser = new PlaylistParser();
    public final BandwidthEstimator bandwidth = new BandwidthEstimator();
    public final FrameAnalyzer streamInfo;
    /** The first bytes of the last segment served, kept for header analysis. */
    public volatile byte[] lastSample;
    /** Copy buffer size per worker thread; 64 KiB unless the constructor gives another. */
    public final int bufferSize;
    public final ThreadLocal<byte[]> bufferPool = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[bufferSize];
        }
    };

    public volatile String cookie;
    public volatile String userAgent;
    public volatile String referer;
    public volatile boolean noReferer;
    public volatile Map<String, String> headers = Collections.emptyMap();
    public final OkUrlFactory http;
    public final OkUrlFactory http1;
    public volatile boolean useHttp1;

    /**
     * cacheRoot null disables the replay cache. startIndex 0 keeps the trimmer's default start
     * (three segments from the live edge).
     */
    public HlsPlayer(File cacheRoot, boolean cacheEnabled, boolean notifyReady, boolean trimLive, int bufferLevel,
                     String hlsVariant, int prefetchCount, int startIndex, int bufferBytes) {
        this.cache = new PlaybackCache(cacheEnabled ? cacheRoot : null);
        this.cacheEnabled = cacheEnabled && cacheRoot != null;
        this.notifyReady = notifyReady;
        this.trimLive = trimLive;
        this.bufferLevel = bufferLevel;
        this.hlsVariant = hlsVariant;
        this.prefetchCount = Math.max(0, prefetchCount);
        if (startIndex != 0) {
            this.playlistParser.startIndex = startIndex;
        }
        this.streamInfo = new FrameAnalyzer(cacheRoot);
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(new CachingDns(Dns.SYSTEM))
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        this.http = new OkUrlFactory(client);
        this.http1 = new OkUrlFactory(client.newBuilder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).build());
        this.connections = new ConnectionFactory(new TimeoutUrlOpener(0L, http, 0));
        this.bufferSize = bufferBytes > 0 ? bufferBytes : 65536;
    }

    // ---- life cycle ----

    /** Binds a free loopback port and starts the accept loop. */
    public synchronized void start() throws IOException {
        if (running || closed) {
            return;
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(host));
        running = true;
        Thread acceptor = new Thread(new HlsProxyTask(this, 0), "hls-proxy-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops serving for good: closes the listener and all clients, cancels fetches and the cache. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            stopping = true;
            running = false;
            channelActive = false;
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        ArrayList<Socket> sockets;
        synchronized (clientSockets) {
            sockets = new ArrayList<>(clientSockets);
            clientSockets.clear();
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        cancelPrefetch();
        connections.cancelAll(true);
        executor.shutdownNow();
        streamInfo.cancelPending();
        timeline.close();
        cache.close();
    }

    /** Suspended, the proxy answers nothing new and drops running upstream reads. */
    public void setSuspended(boolean suspended) {
        active = !suspended;
        if (suspended) {
            cancelPrefetch();
            connections.cancelAll(false);
        }
    }

    /** True while the listener runs and the proxy is not suspended. */
    public boolean isChannelActive() {
        return running && active && !closed;
    }

    public void enableFastStart() {
        fastStart = true;
    }

    public void enableRendering() {
        renderEnabled = true;
    }

    public boolean supportsFastStart() {
        return fastStart;
    }

    /**
     * A live window that the trimmer follows, with segments of 4 s or less on average, can be
     * played with small buffers.
     */
    public boolean isLowLatencyCapable() {
        synchronized (playlistParser) {
            if (playlistParser.unsupported || playlistParser.playlistUrl == null || playlistParser.segments.isEmpty()) {
                return false;
            }
            long total = 0L;
            for (Long duration : playlistParser.segments.values()) {
                total += duration;
            }
            return total / playlistParser.segments.size() <= 4000L;
        }
    }

    /**
     * A new stream on the same proxy: a new epoch, so failures of the old stream no longer count,
     * and no live trimming or segment state carried over.
     */
    public void reset() {
        epoch.incrementAndGet();
        failures = 0;
        lastError = null;
        lastTimestamp = 0L;
        lastSample = null;
        channelActive = false;
        cancelPrefetch();
        channelActive = true;
        seekable = false;
        fastStart = false;
        videoExpected = true;
        synchronized (plainCache) {
            plainCache.clear();
            urlMap.clear();
        }
        synchronized (cctvCache) {
            cctvCache.clear();
        }
        bandwidth.reset();
        synchronized (variants) {
            variants.clear();
            selected = null;
            atmos = false;
            dolbyVisionCodecs = "";
            videoWidth = 0;
            videoHeight = 0;
            frameRate = 0F;
            probedAudio = "";
            playlist = null;
            playlistUrl = null;
            restartOnVariantChange = false;
        }
    }

    public long currentEpoch() {
        return epoch.get();
    }

    /** A failure counts only for the epoch it happened in. */
    public void recordFailure(long requestEpoch, Exception error) {
        if (requestEpoch == epoch.get()) {
            failures++;
            lastException = error;
        }
    }

    public boolean hasFailed() {
        return failures > 0;
    }

    /** Upstream bytes arrived within the last 5 s: the stream is flowing through the proxy. */
    public boolean isStatsRunning() {
        long last = lastTimestamp;
        return running && last > 0L && SystemClock.elapsedRealtime() - last < 5000L;
    }

    /** The variant the player is playing, as "WxH bandwidth codecs"; "none" before a master playlist. */
    public String selectedVariant() {
        Variant variant = selected;
        return variant == null ? "none" : variant.describe();
    }

    /**
     * The HLS preflight: the live media playlist behind url (masters followed to their first
     * variant) with its segments, or null when it is no plain live window.
     */
    public SitePluginBridge resolveSource(String url) throws IOException {
        return PlaylistParser2.parse(new MediaFormatWrapper(this), url);
    }

    /** Takes the headers that every upstream request of this playback carries. */
    public void configure(String cookie, String userAgent, String referer, boolean noReferer, boolean http1,
                          Map<String, String> headers) {
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.referer = referer;
        this.noReferer = noReferer;
        this.useHttp1 = http1;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : new HashMap<>(headers);
    }

    // ---- local URLs ----

    public int port() {
        ServerSocket socket = serverSocket;
        return socket == null ? 0 : socket.getLocalPort();
    }

    public static String encode(String url) {
        return Base64.encodeToString(url.getBytes(CHARSET), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The local playlist address for an upstream HLS URL. */
    public String proxyUrl(String url) {
        currentUrl = url;
        return "http://" + host + ":" + port() + "/proxy/" + encode(url) + ".m3u8";
    }

    /** The local address for an upstream media URL (callers may append ".mp3"). */
    public String mediaUrl(String url) {
        return "http://" + host + ":" + port() + "/media/" + encode(url);
    }

    /** Playlist entries are rewritten only for http(s) URLs the proxy can fetch. */
    public boolean accepts(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    // ---- request helpers (the handler in TaskDispatcher kind 6) ----

    /** Reads one CRLF- or LF-terminated header line, at most 8 KiB; null at end of stream. */
    public static String readRequestLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
            if (line.size() > 8192) {
                throw new IOException("Request line too long");
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Reads the remaining request headers up to the blank line; returns the Range value or null. */
    public static String readRangeHeader(InputStream in) throws IOException {
        String range = null;
        for (int i = 0; i < 100; i++) {
            String line = readRequestLine(in);
            if (line == null || line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0 && "range".equalsIgnoreCase(line.substring(0, colon).trim())) {
                range = line.substring(colon + 1).trim();
            }
        }
        return range;
    }

    public static void writeStatus(OutputStream out, int code, String message) throws IOException {
        byte[] body = message.getBytes(CHARSET);
        String head = "HTTP/1.1 " + code + " " + message + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public static void writeHeaders(OutputStream out, int status, String contentType, long length, String contentRange) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 206 ? " Partial Content" : " OK").append("\r\n");
        head.append("Content-Type: ").append(contentType == null || contentType.length() == 0 ? "application/octet-stream" : contentType).append("\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void writeBody(OutputStream out, String contentType, byte[] data) throws IOException {
        writeHeaders(out, 200, contentType, data.length, null);
        out.write(data);
        out.flush();
    }

    /** A playlist by its type or, when the type says nothing, by its path. */
    public static boolean isPlaylistType(String url, String contentType) {
        if (contentType != null) {
            String type = contentType.toLowerCase(Locale.US);
            if (type.contains("mpegurl")) {
                return true;
            }
        }
        String path = pathOf(url);
        return path.endsWith(".m3u8") || path.endsWith(".m3u");
    }

    public static String pathOf(String url) {
        try {
            String path = URI.create(url).getPath();
            return path == null ? "" : path.toLowerCase(Locale.US);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Key and subtitle files are small side resources: always fetched whole, never live media. */
    public static boolean isExcluded(String url) {
        String path = pathOf(url);
        return path.endsWith(".key") || path.endsWith(".vtt") || path.endsWith(".webvtt") || path.endsWith(".srt");
    }

    /** Media segments, which are streamed straight through. */
    public boolean isSegment(String url) {
        String path = pathOf(url);
        return path.endsWith(".ts") || path.endsWith(".aac") || path.endsWith(".m4s") || path.endsWith(".mp4")
                || path.endsWith(".m4a") || path.endsWith(".m4v") || path.endsWith(".mp3") || path.endsWith(".fmp4");
    }

    /** A prefetch of this URL is still running, so the request waits for it instead of fetching twice. */
    public boolean isPending(String url) {
        synchronized (primaryTasks) {
            TrackedFutureTask task = primaryTasks.get(url);
            if (task != null && !task.isDone()) {
                return true;
            }
        }
        synchronized (secondaryTasks) {
            TrackedFutureTask task = secondaryTasks.get(url);
            return task != null && !task.isDone();
        }
    }

    /** A body for this URL is already held in memory (prefetched or handed over). */
    public boolean isStale(String url) {
        synchronized (snapshotUrls) {
            if (snapshotUrls.containsKey(url)) {
                return true;
            }
        }
        return findEntry(url) != null;
    }

    public boolean hasSnapshot(String url) {
        synchronized (snapshotUrls) {
            return snapshotUrls.containsKey(url);
        }
    }

    /** Data and query-only URLs change on every request, so their bodies are never kept. */
    public static boolean isUncacheable(String url) {
        return url == null || url.startsWith("data:") || !(url.startsWith("http://") || url.startsWith("https://"));
    }

    /** gzip's magic bytes 1f 8b. */
    public static boolean isCompressed(byte[] data) {
        return data != null && data.length >= 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B;
    }

    /** data unzipped when it is gzip-packed (a body sent without a Content-Encoding), else data itself. */
    public byte[] unpacked(byte[] data) throws IOException {
        return isCompressed(data) ? readBody(new ByteArrayInputStream(data), "gzip", 33554432, false) : data;
    }

    /** Stores a playlist body fetched elsewhere, stamped with when it was fetched. */
    public void storeManifest(String url, byte[] body, long fetchedAt) {
        synchronized (manifestCache) {
            manifestCache.put(url, new CachedResource(body, fetchedAt));
        }
    }

    // ---- upstream ----

    public CancellableConnection openConnection(String url) throws IOException {
        CancellableConnection connection = connections.open(new URL(url));
        if (useHttp1) {
            // The pooled opener speaks HTTP/2 where offered; some servers only work over 1.1.
            connection.disconnect();
            connection = new CancellableConnection(connections, http1.open(new URL(url)));
        }
        return connection;
    }

    public void applyHeaders(CancellableConnection connection, String url) {
        if (userAgent != null && userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (!noReferer && referer != null && referer.length() > 0) {
            connection.setRequestProperty("Referer", referer);
        }
        if (cookie != null && cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestProperty("Accept-Encoding", "gzip");
    }

    public static String encodingOf(CancellableConnection connection) {
        String encoding = connection.getHeaderField("Content-Encoding");
        return encoding == null ? "" : encoding.trim().toLowerCase(Locale.US);
    }

    /**
     * Reads a whole body of at most limit bytes, unzipping gzip. With count the bytes are added
     * to the received total.
     */
    public byte[] readBody(InputStream in, String encoding, int limit, boolean count) throws IOException {
        InputStream source = count ? new CountingInputStream(this, in, true) : in;
        if ("gzip".equals(encoding)) {
            source = new GZIPInputStream(source);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = source.read(buffer)) > 0) {
                if (out.size() + n > limit) {
                    throw new IOException("Response larger than " + limit + " bytes");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            source.close();
        }
    }

    public void addBytes(long count, boolean received) {
        (received ? counter : sentBytes).addAndGet(count);
        if (received) {
            lastTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /** Fetches a whole resource upstream and notes the server's address. */
    public NamedBytes loadUrl(String url) throws IOException {
        CancellableConnection connection = openConnection(url);
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            applyHeaders(connection, url);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + url);
            }
            noteRemote(connection.getURL());
            byte[] data = readBody(connection.getInputStream(), encodingOf(connection), 33554432, true);
            return new NamedBytes(data, contentTypeOf(connection.getContentType(), url));
        } finally {
            connection.disconnect();
        }
    }

    private void noteRemote(URL url) {
        try {
            remoteIp = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public static String contentTypeOf(String given, String url) {
        if (given != null && given.length() > 0 && !given.startsWith("application/octet-stream")) {
            return given;
        }
        String path = pathOf(url);
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".aac")) return "audio/aac";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".mp4") || path.endsWith(".m4s") || path.endsWith(".m4v")) return "video/mp4";
        return given == null || given.length() == 0 ? "application/octet-stream" : given;
    }

    public UrlEntry findEntry(String url) {
        LruCache2 memory = isCctv(url) ? cctvCache : plainCache;
        synchronized (memory) {
            return (UrlEntry) memory.get(url);
        }
    }

    public NamedBytes loadEntry(String url, UrlEntry entry) {
        return entry.resource;
    }

    /** Used by the CCTV prefetch jobs: the held body when there is one, else a fresh load. */
    public static NamedBytes resolveChannel(HlsPlayer player, String url) throws IOException {
        UrlEntry entry = player.findEntry(url);
        return entry != null ? player.loadEntry(url, entry) : player.loadUrl(url);
    }

    /** A playlist body: the one handed over within the last second, else a fresh load. */
    public CachedResource fetch(String url) throws IOException {
        CachedResource snapshot;
        synchronized (manifestCache) {
            snapshot = (CachedResource) manifestCache.get(url);
        }
        if (snapshot != null && SystemClock.elapsedRealtime() - snapshot.storedAt < 1000L) {
            return snapshot;
        }
        return new CachedResource(loadUrl(url).data, SystemClock.elapsedRealtime());
    }

    /**
     * The body for a request served whole: held in memory when possible, else fetched. Playlists
     * are trimmed (live), rewritten to come back through this proxy, and their segments noted.
     */
    public NamedBytes resolveEntry(String url) throws IOException {
        NamedBytes resource = null;
        CachedResource snapshot;
        synchronized (manifestCache) {
            snapshot = (CachedResource) manifestCache.get(url);
        }
        // A handed-over playlist is good for one second; a live window moves on after that.
        if (snapshot != null && SystemClock.elapsedRealtime() - snapshot.storedAt < 1000L) {
            resource = new NamedBytes(snapshot.data, "application/vnd.apple.mpegurl");
        }
        if (resource == null) {
            TrackedFutureTask task;
            synchronized (primaryTasks) {
                task = primaryTasks.get(url);
            }
            if (task == null) {
                synchronized (secondaryTasks) {
                    task = secondaryTasks.get(url);
                }
            }
            if (task != null) {
                try {
                    resource = (NamedBytes) task.get(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Prefetch interrupted", e);
                } catch (ExecutionException | TimeoutException | java.util.concurrent.CancellationException e) {
                    resource = null;
                }
            }
        }
        if (resource == null) {
            UrlEntry entry = findEntry(url);
            resource = entry != null ? loadEntry(url, entry) : loadUrl(url);
        }
        if (!isPlaylistType(url, resource.name)) {
            return resource;
        }
        String text = new String(unpacked(resource.data), CHARSET);
        if (text.contains("#EXT-X-STREAM-INF")) {
            noteMaster(url, text);
            text = keepVariant(url, text, hlsVariant);
        } else {
            noteMediaPlaylist(url);
            timeline.update(url, text);
            // A playlist that ends is a whole programme the player can seek in; a live window is not.
            seekable = text.contains("#EXT-X-ENDLIST");
        }
        if (trimLive) {
            text = playlistParser.filterPlaylist(url, text);
        }
        transferStats.parsePlaylist(url, text.split("\\r?\\n"));
        return new NamedBytes(rewritePlaylist(url, text).getBytes(CHARSET), "application/vnd.apple.mpegurl");
    }

    /**
     * Points every entry (and every URI="..." attribute) at this proxy: playlists under /proxy/,
     * everything else under /media/. Entries are noted in knownUrls.
     */
    public String rewritePlaylist(String playlistUrl, String text) {
        URI base = URI.create(playlistUrl);
        StringBuilder out = new StringBuilder(text.length() + 256);
        ArrayList<String> entries = new ArrayList<>();
        for (String line : text.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                String absolute = UrlResolver.resolve(base, trimmed).toString();
                entries.add(absolute);
                out.append(localFor(absolute)).append('\n');
            } else if (trimmed.startsWith("#") && trimmed.contains("URI=\"")) {
                int start = line.indexOf("URI=\"") + 5;
                int end = line.indexOf('"', start);
                if (end > start) {
                    String absolute = UrlResolver.resolve(base, line.substring(start, end)).toString();
                    out.append(line, 0, start).append(localFor(absolute)).append(line.substring(end)).append('\n');
                } else {
                    out.append(line).append('\n');
                }
            } else {
                out.append(line).append('\n');
            }
        }
        synchronized (knownUrls) {
            for (String entry : entries) {
                knownUrls.put(entry, Boolean.TRUE);
            }
            // Bounded: the oldest half is dropped past 4096 URLs.
            if (knownUrls.size() > 4096) {
                knownUrls.clear();
                for (String entry : entries) {
                    knownUrls.put(entry, Boolean.TRUE);
                }
            }
        }
        return out.toString();
    }

    /** Takes the variants and renditions of a master playlist served for this stream. */
    public void noteMaster(String playlistUrl, String text) {
        URI base = URI.create(playlistUrl);
        LinkedHashMap<String, Variant> found = new LinkedHashMap<>();
        ArrayList<String> dolbyVision = new ArrayList<>();
        boolean joc = false;
        boolean independent = false;
        Map<String, String> pending = null;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independent = true;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pending = parseAttributes(line.substring(18));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = parseAttributes(line.substring(13));
                String channels = media.get("CHANNELS");
                if ("AUDIO".equals(media.get("TYPE")) && channels != null && channels.toUpperCase(Locale.US).contains("JOC")) {
                    joc = true;
                }
            } else if (pending != null && line.length() > 0 && !line.startsWith("#")) {
                String address = UrlResolver.resolve(base, line).toString();
                Variant variant = new Variant(address, pending);
                found.put(address, variant);
                for (String codec : variant.codecs.split(",")) {
                    String name = codec.trim();
                    String lower = name.toLowerCase(Locale.US);
                    if ((lower.startsWith("dvh1") || lower.startsWith("dvhe") || lower.startsWith("dav1")
                            || lower.startsWith("dva1") || lower.startsWith("dvav")) && !dolbyVision.contains(name)) {
                        dolbyVision.add(name);
                    }
                }
                pending = null;
            }
        }
        if (found.isEmpty()) {
            return;
        }
        synchronized (variants) {
            variants.clear();
            variants.putAll(found);
            atmos = joc;
            dolbyVisionCodecs = android.text.TextUtils.join(",", dolbyVision);
            restartOnVariantChange = !independent;
            Variant current = selected;
            Variant chosen = null;
            for (Variant variant : found.values()) {
                if (variant.id.equals(hlsVariant)) {
                    chosen = variant;
                }
            }
            TrackGroups groups = new TrackGroups(playlistUrl);
            for (Variant variant : found.values()) {
                groups.tracks.add(new TrackEntry(variant.id, variant.describe(), "", variant.codecs));
            }
            this.playlist = groups;
            this.playlistUrl = currentUrl;
            select(chosen != null ? chosen
                    : current != null && found.containsKey(current.url) ? current : found.values().iterator().next());
        }
    }

    /**
     * The master with only the variant the user chose (id as in playlist), so the player plays
     * that one; unchanged when no id is chosen or the master does not list it.
     */
    public static String keepVariant(String playlistUrl, String text, String id) {
        if (id == null || id.length() == 0) {
            return text;
        }
        URI base = URI.create(playlistUrl);
        StringBuilder out = new StringBuilder(text.length());
        String pending = null;
        boolean kept = false;
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#EXT-X-STREAM-INF:")) {
                pending = line;
                continue;
            }
            if (pending != null && trimmed.length() > 0 && !trimmed.startsWith("#")) {
                if (id.equals(keyOf(UrlResolver.resolve(base, trimmed).toString()))) {
                    out.append(pending).append('\n').append(line).append('\n');
                    kept = true;
                }
                pending = null;
                continue;
            }
            out.append(line).append('\n');
        }
        return kept ? out.toString() : text;
    }

    /** A media playlist that a master listed: the player has picked that variant. */
    public void noteMediaPlaylist(String playlistUrl) {
        synchronized (variants) {
            Variant variant = variants.get(playlistUrl);
            if (variant != null && variant != selected) {
                select(variant);
            }
        }
    }

    private void select(Variant variant) {
        selected = variant;
        TrackGroups groups = playlist;
        if (groups != null) {
            groups.selected = variant.id;
        }
        videoWidth = variant.width;
        videoHeight = variant.height;
        frameRate = variant.frameRate;
        probedAudio = variant.audioCodecs();
    }

    /** NAME=value pairs of an HLS tag; quoted values may hold commas. */
    public static Map<String, String> parseAttributes(String list) {
        HashMap<String, String> attributes = new HashMap<>();
        int i = 0;
        int n = list.length();
        while (i < n) {
            int eq = list.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = list.substring(i, eq).trim().toUpperCase(Locale.US);
            int start = eq + 1;
            int end;
            String value;
            if (start < n && list.charAt(start) == '"') {
                end = list.indexOf('"', start + 1);
                if (end < 0) {
                    end = n;
                }
                value = list.substring(start + 1, end);
                end = list.indexOf(',', end);
            } else {
                end = list.indexOf(',', start);
                value = list.substring(start, end < 0 ? n : end).trim();
            }
            attributes.put(name, value);
            if (end < 0) {
                break;
            }
            i = end + 1;
        }
        return attributes;
    }

    /** One #EXT-X-STREAM-INF entry of a master playlist. */
    public static final class Variant {
        public final String url;
        /** The address without its query, which stays the same across tokens. */
        public final String id;
        public final long bandwidth;
        public final int width;
        public final int height;
        public final float frameRate;
        public final String codecs;

        public Variant(String url, Map<String, String> attributes) {
            this.url = url;
            this.id = keyOf(url);
            this.bandwidth = Math.max(0L, parseLong(attributes.containsKey("BANDWIDTH") ? attributes.get("BANDWIDTH") : "0"));
            int w = 0;
            int h = 0;
            String resolution = attributes.get("RESOLUTION");
            if (resolution != null) {
                String[] parts = resolution.toLowerCase(Locale.US).split("x");
                if (parts.length == 2) {
                    w = (int) Math.max(0L, parseLong(parts[0]));
                    h = (int) Math.max(0L, parseLong(parts[1]));
                }
            }
            this.width = w;
            this.height = h;
            float fps = 0F;
            try {
                fps = attributes.containsKey("FRAME-RATE") ? Float.parseFloat(attributes.get("FRAME-RATE")) : 0F;
            } catch (NumberFormatException ignored) {
            }
            this.frameRate = fps;
            String listed = attributes.get("CODECS");
            this.codecs = listed == null ? "" : listed;
        }

        /** The audio entries of CODECS (AAC, AC-3, E-AC-3, Opus, FLAC, MP3), comma-separated. */
        public String audioCodecs() {
            StringBuilder audio = new StringBuilder();
            for (String codec : codecs.split(",")) {
                String name = codec.trim();
                String lower = name.toLowerCase(Locale.US);
                if (lower.startsWith("mp4a") || lower.startsWith("ac-3") || lower.startsWith("ec-3")
                        || lower.startsWith("opus") || lower.startsWith("flac") || lower.startsWith("mp3")) {
                    if (audio.length() > 0) {
                        audio.append(',');
                    }
                    audio.append(name);
                }
            }
            return audio.toString();
        }

        public String describe() {
            StringBuilder text = new StringBuilder();
            if (width > 0 && height > 0) {
                text.append(width).append('x').append(height).append(' ');
            }
            text.append(bandwidth).append("bps");
            if (codecs.length() > 0) {
                text.append(' ').append(codecs);
            }
            return text.toString();
        }
    }

    private String localFor(String absolute) {
        if (!accepts(absolute)) {
            return absolute;
        }
        return isPlaylistType(absolute, null) ? proxyUrl2(absolute) : mediaUrl(absolute);
    }

    /** Like proxyUrl, without making the URL the one that is polled. */
    private String proxyUrl2(String url) {
        return "http://" + host + ":" + port() + "/proxy/" + encode(url) + ".m3u8";
    }

    /**
     * Streams one upstream resource to the client, passing the Range header on, and writes what
     * passes to the replay cache. The first bytes of a segment go to header analysis.
     */
    public void serveStreamed(String url, String range, OutputStream out, boolean mediaRequest) throws IOException {
        CancellableConnection connection = openConnection(url);
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            applyHeaders(connection, url);
            // Streamed bodies must arrive as sent, so byte offsets stay valid.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code + " " + url);
            }
            noteRemote(connection.getURL());
            boolean listed;
            synchronized (knownUrls) {
                listed = knownUrls.containsKey(url);
            }
            if (mediaRequest && !listed) {
                // A whole file (no playlist lists it) that the server serves in byte ranges can
                // be sought in through this proxy.
                seekable = code == 206 || "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
            }
            String type = contentTypeOf(connection.getContentType(), url);
            long length = connection.getHeaderField("Content-Length") == null ? -1L : parseLong(connection.getHeaderField("Content-Length"));
            String contentRange = connection.getHeaderField("Content-Range");
            long offset = 0L;
            long total = code == 200 ? length : -1L;
            if (code == 206 && contentRange != null) {
                // "bytes 100-199/1000": the body starts at 100 of 1000.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
                if (m.find()) {
                    offset = Long.parseLong(m.group(1));
                    total = Long.parseLong(m.group(3));
                }
            }
            try {
                writeHeaders(out, code, type, length, code == 206 ? contentRange : null);
            } catch (IOException e) {
                throw new ResponseWriteException(e);
            }
            TsPacketParser sample = code == 200 && range == null ? transferStats.loadAudio(url) : null;
            ByteArrayOutputStream head = code == 200 && offset == 0 ? new ByteArrayOutputStream() : null;
            byte[] buffer = bufferPool.get();
            InputStream in = new CountingInputStream(this, connection.getInputStream(), true);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (!active) {
                        throw new java.io.InterruptedIOException("Playback suspended");
                    }
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        throw new ResponseWriteException(e);
                    }
                    addBytes(n, false);
                    if (cacheEnabled && total > 0) {
                        cache.writeChunk(url, type, connection.getHeaderField("ETag"), total, offset, buffer, n);
                    }
                    if (sample != null) {
                        sample.feed(buffer, n);
                    }
                    if (head != null && head.size() < 188 * 64 * 32) {
                        head.write(buffer, 0, Math.min(n, 188 * 64 * 32 - head.size()));
                    }
                    offset += n;
                }
                try {
                    out.flush();
                } catch (IOException e) {
                    throw new ResponseWriteException(e);
                }
            } finally {
                in.close();
            }
            lastActivityAt = SystemClock.elapsedRealtime();
            if (sample != null) {
                transferStats.storeAudio(sample, SystemClock.elapsedRealtime());
            }
            if (head != null && isSegment(url)) {
                lastSample = head.toByteArray();
                if (videoExpected) {
                    streamInfo.scheduleAnalysis(lastSample);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Runs header analysis again on the last segment's first bytes. */
    public void refresh() {
        byte[] sample = lastSample;
        if (sample != null && videoExpected) {
            streamInfo.scheduleAnalysis(sample);
        }
    }

    /**
     * Estimated bitrate in bits per second of the video (true) or audio stream, from the payload
     * counts of the last segments served and their listed durations; -1 when none is known.
     */
    public long bufferedBytes(boolean video) {
        long bytes = 0L;
        long durationMs = 0L;
        synchronized (transferStats) {
            for (TsPacketParser parser : transferStats.prefetched.values()) {
                bytes += (video ? parser.primaryStream : parser.secondaryStream).lastUpdated;
                durationMs += parser.startTimeUs;
            }
        }
        return BandwidthEstimator.sampleBitrate(bytes, durationMs, 1000L, 1000L, 1000000000L);
    }

    /** Sent after a playlist or a known entry was served; the log marks the stream as flowing. */
    public void postEvent(String event, long value) {
        lastActivityAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "event " + event + (value >= 0 ? " " + value : ""));
        SessionListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(event, value);
        }
    }

    /** A served playlist: its segments' durations feed the live bitrate estimate. */
    public void handleMediaPayload(byte[] playlist) {
        String text = new String(playlist, CHARSET);
        double seconds = 0;
        int count = 0;
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith("#EXTINF:")) {
                try {
                    seconds += Double.parseDouble(line.substring(8).split(",", 2)[0].trim());
                    count++;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (count > 0) {
            bandwidth.addSample(counter.get(), SystemClock.elapsedRealtime());
        }
    }

    // ---- playlist polling and prefetch (HlsProxyTask kind 1) ----

    /** CCTV and CNTV hosts, whose segments are prefetched into their own memory cache. */
    public static boolean isCctv(String url) {
        String host;
        try {
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.contains("cctv") || host.contains("cntv");
    }

    /** The URL without its query, which for most servers names the same stream across tokens. */
    public static String keyOf(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /** Up to prefetchCount CCTV entries from the live edge back that are not yet held. */
    public List<String> buildCctvUrls(List<String> entries) {
        return pickPrefetch(entries, cctvCache, null);
    }

    /** Up to prefetchCount entries that are not yet held, skipping the polled playlist itself. */
    public List<String> buildUrls(List<String> entries, String playlistKey) {
        return pickPrefetch(entries, plainCache, playlistKey);
    }

    private List<String> pickPrefetch(List<String> entries, LruCache2 memory, String skipKey) {
        ArrayList<String> picked = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0 && picked.size() < prefetchCount; i--) {
            String url = entries.get(i);
            if (skipKey != null && skipKey.equals(keyOf(url))) {
                continue;
            }
            if (!memory.containsKey(url)) {
                picked.add(0, url);
            }
        }
        return picked;
    }

    public void prefetchCctv(String url) {
        prefetch(url, secondaryTasks, 1, new MultiTaskCallable(this, url, 1));
    }

    public void prefetchPlain(String url) {
        prefetch(url, primaryTasks, 0, new MultiTaskCallable(this, url, 0));
    }

    private void prefetch(String url, HashMap<String, TrackedFutureTask> tasks, int mode, Callable<Object> job) {
        if (!preloadEnabled || !channelActive || !isChannelActive()) {
            return;
        }
        final FutureTask<Object> fetch = new FutureTask<>(job);
        TrackedFutureTask tracked = new TrackedFutureTask(this, new PrefetchCall(this, url, fetch), fetch, url, mode);
        synchronized (tasks) {
            if (tasks.containsKey(url)) {
                return;
            }
            tasks.put(url, tracked);
        }
        try {
            executor.execute(tracked);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            tracked.cancel(true);
        }
    }

    /**
     * Runs the linked fetch on the tracking task's thread, keeps its result in the memory cache
     * for the URL, and hands it on.
     */
    public static final class PrefetchCall implements Callable<Object> {
        public final HlsPlayer player;
        public final String url;
        public final FutureTask<Object> fetch;

        public PrefetchCall(HlsPlayer player, String url, FutureTask<Object> fetch) {
            this.player = player;
            this.url = url;
            this.fetch = fetch;
        }

        @Override
        public Object call() throws Exception {
            fetch.run();
            try {
                NamedBytes resource = (NamedBytes) fetch.get();
                LruCache2 memory = isCctv(url) ? player.cctvCache : player.plainCache;
                synchronized (memory) {
                    memory.put(url, new UrlEntry(resource, SystemClock.elapsedRealtime()));
                }
                return resource;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw cause instanceof Exception ? (Exception) cause : e;
            }
        }
    }

    public void cancelPrefetch() {
        ArrayList<TrackedFutureTask> tasks = new ArrayList<>();
        synchronized (primaryTasks) {
            tasks.addAll(primaryTasks.values());
        }
        synchronized (secondaryTasks) {
            tasks.addAll(secondaryTasks.values());
        }
        for (TrackedFutureTask task : tasks) {
            task.cancel(true);
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1L;
        }
    }
}
