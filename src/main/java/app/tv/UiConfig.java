package app.tv;

import app.channel.UiTheme;

/**
 * One of the built-in TV skins ui2 to ui6 as a UiTheme. mode is the skin number: UiTheme and the
 * views in app.channel pick their colours, sizes and layouts by it.
 */
public final class UiConfig extends UiTheme {
    public final int mode;

    public UiConfig(int mode) {
        this.mode = mode;
    }
}
