/*
 * A dialog button listener that copies the stored message to the clipboard as plain text and shows
 * a short toast confirming the copy. The pressed button is ignored, and nothing happens when the
 * clipboard service is unavailable.
 */
package app.tv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public final class ErrorCopyListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String message;

    public ErrorCopyListener(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("频道地址错误", message));
            Toast.makeText(activity, "错误详情已复制", Toast.LENGTH_SHORT).show();
        }
    }
}
