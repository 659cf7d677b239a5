package app.tv;

/**
 * One measured display size (DisplayState.size); NaN while nothing has been measured.
 */
public final class ChannelSettings {
    public final float value;

    public ChannelSettings(float value) {
        this.value = value;
    }
}
