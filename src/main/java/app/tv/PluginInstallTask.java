package app.tv;

import java.io.IOException;

/**
 * The CJS plug-in install that installPlugin starts ("cjs-plugin-install").
 * kind 4 (its own thread): target "" (no catalog yet) downloads the catalog and every site's
 * script (CjsPlugin.updateAll); otherwise target is the channel's page or referer host, and the
 * catalog is downloaded with the script of the site serving it. The result goes to the UI thread
 * as kind 5, where target is then the failure message, or null when installed.
 * kind 5: lets installPlugin start again; if the channel waiting (its sourceKey) is still the one
 * being played, plays it now (preloadIndex) or shows why the install failed.
 */
public final class PluginInstallTask implements Runnable {
    public final MainActivity activity;
    public final String target;
    public final String channelKey;
    public final int kind;

    public PluginInstallTask(MainActivity activity, String target, String channelKey, int kind) {
        this.activity = activity;
        this.target = target;
        this.channelKey = channelKey;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                String failure = null;
                if (target == null || target.length() == 0) {
                    String message = CjsPlugin.updateAll();
                    if (!CjsPlugin.isEnabled()) failure = message;
                } else {
                    try {
                        CjsPlugin.refreshCatalog();
                        CjsPlugin.download(CjsPlugin.loadSite(target));
                    } catch (IOException e) {
                        failure = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                }
                activity.runOnUiThread(new PluginInstallTask(activity, failure, channelKey, 5));
                break;
            }
            default: {
                activity.pluginInstallStarted = false;
                if (channelKey == null || !channelKey.equals(activity.sourceKey)) {
                    return;
                }
                if (target != null) {
                    activity.clearErrorOnUi();
                    activity.showMessage(activity.getCurrentChannel().name,
                            "\u517c\u5bb9\u63d2\u4ef6\u5b89\u88c5\u5931\u8d25\uff1a" + target);
                } else if (activity.preloadIndex >= 0) {
                    activity.playChannel(activity.preloadIndex, null, null);
                }
                break;
            }
        }
    }
}
