/*
 * Defines the contract a channel plugin implements: create builds its view from a channel JSON
 * object and a host, update passes a revision and a playing flag, and dispose ends it. The nested
 * interfaces are the host's callbacks.
 */
package xiao.bu.tv.jar;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

public interface ChannelPlugin {
    View create(Context context, ClassLoader parentLoader, JSONObject channel, Host host);
    void update(long revision, boolean playing);
    void dispose();

    interface Host {
        void status(String value);
        void play(String url);
        void configureBrowser(WebView view);
    }

    /**
     * Each host interface extends the one before it, so a NativeHost also offers the directory,
     * file and browser callbacks.
     */
    interface BrowserHost extends Host {
        void chooseFiles(ValueCallback<Uri[]> callback, String acceptTypes, boolean allowMultiple);
    }

    interface DirectoryHost extends BrowserHost {
        void chooseDirectory(ValueCallback<Uri[]> callback);
    }

    interface NativeHost extends DirectoryHost {
        Object httpClient();
    }

    interface NativePage {
        void setActive(boolean active);
        boolean onBack();
    }
}
