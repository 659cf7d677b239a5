/*
 * Callback contract for reporting a text message together with an integer type code.
 */
package app.tv;

public interface MessageCallback {
    void showMessage(int type, String message);
}
