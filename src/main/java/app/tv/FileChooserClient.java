package app.tv;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.WeakHashMap;

public final class FileChooserClient extends WebChromeClient {
    public final ManagementActivity activity;

    public FileChooserClient(ManagementActivity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> fileChooser) {
        openFileChooser(fileChooser, "*/*");
    }

    public void openFileChooser(ValueCallback<Uri> fileChooser, String accept) {
        openFileChooser(fileChooser, accept, "");
    }

    public void openFileChooser(ValueCallback<Uri> fileChooser, String accept, String capture) {
        String[] values;
        // Value not used.
        WeakHashMap instances = ManagementActivity.instances;
        ManagementActivity activity = this.activity;
        // Any chooser still pending is cancelled before its callback is replaced in fileCallback.
        // The capture argument plays no part in the result.
        activity.cancelPendingChooser();
        activity.fileCallback = fileChooser;
        if (accept == null) {
            values = null;
        } else {
            values = accept.split(",");
        }
        ManagementActivity.openChooser(activity, values);
    }
}
