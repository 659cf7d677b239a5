/*
 * Rewrites live HLS media playlists so playback begins at a chosen media sequence, and records
 * segment durations. filterPlaylist is called with each fetched playlist. The first supported live
 * playlist fixes playlistUrl, and later playlists from other URLs pass through unchanged.
 * Durations accumulate in segments across calls, and startSequence is computed once.
 * setTargetSequence decides which older segments are trimmed. All access is synchronized on the
 * instance.
 */
package app.tv;

import java.util.LinkedHashMap;

public final class PlaylistParser {
    public final LinkedHashMap<Long, Long> segments = new LinkedHashMap<>();
    public String playlistUrl;
    public boolean unsupported;
    public long targetSequence = -1;
    public long startSequence = -1;

    /**
     * Negative values count back from the end of the discovered segments, so -3 with 10 segments
     * gives offset 7; non-negative values are clamped to the last index.
     */
    public int startIndex = -3;

    public synchronized String getPlaylistUrl() {
        return playlistUrl;
    }

    // Records segment durations of a live playlist and drops segments before the target sequence.
    public synchronized String filterPlaylist(String url, String playlist) {
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            if (playlist.contains("TYPE=AUDIO")) unsupported = true;
            return playlist;
        }
        if (playlist.contains("#EXT-X-BYTERANGE") || playlist.contains("BYTERANGE=")
                || playlist.contains("#EXT-X-DISCONTINUITY") || !playlist.contains("#EXT-X-MEDIA-SEQUENCE:")) {
            unsupported = true;
        }
        // unsupported is never reset, so after one rejected playlist every later call returns its
        // input unchanged; VOD playlists and other URLs are left alone too.
        if (unsupported || playlist.contains("#EXT-X-ENDLIST") || (playlistUrl != null && !playlistUrl.equals(url)))
            return playlist;
        playlistUrl = url;

        String[] lines = playlist.split("\n", -1);
        long firstSequence = 0;
        LinkedHashMap<Long, Long> discovered = new LinkedHashMap<>();
        long duration = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    // 22 is the length of the tag prefix; a malformed number makes the whole
                    // playlist pass through unfiltered.
                    firstSequence = Long.parseLong(line.substring(22).trim());
                } catch (NumberFormatException ignored) {
                    return playlist;
                }
            }
        }
        long nextSequence = firstSequence;
        // Each URI line takes the duration of the EXTINF before it, in milliseconds, so 6.006
        // becomes 6006 for the next sequence number; a URI without a positive duration aborts
        // filtering.
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                try {
                    double seconds = Double.parseDouble(line.substring(8).split(",", 2)[0]);
                    duration = Math.round(seconds * 1000.0);
                } catch (NumberFormatException ignored) {
                    return playlist;
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (duration <= 0) return playlist;
                discovered.put(nextSequence, duration);
                nextSequence++;
                duration = 0;
            }
        }
        if (discovered.isEmpty()) return playlist;
        segments.putAll(discovered);
        while (segments.size() > 512) segments.remove(segments.keySet().iterator().next());
        if (startSequence < 0) {
            long offset;
            // With firstSequence 100, ten segments and target 105 the offset is 5; with no target
            // in range and startIndex -3 it is 7, giving 107.
            if (targetSequence >= firstSequence && targetSequence < nextSequence) {
                offset = targetSequence - firstSequence;
            } else {
                offset = startIndex < 0 ? Math.max(0, discovered.size() + startIndex)
                        : Math.min(startIndex, discovered.size() - 1);
            }
            startSequence = firstSequence + offset;
        }
        if (targetSequence < 0) return playlist;

        // A target older than the window starts at the first segment; a target past the window
        // leaves the playlist unchanged.
        long selectedSequence = Math.max(firstSequence, targetSequence);
        if (selectedSequence >= nextSequence) return playlist;
        StringBuilder filtered = new StringBuilder(playlist.length());
        long currentSequence = firstSequence;
        String pendingInfo = null;
        // The media-sequence tag is rewritten, each EXTINF is held until its URI and emitted only
        // for kept segments, EXT-X-START is dropped, and other lines are copied.
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                filtered.append("#EXT-X-MEDIA-SEQUENCE:").append(selectedSequence).append('\n');
            } else if (line.startsWith("#EXTINF:")) {
                pendingInfo = line;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (currentSequence >= selectedSequence)
                    filtered.append(pendingInfo).append('\n').append(line).append('\n');
                pendingInfo = null;
                currentSequence++;
            } else if (!line.startsWith("#EXT-X-START:")) {
                filtered.append(line).append('\n');
            }
        }
        return filtered.toString();
    }

    public synchronized void setTargetSequence(long sequence) {
        targetSequence = sequence;
    }

}
