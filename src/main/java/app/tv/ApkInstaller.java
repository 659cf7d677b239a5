package app.tv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/** Opens the system package installer for an APK the app keeps (see ApkFileProvider). */
public abstract class ApkInstaller {

    /**
     * From API 24 the installer reads the APK through the provider with a one-off read grant;
     * before that it gets a file URI, so the file is made readable to it.
     */
    public static void install(Context context, File apk) throws IOException {
        if (apk == null || !apk.isFile()) throw new IOException("安装包不存在");
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            uri = ApkFileProvider.getUriForFile(context, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apk.setReadable(true, false);
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, ApkFileProvider.APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
