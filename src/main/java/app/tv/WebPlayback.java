package app.tv;

import org.json.JSONObject;

/**
 * The playback of a web page's video as the last page-state read (WebSourceView.refresh,
 * STATE_SCRIPT) reported it: it plays (not paused) and it has ended.
 */
public final class WebPlayback {
    public final boolean playing;
    public final boolean ended;

    public WebPlayback(boolean playing, boolean ended) {
        this.playing = playing;
        this.ended = ended;
    }

    /** The playback state read into state; null when the page has no video. */
    public static WebPlayback from(JSONObject state) {
        if (state == null || !state.optBoolean("hasVideo", false)) return null;
        return new WebPlayback(!state.optBoolean("paused", true), state.optBoolean("ended", false));
    }
}
