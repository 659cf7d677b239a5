package app.tv;

import java.io.IOException;

/**
 * Marks a failure after the response headers went out, so no status line may follow on that
 * socket.
 */
public final class ResponseWriteException extends IOException {
    public ResponseWriteException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
