package app.tv;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Receives the background probe of one source in a hint run: stores a usable result as a hint
 * (origin 0), delays the key otherwise, and moves the run on to the next source.
 */
public final class HintDecodeCallback implements ResultCallback {
    public final DecodeHintCache cache;
    public final String key;
    public final long startedAt;
    public final int token;
    public final int index;
    public final ArrayList<String> sources;

    public HintDecodeCallback(DecodeHintCache cache, String key, long startedAt, int token, int index, ArrayList<String> sources) {
        this.cache = cache;
        this.key = key;
        this.startedAt = startedAt;
        this.token = token;
        this.index = index;
        this.sources = sources;
    }

    @Override
    public void onResult(ProbeResult result) {
        if (cache.stopped) {
            return;
        }
        ChannelProbe hint = new ChannelProbe(result.width, result.height, result.codecName, result.source.bitDepth,
                result.source.scanType, result.frameRate, 0, System.currentTimeMillis());
        if ("ready".equals(result.probeStatus) && hint.isValid()) {
            cache.saveHint(key, hint);
        } else {
            // A failed or partial probe is not retried for five minutes.
            cache.setExpiry(key, 300000L);
        }
        Log.i("ChannelDecodeHints", "Probed source " + (index + 1) + "/" + sources.size() + " status=" + result.probeStatus
                + " scan=" + result.source.scanType + " tookMs=" + (SystemClock.elapsedRealtime() - startedAt));
        synchronized (cache.lock) {
            // Only the run that still owns the key clears it and goes on.
            if (token != cache.generation.get()) {
                return;
            }
            if (key.equals(cache.pendingKey)) {
                cache.pendingKey = null;
            }
        }
        cache.handler.postDelayed(new ListRangeTask(cache, sources, index, token, 0), 1000L);
    }
}
