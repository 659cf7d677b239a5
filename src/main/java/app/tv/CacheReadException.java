package app.tv;

import java.io.IOException;

/**
 * A read from a replay cache file failed or came up short. Callers drop the cached entry on this
 * error, while a plain IOException (a failed write to the client) leaves the entry in place.
 */
public final class CacheReadException extends IOException {
    public CacheReadException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
