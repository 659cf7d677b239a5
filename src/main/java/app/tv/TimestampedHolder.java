/*
 * Pairs a NamedBytes with the elapsed-realtime clock at construction, which wall-clock changes do
 * not affect.
 */
package app.tv;

import android.os.SystemClock;

public final class TimestampedHolder {
    public final long createdAt;
    public final NamedBytes target;
    public TimestampedHolder(NamedBytes target){this.createdAt=SystemClock.elapsedRealtime();this.target=target;}
}
