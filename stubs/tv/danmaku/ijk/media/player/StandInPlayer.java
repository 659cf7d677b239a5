/*
 * Stand-in for the native IJK (FFmpeg) player: the behaviour shared by IjkMediaPlayer and
 * AndroidMediaPlayer. setDataSource stores the source; prepareAsync opens it on a background
 * thread (http/https through HttpURLConnection with the request headers the player was given,
 * file:// or a plain path through the file) and then, on the main looper, calls the prepared
 * listener when the source could be read, or the error listener when it could not (and the
 * completion listener when the error listener returns false, as android.media.MediaPlayer
 * does). Nothing is decoded or drawn: the video size is 0x0, the duration 0 (live), and the
 * position is a simple clock that runs while the player is started.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private String dataSource;
    private int state = STATE_IDLE;
    // Bumped by setDataSource/reset/release so that a late open result of an earlier source is
    // dropped.
    private int generation;
    private long positionMs;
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
        }
        final Map<String, String> headers = requestHeaders();
        final int timeoutMs = openTimeoutMs();
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                int extra = 0;
                String scheme = scheme(source);
                try {
                    if (scheme.equals("http") || scheme.equals("https")) {
                        openHttp(source, headers, timeoutMs);
                    } else if (scheme.equals("file") || scheme.isEmpty()) {
                        openFile(scheme.isEmpty() ? source : Uri.parse(source).getPath());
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
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(openGeneration, errorExtra);
                    }
                });
            }
        }, "IjkStandIn-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void onOpened(int openGeneration, int errorExtra) {
        synchronized (lock) {
            if (openGeneration != generation || state != STATE_PREPARING) {
                return;
            }
            state = errorExtra == 0 ? STATE_PREPARED : STATE_ERROR;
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

    /** Opens the file and reads its first byte; throws when that can't be done. */
    private void openFile(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            readFirstByte(in);
        } finally {
            in.close();
        }
    }

    /** Requests the URL, following redirects, and reads the first byte of the body. */
    private void openHttp(String source, Map<String, String> headers, int timeoutMs) throws IOException {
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
                    readFirstByte(in);
                } finally {
                    in.close();
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
    }

    private void readFirstByte(InputStream in) throws IOException {
        if (in.read() < 0) {
            throw new IOException("Empty source");
        }
        synchronized (lock) {
            bytesRead++;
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

    @Override
    public long getDuration() {
        return 0L;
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
