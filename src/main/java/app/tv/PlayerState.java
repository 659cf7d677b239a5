package app.tv;

/**
 * One media resource sniffed from a web page (RemoteControlApi.onInfo): the stream URL with the
 * request headers the page used for it, and the web session it was found in. It is listed in
 * MainActivity.channelCache under its URL (findChannel), probed in the background
 * (SniffedProbeCallback sets probe) and opened by openSniffedSource, which plays it only while it
 * is still the one listed under that URL and its session is the current one.
 */
public final class PlayerState {
    /** The web session (MainActivity.currentSession) the resource was sniffed in. */
    public final int session;
    /** The stream URL the player opens. */
    public final String url;
    /** The URL the resource is listed under in the sniffed map (the URL as sniffed). */
    public final String pageUrl;
    public final String referer;
    public final String userAgent;
    public final String cookie;
    /** The background probe's result; null while it is pending. Written under channelCache's lock. */
    public ProbeResult probe;

    public PlayerState(int session, String url, String referer, String userAgent, String cookie) {
        this.session = session;
        this.url = url;
        this.pageUrl = url;
        this.referer = referer;
        this.userAgent = userAgent;
        this.cookie = cookie;
    }
}
