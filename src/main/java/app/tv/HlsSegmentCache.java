/*
 * Records the duration of each plain `.ts` segment listed in the current HLS playlist, and keeps
 * up to three stored audio segment parsers for it. `parsePlaylist` fills `segmentDurations`.
 * `loadAudio` creates a new parser only for a URL found there, and `storeAudio` keeps a finished
 * parser only if its URL is still listed. Every method is synchronized on the instance. Switching
 * to a different playlist URL clears both maps.
 */
package app.tv;

import java.net.URI;
import java.util.LinkedHashMap;

public final class HlsSegmentCache {
    /**
     * Kept in insertion order and capped at 128, evicting the oldest URL first.
     */
    public final LinkedHashMap<String, Long> segmentDurations = new LinkedHashMap<>();
    /**
     * Capped at 3 entries, evicting the oldest first.
     */
    public final LinkedHashMap<String, TsPacketParser> prefetched = new LinkedHashMap<>();
    public String playlistUrl = "";
    public long lastStoreTime;

    /**
     * Always builds a new parser from the recorded duration. It returns null for URLs that are not
     * in the current playlist.
     */
    public synchronized TsPacketParser loadAudio(String segmentUrl) {
        Long duration = this.segmentDurations.get(segmentUrl);
        if (duration == null) {
            return null;
        }
        return new TsPacketParser(segmentUrl, duration);
    }

    public synchronized void storeAudio(TsPacketParser audioSegment, long storedAt) {
        // Rejects parsers that are corrupted or whose `bufferFill` is not 0.
        if (audioSegment == null || audioSegment.corrupted || audioSegment.bufferFill != 0) {
            return;
        }
        // The URL must still be in the playlist and not already stored. An earlier stored parser
        // is never replaced.
        if (!this.segmentDurations.containsKey(audioSegment.trackName) || this.prefetched.containsKey(audioSegment.trackName)) {
            return;
        }
        // At least one of the two streams must have a nonzero `lastUpdated`.
        if (audioSegment.primaryStream.lastUpdated == 0 && audioSegment.secondaryStream.lastUpdated == 0) {
            return;
        }
        this.prefetched.put(audioSegment.trackName, audioSegment);
        while (this.prefetched.size() > 3) {
            this.prefetched.remove(this.prefetched.keySet().iterator().next());
        }
        this.lastStoreTime = storedAt;
    }

    public synchronized void parsePlaylist(String playlistUrl, String[] lines) {
        if (!playlistUrl.equals(this.playlistUrl)) {
            this.playlistUrl = playlistUrl;
            this.segmentDurations.clear();
            this.prefetched.clear();
        }

        URI base = URI.create(playlistUrl);
        long pendingDuration = 0L;
        boolean pendingHasByteRange = false;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.startsWith("#EXTINF:")) {
                try {
                    // For example, "#EXTINF:6.006,Title" parses to 6.006 seconds, which gives 6006
                    // ms. Durations outside (0, 120] seconds, or that fail to parse, give 0, so
                    // the next segment is skipped.
                    double seconds = Double.parseDouble(line.substring("#EXTINF:".length()).split(",", 2)[0]);
                    pendingDuration = seconds > 0.0 && seconds <= 120.0 ? Math.round(seconds * 1000.0) : 0L;
                } catch (NumberFormatException ignored) {
                    pendingDuration = 0L;
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                pendingHasByteRange = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                URI segmentUrl = UrlResolver.resolve(base, line);
                // Segments with a byte range, with no usable duration, or with a path not ending
                // in ".ts" are skipped.
                if (!pendingHasByteRange
                        && pendingDuration > 0
                        && segmentUrl.getPath().endsWith(".ts")) {
                    this.segmentDurations.put(segmentUrl.toString(), pendingDuration);
                    while (this.segmentDurations.size() > 128) {
                        this.segmentDurations.remove(this.segmentDurations.keySet().iterator().next());
                    }
                }
                // Pending tags apply to the next URI line only, so they are reset after every URI
                // line, whether it was stored or not.
                pendingDuration = 0L;
                pendingHasByteRange = false;
            }
        }
    }
}
