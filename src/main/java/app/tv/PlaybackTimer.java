package app.tv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Startup timing of one channel switch: the stages logged for the timed request, as milliseconds
 * since the switch began. MainActivity.beginChannelSwitch resets it under its lock; -1 = not yet.
 */
public final class PlaybackTimer {
    public int requestId = -1;
    public long startTime;
    public long retryTime;
    public long renderedAt = -1L;
    public long firstAudioAt = -1L;
    public long firstFrameAt = -1L;
    public long preparedAt = -1L;
    public long connectedAt = -1L;
    public long openedAt = -1L;
    public long decoderReadyAt = -1L;
    public long surfaceReadyAt = -1L;
    public long seekEndAt = -1L;
    public long seekStartAt = -1L;
    public long bufferEndAt = -1L;
    public long bufferStartAt = -1L;
    public long readyTime = -1L;
    public boolean finished;
    public long stallMs;
    /** Stage name -> ms after startTime, in the order first reached. */
    public final LinkedHashMap<String, Long> marks = new LinkedHashMap<String, Long>();

    /** The switch request starts; retryTime is the source-retry time handed over (0 = none). */
    public synchronized void start(int request, long retryTime) {
        requestId = request;
        this.retryTime = retryTime;
        readyTime = -1L;
    }

    /** A named event of the request (e.g. the old player's release), kept once at its first time. */
    public synchronized void recordEvent(int request, String name, long time) {
        if (request != requestId || marks.containsKey(name)) return;
        marks.put(name, time - startTime);
    }

    /** A switch stage of the request; the stages with a slot of their own also set it. */
    public synchronized void mark(int request, String stage, long time) {
        if (request != requestId) return;
        recordEvent(request, stage, time);
        if ("player-open-requested".equals(stage) && openedAt < 0L) {
            openedAt = time;
        } else if ("url-resolved".equals(stage) && connectedAt < 0L) {
            connectedAt = time;
        } else if ("first-frame".equals(stage) && firstFrameAt < 0L) {
            firstFrameAt = time;
        } else if ("video-ready-inferred".equals(stage) && renderedAt < 0L) {
            renderedAt = time;
        } else if ("load-ready".equals(stage) && readyTime < 0L) {
            readyTime = time;
            finished = true;
        }
    }

    /** "stage=ms stage=ms ..." for the request, "" for any other. */
    public synchronized String summary(int request) {
        if (request != requestId) return "";
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Long> entry : marks.entrySet()) {
            if (text.length() > 0) text.append(' ');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
