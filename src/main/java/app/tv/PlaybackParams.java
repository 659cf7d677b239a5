/*
 * Mutable holder for an index, a scale factor and an extras Bundle.
 */
package app.tv;

import android.os.Bundle;

public final class PlaybackParams {
    public final Bundle extras = new Bundle();
    public int index;
    public float scale;

    public PlaybackParams() {
    }
}
