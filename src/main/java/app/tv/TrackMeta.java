/*
 * Mutable holder for one track's bitrate, duration, format, live flag, title and codec.
 */
package app.tv;

public final class TrackMeta {
    public int bitrate;
    public int duration;
    public int format;
    public boolean isLive;
    public String title = "";
    public String codec = "";
}
