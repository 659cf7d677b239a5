/*
 * Immutable pair of an integer code and its message text.
 */
package app.tv;

public final class ErrorCodeMessage {
    public final int code;
    public final String message;

    public ErrorCodeMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
