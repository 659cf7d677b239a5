package app.tv;

import java.util.HashMap;

/**
 * The segments of the media playlist the proxy served last: media sequence number -> duration in
 * ms, from #EXT-X-MEDIA-SEQUENCE and #EXTINF. Readers lock the timeline itself. closed is set when
 * the proxy closes. maybeSwitchDecoder uses it to find the next segment boundary of a live stream.
 */
public final class SegmentTimeline {
    public final HashMap<Long, Long> durations = new HashMap<>();
    // Sequence number of the first segment listed, -1 before a media playlist was seen.
    public long firstSequence = -1L;
    public boolean closed;
    public String url;

    public synchronized String playlistUrl() {
        return url;
    }

    /** Replaces the timeline with the segments of the media playlist text fetched from playlistUrl. */
    public synchronized void update(String playlistUrl, String text) {
        durations.clear();
        url = playlistUrl;
        long sequence = 0L;
        long duration = -1L;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    sequence = Long.parseLong(line.substring(22).trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (line.startsWith("#EXTINF:")) {
                try {
                    duration = Math.round(Double.parseDouble(line.substring(8).split(",", 2)[0]) * 1000.0);
                } catch (NumberFormatException ignored) {
                    duration = -1L;
                }
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (duration > 0L) {
                    durations.put(sequence, duration);
                }
                if (durations.size() == 1 && duration > 0L) {
                    firstSequence = sequence;
                }
                sequence++;
                duration = -1L;
            }
        }
        if (durations.isEmpty()) {
            firstSequence = -1L;
        }
    }

    public synchronized void close() {
        closed = true;
        durations.clear();
    }
}
