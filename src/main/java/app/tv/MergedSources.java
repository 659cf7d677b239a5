package app.tv;

import java.util.ArrayList;

/**
 * The channel groups of several playlist sources merged into one list, how many sources went into
 * it, and one message per source that could not be read fresh.
 */
public final class MergedSources {
    public final ChannelGroup[] groups;
    public final int sourceCount;
    public final ArrayList<String> warnings;

    public MergedSources(ChannelGroup[] groups, int sourceCount, ArrayList<String> warnings) {
        this.groups = groups;
        this.sourceCount = sourceCount;
        this.warnings = warnings;
    }
}
