/*
 * Callback interface with one method that receives a ProbeResult.
 */
package app.tv;

public interface ResultCallback {
    void onResult(ProbeResult result);
}
