package app.tv;

/** Gives the channel list the title of the programme a channel airs at a time. */
public interface ProgramResolver {
    /** The title on air for channel at timeMs, or null when the guide has none. */
    String programAt(ChannelInfo2 channel, long timeMs);
}
