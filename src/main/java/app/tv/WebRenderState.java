/*
 * Keeps the web render status along with pending and rendering flags and a handler on the main
 * looper. setRenderStatus stops rendering, cancels any queued clearTask, and stores the new status
 * both in memory and as the web_render setting.
 */
package app.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WebRenderState {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public boolean pending;
    public boolean rendering;
    public String renderStatus = "";

    public final callbacks.TransitionCallback clearTask = new callbacks.TransitionCallback(this, 22);

    public WebRenderState(Context context) {
        this.context = context.getApplicationContext();
    }

    public final void setRenderStatus(String status) {
        rendering = false;
        handler.removeCallbacks(clearTask);
        renderStatus = status;
        UrlResolver.putSetting(context, "web_render", status);
    }
}
