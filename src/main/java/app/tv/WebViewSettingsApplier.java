/*
 * Copies nine settings values into final fields at construction and hands all of them to the web
 * source view in one configure call when run, so the view receives one consistent set.
 */
package app.tv;

/**
 * Gives the web source view the web settings as applySettings saved them: one snapshot of the
 * fields taken when the change was applied, configured on the UI thread.
 */
public final class WebViewSettingsApplier implements Runnable {
    public final MainActivity activity;
    public final String resolution;
    public final boolean loadImages;
    public final String userAgent;
    public final String browserVersion;
    public final float pageScale;
    public final boolean adBlock;
    public final boolean webRtc;
    public final boolean userScriptEnabled;
    public final String userScripts;

    /**
     * Only stores its arguments, so settings changed after construction need a new applier.
     */
    public WebViewSettingsApplier(MainActivity activity, String resolution, boolean loadImages, String userAgent,
            String browserVersion, float pageScale, boolean adBlock, boolean webRtc, boolean userScriptEnabled,
            String userScripts) {
        this.activity = activity;
        this.resolution = resolution;
        this.loadImages = loadImages;
        this.userAgent = userAgent;
        this.browserVersion = browserVersion;
        this.pageScale = pageScale;
        this.adBlock = adBlock;
        this.webRtc = webRtc;
        this.userScriptEnabled = userScriptEnabled;
        this.userScripts = userScripts;
    }

    @Override
    public final void run() {
        // The view is looked up when run, not when constructed; if none exists then, this run does
        // nothing.
        WebSourceView view = activity.webSourceView;
        if (view != null) {
            // Arguments go in the same order as the constructor's parameters, after the activity.
            view.configure(resolution, loadImages, userAgent, browserVersion, pageScale, adBlock, webRtc,
                    userScriptEnabled, userScripts);
        }
    }
}
