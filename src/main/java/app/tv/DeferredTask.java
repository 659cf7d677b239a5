package app.tv;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Work handed from one thread to another; the mode decides how target and the two values are
 * read. 2 (UI thread): a phone's right-click command on the shown web page (MainActivity, command,
 * http URL): "openTab" opens the link, "markAd" adds the image to the ad rules, "downloadImage"
 * queues the image download. 3 (UI thread): a CJS site resolve failed (SiteLoader, PlaybackToken, Exception). 4 (shared
 * executor): applies one setting through applySettings (MainActivity, key, value), then 9 shows
 * its answer on the UI thread. 7 (radio UI executor): switches the radio UI style a TrackMenu
 * picked (TrackMenu, style id, name), then 8 ends the menu's applying state on the UI thread.
 */
public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object first;
    public final Object second;

    public DeferredTask(Object target, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                MainActivity activity = (MainActivity) target;
                String url = (String) second;
                WebSourceView view = activity.webSourceView;
                if ("downloadImage".equals(first)) {
                    MainActivity.queueImageDownload(activity, url);
                } else if (view != null) {
                    if ("openTab".equals(first)) view.loadUrl(url);
                    else view.addAdRule(url);
                }
                return;
            }
            case 3: {
                SiteLoader host = (SiteLoader) target;
                PlaybackToken request = (PlaybackToken) first;
                // Only the request still pending in the current generation is failed.
                if (host.pendingRequest != request || host.generation != request.generation) return;
                host.pendingRequest = null;
                request.loadCallback.onError(request.requestId, SiteLoader.describeError((Exception) second));
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                String key = (String) first;
                String message;
                try {
                    String reply = activity.applySettings(new JSONObject().put(key, second));
                    message = new JSONObject(reply).optString("message", "");
                } catch (Exception e) {
                    Log.w("MainActivity", "Unable to apply " + key, e);
                    message = e.getMessage() == null ? "设置失败" : e.getMessage();
                }
                activity.runOnUiThread(new DeferredTask(activity, key, message, 9));
                return;
            }
            case 7: {
                TrackMenu menu = (TrackMenu) target;
                String id = (String) first;
                Context context = menu.activity.getApplicationContext();
                String error = null;
                synchronized (RadioUiLoader.switchLock) {
                    try {
                        RadioUiLoader.selectStyle(context, id);
                    } catch (Exception e) {
                        error = e.getMessage() == null ? "电台界面切换失败" : e.getMessage();
                        RadioUiLoader.lastError = error;
                    }
                }
                menu.activity.runOnUiThread(new DeferredTask(menu, id, error, 8));
                return;
            }
            case 8: {
                TrackMenu menu = (TrackMenu) target;
                menu.applying = false;
                menu.pendingIndex = -1;
                if (second == null) menu.currentTrack = (String) first;
                menu.refreshPopup();
                menu.showToast(second == null ? "唱片界面已切换" : (String) second);
                return;
            }
            case 9: {
                MainActivity activity = (MainActivity) target;
                if ("clearWebCache".equals(first)) activity.cacheClearing = false;
                String message = (String) second;
                if (!activity.isFinishing() && message.length() > 0) activity.showToast(message);
                return;
            }
        }
    }
}
