/*
 * Runs one step of app self-update. Mode 0 shows the update prompt unless a download is running or
 * the activity is finishing. Any other mode installs an already downloaded, verified APK, or
 * downloads to a .part file, verifies its checksum and APK contents, moves it into place and
 * installs it. On failure it resets updater state and hands the error to a TaskDispatcher on the
 * UI thread.
 */
package app.tv;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class UpdateTask implements Runnable {
    public final AppUpdater updater;
    public final UpdateInfo info;
    public final int mode;

    public UpdateTask(AppUpdater updater, UpdateInfo info, int mode) {
        this.mode = mode;
        this.updater = updater;
        this.info = info;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (!updater.downloading && !updater.activity.isFinishing()) updater.showPrompt(info, false);
            return;
        }
        File partialFile = null;
        try {
            File directory = ApkFileProvider.getUpdateDirectory(updater.activity);
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
                throw new IOException("无法创建更新目录");
            // Every ".apk" in the name gets the version inserted, so "tv.apk" with version 1.2
            // becomes "tv-1.2.apk".
            File apkFile = new File(directory, info.fileName.replace(".apk", "-" + info.version + ".apk"));
            if (apkFile.isFile() &&
                    AppUpdater.verifyChecksum(apkFile, info.checksum) &&
                    AppUpdater.isValidApk(apkFile)) {
                AppUpdater.install(updater, apkFile);
                return;
            }
            partialFile = new File(directory, apkFile.getName() + ".part");
            // A stale partial file is removed so the download starts from an empty file.
            if (partialFile.exists() && !partialFile.delete()) throw new IOException("无法清理旧的临时文件");
            AppUpdater.download(updater, info.url, partialFile);
            if (!AppUpdater.verifyChecksum(partialFile, info.checksum)) throw new IOException("APK 完整性校验失败");
            if (!AppUpdater.isValidApk(partialFile)) throw new IOException("下载内容不是有效的 APK");
            if (apkFile.exists() && !apkFile.delete()) throw new IOException("无法替换旧的更新文件");
            // When rename fails the file is copied instead; failing to remove the leftover part is
            // only logged.
            if (!partialFile.renameTo(apkFile)) {
                AppUpdater.copyFile(partialFile, apkFile);
                if (!partialFile.delete())
                    Log.w("AutoUpdater", "Unable to remove partial APK " + partialFile);
            }
            AppUpdater.install(updater, apkFile);
        } catch (Exception error) {
            updater.downloading = false;
            // The status is only overwritten while it still reads downloading, so another state
            // set meanwhile is kept.
            if ("downloading".equals(updater.status)) {
                updater.status = "error";
                updater.statusMessage = "下载失败：".concat(AppUpdater.describeError(error));
            }
            Log.e("AutoUpdater", "Update download failed", error);
            // partialFile is still null when the failure happened before the part file was named.
            if (partialFile != null && partialFile.exists() && !partialFile.delete())
                Log.w("AutoUpdater", "Unable to remove failed partial APK " + partialFile);
            updater.activity.runOnUiThread(new TaskDispatcher(this, error, 3));
        }
    }

}
