/*
 * Callback interface through which player events are delivered, such as errors, start and stop,
 * progress, status, metadata and requests; implementers must handle all of them.
 */
package app.tv;

public interface PlayerEventListener {
    void onError(int i, String str);

    void onStart();

    void onTitle(String str);

    void onStop();

    void onProgress(int i, int i2);

    void onWarning(int i, String str);

    void onNotice(int i, String str);

    void onStatus(int i);

    void onInfo(int i, String str, String str2, String str3, String str4);

    void onFlags(boolean flag1, boolean flag2, boolean flag3);

    void onUrl(String str);

    void onComplete();

    void onMetadata(String str, String str2);

    void onRequest(int i, String str);
}
