/*
 * Runnable that ChannelPanel posts after a layout change (mode 0) or on becoming visible (mode 1);
 * either mode calls captureFrame on the panel's FrameSampler.
 */
package app.channel;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final ChannelPanel panel;

    public RefreshTask(ChannelPanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                panel.shaderState.captureFrame();
                break;
            default:
                panel.shaderState.captureFrame();
                break;
        }
    }
}
