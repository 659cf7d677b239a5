package app.tv;

/** One subtitle track that can be offered for a stream: from the playlist or an external file. */
public final class SubtitleTrack {
    public final int id;
    public final String url;
    public final String title;
    public final String language;
    public final String format;
    public final boolean isDefault;

    public SubtitleTrack(int id, String url, String title, String language, String format, boolean isDefault) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.language = language;
        this.format = format;
        this.isDefault = isDefault;
    }
}
