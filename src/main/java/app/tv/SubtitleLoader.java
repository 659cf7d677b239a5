package app.tv;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * An external subtitle file shown over the video: SubtitleLoadTask downloads and parses it off the
 * UI thread; this runnable then ticks on the UI thread and shows the cue for the player's
 * position. A failed load (TaskDispatcher kind 7) is tried again once retryAt has passed. It
 * stops when released or when its player is no longer the activity's player.
 */
public final class SubtitleLoader implements Runnable {
    public static final long TICK_MS = 200L;

    public final String url;
    // The HTTP User-Agent the stream is played with, null or empty for the default.
    public final String userAgent;
    // activity = the MainActivity, value = the IjkMediaPlayer the subtitles belong to.
    public final ActivityBinding binding;
    public final Handler handler;
    public volatile boolean released;
    public volatile boolean loading;
    public volatile long retryAt;
    public boolean failureShown;
    // Cue times in ms and texts, sorted by start; null until a load succeeds.
    public volatile long[] starts;
    public volatile long[] ends;
    public volatile String[] texts;
    public String shownText = "";

    public SubtitleLoader(String url, String userAgent, ActivityBinding binding) {
        this.url = url;
        this.userAgent = userAgent;
        this.binding = binding;
        this.handler = new Handler(Looper.getMainLooper());
        load();
        handler.post(this);
    }

    public void load() {
        loading = true;
        Thread t = new Thread(new SubtitleLoadTask(this), "subtitle-load");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the ticks and clears the line this loader shows. */
    public void release() {
        released = true;
        handler.removeCallbacks(this);
        MainActivity activity = (MainActivity) binding.activity;
        if (shownText.length() > 0 && activity.mediaPlayer == binding.value) {
            activity.clearSubtitleText();
        }
        shownText = "";
    }

    @Override
    public void run() {
        if (released) {
            return;
        }
        MainActivity activity = (MainActivity) binding.activity;
        if (activity.isFinishing() || activity.mediaPlayer != binding.value) {
            released = true;
            return;
        }
        long[] s = starts;
        if (s == null) {
            if (!loading && SystemClock.elapsedRealtime() >= retryAt) {
                load();
            }
        } else {
            show(activity, textAt(((IjkMediaPlayer) binding.value).getCurrentPosition()));
        }
        handler.postDelayed(this, TICK_MS);
    }

    /** The cues showing at position (ms) joined by line breaks, "" when none. */
    public String textAt(long position) {
        long[] s = starts;
        long[] e = ends;
        String[] t = texts;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length && s[i] <= position; i++) {
            if (position < e[i]) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(t[i]);
            }
        }
        return sb.toString();
    }

    private void show(MainActivity activity, String text) {
        if (text.equals(shownText)) {
            return;
        }
        shownText = text;
        if (text.length() == 0) {
            activity.clearSubtitleText();
        } else if (activity.subtitleText != null) {
            activity.subtitleText.setText(text);
            activity.subtitleText.setVisibility(View.VISIBLE);
        }
    }
}
