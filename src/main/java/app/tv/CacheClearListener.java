package app.tv;

/**
 * The end of a web cache clear that finished after applySettings had replied (the reply then
 * said it was in progress). As on the synchronous path, the web page is reloaded; a failure is
 * shown instead, in CacheCleanStatus's wording.
 */
public final class CacheClearListener implements ResultCallback2 {
    public final MainActivity activity;

    public CacheClearListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String error) {
        activity.runOnUiThread(() -> {
            if (error != null) {
                activity.showToast("\u7f13\u5b58\u6e05\u7406\u5931\u8d25\uff1a" + error);
                return;
            }
            WebSourceView view = activity.webSourceView;
            if (view != null) {
                view.refreshPage(false);
            }
        });
    }
}
