package app.tv;

/** Shared state of the legacy video memory relief in {@link LegacyMemoryReliefTask}. */
public final class LegacyMemoryRelief {
    // elapsedRealtime of the last relief pass across all tasks; 0 or less means it never ran.
    public static volatile long lastReliefTime;

    private LegacyMemoryRelief() {
    }
}
