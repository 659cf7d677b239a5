package app.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks offered for one stream URL beside the player's own (MainActivity.subtitleTracks):
 * video variants (phone indices from 2000000, selected by id), external subtitle files
 * (SubtitleTrack, indices from 1000000) and subtitles embedded in the stream (indices from
 * 1500000).
 */
public final class TrackGroups {
    public final String url;
    /** Video variants (TrackEntry). */
    public final List tracks = new ArrayList();
    /** External subtitles (SubtitleTrack). */
    public final List subtitles = new ArrayList();
    /** Embedded subtitles (TrackEntry). */
    public final List extraTracks = new ArrayList();
    /** Id of the selected video variant; null when none is. */
    public String selected;

    public TrackGroups(String url) {
        this.url = url;
    }
}
