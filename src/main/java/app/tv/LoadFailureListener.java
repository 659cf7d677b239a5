/*
 * Callback that receives a failure reason as a string.
 */
package app.tv;

public interface LoadFailureListener {
    void onFailure(String reason);
}
