/*
 * Immutable pairing of a string key with a long timestamp.
 */
package app.tv;

public final class TimedValue {
    public final String key;
    public final long timestamp;
    public TimedValue(String k, long t) { key = k; timestamp = t; }
}
