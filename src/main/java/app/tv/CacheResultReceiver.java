/*
 * Turns a result from ResultReceiver into one string for the callback; the result code is ignored.
 */
package app.tv;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class CacheResultReceiver extends ResultReceiver {
    public final ResultCallback2 callback;

    public CacheResultReceiver(Handler handler, ResultCallback2 cb) {
        super(handler);
        this.callback = cb;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // A null bundle gives a fixed error text; otherwise the "error" entry is passed on, which
        // may be null when absent.
        String error = resultData == null
                ? "缓存服务返回异常"
                : resultData.getString("error");
        callback.onResult(error);
    }
}
