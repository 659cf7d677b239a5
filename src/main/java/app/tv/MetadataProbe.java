/*
 * Runs one of two background jobs, chosen by mode, for an owner object. Mode 0 writes a byte
 * sample to a temp file and prepares a muted, metadata-only IjkMediaPlayer on it, waiting up to 4
 * seconds. If the player reports prepared in that time, it merges what the player found into the
 * analyzer's headers. Its cancelled flag is checked before the write, during the wait and before
 * the merge, and the player and temp file are cleaned up on every path.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Mode 0 reads media headers from a byte sample into a FrameAnalyzer and always returns null.
 * Other modes return the HLS load wrapped in a TimestampedHolder.
 */
public final class MetadataProbe implements Callable {
    /**
     * 0 selects the header probe; any other value selects the HLS entry lookup, and owner and data
     * must then match those casts.
     */
    public final int mode;
    /**
     * A FrameAnalyzer in mode 0 and an HlsPlayer in any other mode; a wrong type fails with
     * ClassCastException in call.
     */
    public final Object owner;
    public final Serializable data;

    public MetadataProbe(Object owner, Serializable data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.mode) {
            case 0:
                // Writes the sample to a temp file and prepares a muted, metadata-only player to read its headers.
                FrameAnalyzer analyzer = (FrameAnalyzer) owner;
                byte[] bytes = (byte[]) data;
                File temp = null;
                tv.danmaku.ijk.media.player.IjkMediaPlayer player = null;
                long started = SystemClock.elapsedRealtime();
                try {
                    // Checking before creating the temp file avoids disk work for a probe that was
                    // already cancelled or interrupted.
                    if (analyzer.cancelled || Thread.currentThread().isInterrupted()) return null;
                    temp = File.createTempFile("ijk-source-", ".ts", analyzer.cacheDir);
                    FileOutputStream output = new FileOutputStream(temp);
                    Throwable error = null;
                    try {
                        output.write(bytes);
                    } catch (Throwable thrown) {
                        error = thrown;
                        throw thrown;
                    } finally {
                        // If the write failed, a close failure is kept with the write error
                        // (AppHelpers.addSuppressed) rather than replacing it.
                        if (error != null) try { output.close(); } catch (Throwable closeError) { com.tencent.bugly.crashreport.AppHelpers.addSuppressed(error, closeError); }
                        else output.close();
                    }
                    player = new tv.danmaku.ijk.media.player.IjkMediaPlayer();
                    // The one-element array lets the prepared-listener object record a result that
                    // this thread reads after the wait. The latch is handed to both listeners, so
                    // it can end the wait whether the player prepares or reports an error.
                    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    final boolean[] prepared = {false};
                    player.setOnPreparedListener(new PreparedLatchListener(prepared, latch, 0));
                    player.setOnErrorListener(new ViewListenerAdapter(latch, 0));
                    // The options stop playback from starting, ask for metadata only, turn off
                    // mediacodec and audio, disable packet buffering and cap buffer, probe size
                    // and analysis time, so preparing mainly parses the stream headers.
                    player.setOption(4, "start-on-prepared", 0L);
                    player.setOption(4, "ntv-metadata-only", 1L);
                    player.setOption(4, "mediacodec", 0L);
                    player.setOption(4, "an", 1L);
                    player.setOption(4, "packet-buffering", 0L);
                    player.setOption(4, "max-buffer-size", 393216L);
                    player.setOption(2, "threads", 1L);
                    player.setOption(1, "probesize", 393216L);
                    player.setOption(1, "analyzeduration", 2000000L);
                    player.setVolume(0.0f, 0.0f);
                    player.setDataSource(temp.getAbsolutePath());
                    player.prepareAsync();
                    // Waits in 100 ms slices so cancellation is seen quickly. The 4000 ms limit
                    // counts from before the file write. If cancel is set at 1,250 ms, the loop
                    // ends at the next slice boundary, at about 1,300 ms.
                    while (!analyzer.cancelled && SystemClock.elapsedRealtime() - started < 4000 && !latch.await(100L, java.util.concurrent.TimeUnit.MILLISECONDS)) {}
                    // On timeout, error or cancellation, the headers are left as they were and
                    // null is still returned.
                    if (!analyzer.cancelled && prepared[0]) {
                        // The result of mergeWith replaces analyzer.headers; what it combines is
                        // decided by PlayerInfo.
                        analyzer.headers = PlayerInfo.fromPlayer(player).mergeWith(analyzer.headers);
                        Log.i("CachedVideoMetadata", "IJK source headers " + analyzer.headers.describe() + " tookMs=" + (SystemClock.elapsedRealtime() - started));
                    }
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag that await cleared, so the thread running this
                    // task can still see the interruption.
                    Thread.currentThread().interrupt();
                } catch (Exception | LinkageError exception) {
                    if (!analyzer.cancelled) Log.w("CachedVideoMetadata", "Source headers unavailable", exception);
                } finally {
                    // Listeners are detached before release, and a RuntimeException from release
                    // is swallowed so the temp file is still deleted.
                    if (player != null) {
                        player.setOnPreparedListener(null);
                        player.setOnErrorListener(null);
                        try { player.release(); } catch (RuntimeException ignored) {}
                    }
                    if (temp != null) temp.delete();
                }
                return null;
            default:
                // The String in data is resolved by the HlsPlayer, and the result is wrapped in a
                // TimestampedHolder. Exceptions from resolveEntry propagate out of call.
                return new TimestampedHolder(((HlsPlayer) owner).resolveEntry((String) data));
        }
    }
}
