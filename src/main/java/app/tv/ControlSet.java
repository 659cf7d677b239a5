package app.tv;

/**
 * Per-row state of a channel list item: remembers the programme text last resolved for the row's
 * channel, so rebinding a row within the same minute does not query the guide again.
 */
public final class ControlSet {
    public ChannelInfo2 channel;
    public long minute = -1L;
    public String program = "";

    /** The programme on air for channel at now, or "" when there is no resolver or no programme. */
    public final String resolveProgram(ProgramResolver resolver, ChannelInfo2 channel, long now) {
        if (resolver == null || channel == null) {
            return "";
        }
        long currentMinute = now / 60000L;
        if (channel != this.channel || currentMinute != minute) {
            String title = resolver.programAt(channel, now);
            this.channel = channel;
            this.minute = currentMinute;
            this.program = title == null ? "" : title;
        }
        return program;
    }
}
