/*
 * Wraps a guide entry's start, end and title so entries equal in all three collapse into one key
 * in a hash set or map.
 */
package app.tv;

/** Identity of a guide entry for de-duplication: the same start, end and title count as one. */
public final class ProgramKey {
    public final long startMs;
    public final long endMs;
    public final String title;

    public ProgramKey(TimeSpan program) {
        this.startMs = program.startMs;
        this.endMs = program.endMs;
        this.title = program.title;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProgramKey)) return false;
        ProgramKey key = (ProgramKey) other;
        return startMs == key.startMs && endMs == key.endMs && title.equals(key.title);
    }

    @Override
    public final int hashCode() {
        // Each long folds its high half into its low half, as Long.hashCode does, so equal keys
        // always hash alike.
        int result = (int) (startMs ^ (startMs >>> 32));
        result = 31 * result + (int) (endMs ^ (endMs >>> 32));
        return 31 * result + title.hashCode();
    }
}
