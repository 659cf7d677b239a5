package app.tv;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/** Recognises network failures that a second attempt may get past. */
public final class NetworkErrors {
    private NetworkErrors() {
    }

    /**
     * True when error or one of its causes is a dropped or timed-out connection: a socket reset or
     * broken pipe (SocketException), a stream that ended early (EOFException) or an I/O timeout
     * (InterruptedIOException, which SocketTimeoutException extends).
     */
    public static boolean isTransient(Throwable error) {
        for (; error != null; error = error.getCause()) {
            if (error instanceof SocketException || error instanceof EOFException
                    || error instanceof InterruptedIOException) {
                return true;
            }
        }
        return false;
    }
}
