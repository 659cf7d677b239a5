package app.tv;

/**
 * A named list of channels. type says how its channels play: 3 for channels with selectable
 * sources (the built-in groups and playlist groups), 4 for the favorites group; a channel whose
 * catalogSource is not negative overrides it. Playlist groups also keep the URL of the playlist
 * they came from and its cover.
 */
public final class ChannelGroup {
    public final int type;
    public final String name;
    public final ChannelInfo2[] channels;
    /** The playlist the group was read from; null for built-in and favorites groups. */
    public final String url;
    public final String cover;

    public ChannelGroup(int type, String name, ChannelInfo2[] channels) {
        this(name, type, channels, null, null);
    }

    public ChannelGroup(String name, int type, ChannelInfo2[] channels, String url, String cover) {
        this.type = type;
        this.name = name == null ? "" : name;
        this.channels = channels == null ? new ChannelInfo2[0] : channels;
        this.url = url;
        this.cover = cover;
    }
}
