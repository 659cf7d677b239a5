/*
 * Stand-in for the native IJK (FFmpeg) player's timed-text (subtitle) event: the text of one
 * subtitle. The stand-in decodes nothing, so it never sends one itself.
 */
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
