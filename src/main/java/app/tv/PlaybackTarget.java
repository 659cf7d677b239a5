package app.tv;

/**
 * A channel to play once the catalog is (re)loaded: a group holding it (the first channel is the
 * one meant) and the source index to start with.
 */
public final class PlaybackTarget {
    public final ChannelGroup group;
    public final int sourceIndex;

    public PlaybackTarget(ChannelGroup group, int sourceIndex) {
        this.group = group;
        this.sourceIndex = sourceIndex;
    }
}
