package app.tv;

/** Runs a NativeBridge request against the player activity on the main thread; 7 returns from a sniffed stream to its web page. */
public final class ActivityBridgeTask implements Runnable {
    public final NativeBridge bridge;
    public final MainActivity main;
    public final int mode;

    public ActivityBridgeTask(NativeBridge bridge, MainActivity main, int mode) {
        this.bridge = bridge;
        this.main = main;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 7:
            default:
                if (!main.isFinishing()) {
                    main.returnToWebSource();
                }
                break;
        }
    }
}
