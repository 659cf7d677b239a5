/*
 * Two-stage resolver. Mode 0 resolves the request on whatever thread runs it, reusing a result
 * already stored on the request. It then posts a mode 1 task to the UI thread, or posts a
 * DeferredTask carrying the exception if resolving fails. Mode 1 hands the result to the host's
 * target only when that request is still pending and its generation matches.
 */
package app.tv;

import android.app.Activity;

public final class ResolveTask implements Runnable {
    public final int mode;
    public final SiteLoader host;
    public final PlaybackToken request;

    public ResolveTask(SiteLoader host, PlaybackToken request, int mode) {
        this.mode = mode;
        this.host = host;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final PlaybackToken request = this.request;
                final SiteLoader host = this.host;
                final Activity activity = host.activity;
                try {
                    // Because the result is stored on the request, running this again skips a
                    // second resolve.
                    if (request.result == null) {
                        request.result = host.resolve(request);
                    }
                    activity.runOnUiThread(new ResolveTask(host, request, 1));
                } catch (final Exception e) {
                    activity.runOnUiThread(new DeferredTask(host, request, e, 3));
                }
                return;
            }
            default: {
                final SiteLoader host = this.host;
                final PlaybackToken request = this.request;
                // Deliver only if this request is still the current one
                if (host.pendingRequest == request && host.generation == request.generation) {
                    host.target.deliver(request.result, new JsCacheBridge(host, request), request.options);
                }
                return;
            }
        }
    }
}
