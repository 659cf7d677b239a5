/*
 * Runs a page refresh on the activity's WebSourceView, chosen by mode: mode 0 calls refreshPage
 * and any other mode calls refreshPageNow, both with the stored flag. When the view is null the
 * task does nothing, so it may be posted before the view exists or after it is gone.
 */
package app.tv;

public final class WebRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean flag;

    public WebRefreshTask(MainActivity activity, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.activity.webSourceView != null) {
                    this.activity.webSourceView.refreshPage(this.flag);
                    break;
                }
                break;
            default:
                if (this.activity.webSourceView != null) {
                    this.activity.webSourceView.refreshPageNow(this.flag);
                    break;
                }
                break;
        }
    }
}
