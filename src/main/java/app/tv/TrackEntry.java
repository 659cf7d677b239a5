package app.tv;

/**
 * One track a TrackGroups offers beside the player's own: a video variant (id, picked by
 * "hls:" + id) or a subtitle embedded in the stream (matched to a player track by language).
 * The phone's track list shows label, language and info.
 */
public final class TrackEntry {
    public final String id;
    public final String label;
    public final String language;
    public final String info;

    public TrackEntry(String id, String label, String language, String info) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.info = info;
    }
}
