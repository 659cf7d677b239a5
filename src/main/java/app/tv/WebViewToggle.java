package app.tv;

/**
 * Hands one web-view switch changed in the settings to the web source view, on the UI thread:
 * kind 0 the minimal mode ("webViewMinimalMode"), kind 1 the page cover ("webViewPageCover").
 */
public final class WebViewToggle implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final int kind;

    public WebViewToggle(MainActivity activity, boolean enabled, int kind) {
        this.activity = activity;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WebSourceView view = activity.webSourceView;
        if (view == null) {
            return;
        }
        switch (kind) {
            case 0:
                view.setMinimalMode(enabled);
                return;
            default:
                view.setPageCover(enabled);
                return;
        }
    }
}
