/*
 * Stand-in for the native IJK (FFmpeg) player: the behaviour shared by IjkMediaPlayer and
 * AndroidMediaPlayer. setDataSource stores the source; prepareAsync opens it on a background
 * thread (http/https through HttpURLConnection with the request headers the player was given,
 * file:// or a plain path through the file) and then, on the main looper, calls the prepared
 * listener when the source could be read, or the error listener when it could not (and the
 * completion listener when the error listener returns false, as android.media.MediaPlayer
 * does). Opening reads the source's length as a player does: for an HLS media playlist with
 * #EXT-X-ENDLIST the sum of its #EXTINF, for an MP4 the duration in its mvhd box; anything else
 * (live) reports duration 0. Nothing is decoded or drawn: the video size is 0x0, and the position
 * is a clock that runs while the player is started, at the speed set, from where seekTo put it.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

abstract class StandInPlayer extends AbstractMediaPlayer {
    private static final String TAG = "IjkStandIn";
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_ERROR = 7;
    private static final int STATE_END = 8;
    private static final int MAX_REDIRECTS = 5;
    private static final int BOX_MOOV = 0x6d6f6f76;
    private static final int BOX_MVHD = 0x6d766864;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private String dataSource;
    private int state = STATE_IDLE;
    // Bumped by setDataSource/reset/release so that a late open result of an earlier source is
    // dropped.
    private int generation;
    private long positionMs;
    private long durationMs;
    private long startedAtMs;
    private float speed = 1.0f;
    private long bytesRead;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private boolean screenOnWhilePlaying;

    /** Request headers for an http(s) source; none by default. */
    protected Map<String, String> requestHeaders() {
        return Collections.emptyMap();
    }

    /** Connect and read timeout of an http(s) open, in milliseconds. */
    protected int openTimeoutMs() {
        return 15000;
    }

    /** Where a prepared source starts, in milliseconds; its beginning by default. */
    protected long startPositionMs() {
        return 0L;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
        surface = holder == null ? null : holder.getSurface();
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        surfaceHolder = null;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        synchronized (lock) {
            if (state != STATE_IDLE) {
                throw new IllegalStateException("setDataSource in state " + state);
            }
            dataSource = path;
            state = STATE_INITIALIZED;
            generation++;
        }
    }

    @Override
    public void prepareAsync() {
        final String source;
        final int openGeneration;
        synchronized (lock) {
            if (state != STATE_INITIALIZED && state != STATE_STOPPED) {
                throw new IllegalStateException("prepareAsync in state " + state);
            }
            state = STATE_PREPARING;
            source = dataSource;
            openGeneration = generation;
            positionMs = startPositionMs();
        }
        final Map<String, String> headers = requestHeaders();
        final int timeoutMs = openTimeoutMs();
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                int extra = 0;
                long length = 0L;
                String scheme = scheme(source);
                try {
                    if (scheme.equals("http") || scheme.equals("https")) {
                        length = openHttp(source, headers, timeoutMs);
                    } else if (scheme.equals("file") || scheme.isEmpty()) {
                        length = openFile(scheme.isEmpty() ? source : Uri.parse(source).getPath());
                    } else {
                        Log.w(TAG, "Unsupported source: " + source);
                        extra = MEDIA_ERROR_UNSUPPORTED;
                    }
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "Timed out opening " + source, e);
                    extra = MEDIA_ERROR_TIMED_OUT;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Unable to open " + source, e);
                    extra = MEDIA_ERROR_IO;
                }
                final int errorExtra = extra;
                final long lengthMs = length;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(openGeneration, errorExtra, lengthMs);
                    }
                });
            }
        }, "IjkStandIn-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void onOpened(int openGeneration, int errorExtra, long lengthMs) {
        synchronized (lock) {
            if (openGeneration != generation || state != STATE_PREPARING) {
                return;
            }
            state = errorExtra == 0 ? STATE_PREPARED : STATE_ERROR;
            durationMs = lengthMs;
        }
        if (errorExtra == 0) {
            notifyOnPrepared();
        } else if (!notifyOnError(MEDIA_ERROR_UNKNOWN, errorExtra)) {
            notifyOnCompletion();
        }
    }

    private static String scheme(String source) {
        String scheme = Uri.parse(source).getScheme();
        return scheme == null ? "" : scheme.toLowerCase(Locale.US);
    }

    /** Opens the file and reads its length (readLength); throws when that can't be done. */
    private long openFile(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            return readLength(in);
        } finally {
            in.close();
        }
    }

    /** Requests the URL, following redirects, and reads the body's length (readLength). */
    private long openHttp(String source, Map<String, String> headers, int timeoutMs) throws IOException {
        URL url = new URL(source);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Redirects are followed below, so that http <-> https redirects work too.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    if (redirects >= MAX_REDIRECTS) {
                        throw new IOException("Too many redirects: " + source);
                    }
                    url = new URL(url, location);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    return readLength(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the first bytes (throws when there are none), then the length in milliseconds: the sum
     * of an ended HLS media playlist's #EXTINF, an MP4's mvhd duration, else 0 (live).
     */
    private long readLength(InputStream source) throws IOException {
        BufferedInputStream in = new BufferedInputStream(source);
        in.mark(8);
        byte[] head = new byte[8];
        int count = 0;
        for (int n; count < head.length && (n = in.read(head, count, head.length - count)) > 0; ) {
            count += n;
        }
        if (count == 0) {
            throw new IOException("Empty source");
        }
        synchronized (lock) {
            bytesRead++;
        }
        in.reset();
        String start = new String(head, 0, count, "ISO-8859-1");
        if (start.startsWith("#EXTM3U")) {
            return playlistLength(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        }
        if (count == 8 && start.endsWith("ftyp")) {
            return mp4Length(new DataInputStream(in));
        }
        return 0L;
    }

    private static long playlistLength(BufferedReader reader) throws IOException {
        double seconds = 0;
        boolean ended = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                try {
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
                } catch (NumberFormatException e) {
                    // A segment of unknown length counts as 0, as FFmpeg reads it.
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return ended ? Math.round(seconds * 1000) : 0L;
    }

    /** The top-level boxes up to moov, then moov's up to mvhd: its duration over its time scale. */
    private static long mp4Length(DataInputStream in) throws IOException {
        try {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == BOX_MOOV) {
                    continue;
                }
                if (type == BOX_MVHD) {
                    int version = in.readUnsignedByte();
                    skipFully(in, 3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0L : duration * 1000L / timescale;
                }
                if (size == 0) {
                    return 0L;
                }
                skipFully(in, size - header);
            }
        } catch (EOFException e) {
            return 0L;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    protected final long getBytesRead() {
        synchronized (lock) {
            return bytesRead;
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (state == STATE_PREPARED || state == STATE_PAUSED) {
                startedAtMs = SystemClock.elapsedRealtime();
                state = STATE_STARTED;
            } else if (state != STATE_STARTED) {
                Log.w(TAG, "start ignored in state " + state);
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (state == STATE_STARTED) {
                positionMs = clockPositionLocked();
                state = STATE_PAUSED;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (state == STATE_STARTED) {
                positionMs = clockPositionLocked();
            }
            if (state != STATE_IDLE && state != STATE_END) {
                state = STATE_STOPPED;
            }
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            if (state == STATE_END) {
                return;
            }
            state = STATE_IDLE;
            dataSource = null;
            positionMs = 0L;
            durationMs = 0L;
            generation++;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            state = STATE_END;
            dataSource = null;
            generation++;
        }
        surfaceHolder = null;
        surface = null;
    }

    @Override
    public boolean isPlaying() {
        synchronized (lock) {
            return state == STATE_STARTED;
        }
    }

    @Override
    public void seekTo(long positionMs) {
        synchronized (lock) {
            if (state != STATE_PREPARED && state != STATE_STARTED && state != STATE_PAUSED) {
                return;
            }
            this.positionMs = Math.max(0L, positionMs);
            startedAtMs = SystemClock.elapsedRealtime();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyOnSeekComplete();
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        synchronized (lock) {
            return state == STATE_STARTED ? clockPositionLocked() : positionMs;
        }
    }

    private long clockPositionLocked() {
        return positionMs + (long) ((SystemClock.elapsedRealtime() - startedAtMs) * speed);
    }

    /** Sets how fast the position clock runs. */
    protected final void setClockSpeed(float speed) {
        synchronized (lock) {
            if (state == STATE_STARTED) {
                positionMs = clockPositionLocked();
                startedAtMs = SystemClock.elapsedRealtime();
            }
            this.speed = speed;
        }
    }

    /** The length read when the source was opened; 0 for live. */
    @Override
    public long getDuration() {
        synchronized (lock) {
            return durationMs;
        }
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }
}
