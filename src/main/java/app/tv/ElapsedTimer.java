/*
 * Stamps SystemClock.elapsedRealtime at construction beside an owner; that clock also counts time
 * spent in deep sleep.
 */
package app.tv;

import android.os.SystemClock;

public final class ElapsedTimer {

    public final long startTime;
    public final NamedBytes owner;

    public ElapsedTimer(final NamedBytes owner) {
        super();
        startTime = SystemClock.elapsedRealtime();
        this.owner = owner;
    }
}
