package app.tv;

/**
 * Result of resolving a source URL, fixed once built; body may be null.
 */
public final class ResolvedSource {
    public final String resolvedUrl;
    public final boolean isPlayable;
    public final boolean isStream;
    public final long createdNanos;
    public final boolean isProxied;
    public final byte[] body;

    public ResolvedSource(String resolvedUrl, boolean isPlayable, boolean isStream) {
        // Short form: not proxied and without a body.
        this(resolvedUrl, isPlayable, isStream, false, null);
    }

    public ResolvedSource(
            String resolvedUrl,
            boolean isPlayable,
            boolean isStream,
            boolean isProxied,
            byte[] body) {
        this.resolvedUrl = resolvedUrl;
        this.isPlayable = isPlayable;
        this.isStream = isStream;
        this.isProxied = isProxied;
        this.body = body;
        // Stamped with nanoTime, so it can only measure age, not give wall-clock time.
        createdNanos = System.nanoTime();
    }

}
