/*
 * Holds a Display, a time and a size, initially the shared NaN-valued EMPTY_SIZE.
 */
package app.tv;

import android.view.Display;

public final class DisplayState {

    public static final ChannelSettings EMPTY_SIZE = new ChannelSettings(Float.NaN);

    public long lastTime;
    public Display display;
    public ChannelSettings size = EMPTY_SIZE;
}
