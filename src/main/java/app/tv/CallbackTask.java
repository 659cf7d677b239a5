/*
 * Runnable that reports a preload failure to a CatchupPreloader by calling onPreloadFailed with
 * the stored message; kind 0 substitutes a fixed default text when the message is null.
 */
package app.tv;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final CatchupPreloader host;
    public final String message;

    public CallbackTask(CatchupPreloader host, String message, int kind) {
        this.kind = kind;
        this.host = host;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CatchupPreloader catchupPreloader = this.host;
                String text = this.message;
                if (text == null) {
                    text = "回看加载失败";
                }
                catchupPreloader.onPreloadFailed(text);
                return;
            // Any nonzero kind forwards the message unchanged, so a null message reaches
            // onPreloadFailed as null.
            default:
                this.host.onPreloadFailed(this.message);
                return;
        }
    }
}
