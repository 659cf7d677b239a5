package app.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Deletes the APKs sent from the phone once their package is installed or replaced. Each
 * received file is recorded (file name -> package name) in the "received_apks" preferences;
 * the PACKAGE_ADDED / PACKAGE_REPLACED receiver is registered on the application context with
 * the first APK received in this process.
 */
public final class ReceivedApkCleanup extends BroadcastReceiver {
    /** Set in flags once the install receiver has been handed to ApkCleanupTask for registering. */
    public static final int FLAG_RECEIVER_REGISTERED = 1;
    /** Received APKs and leftovers older than this are removed by cleanOld. */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    /** State bits of this process's cleanup (FLAG_RECEIVER_REGISTERED). */
    public static int flags;

    public static SharedPreferences records(Context context) {
        return context.getApplicationContext().getSharedPreferences("received_apks", Context.MODE_PRIVATE);
    }

    /**
     * Records a received APK under its package so the install broadcast can delete it, and
     * registers the install receiver if this process has not yet. IOException when the record
     * cannot be written, since the file would then never be cleaned.
     */
    public static void register(Context context, File apkFile, PackageInfo packageInfo) throws IOException {
        if (!records(context).edit().putString(apkFile.getName(), packageInfo.packageName).commit()) {
            throw new IOException("设备无法记录接收的 APK");
        }
        boolean registerReceiver;
        synchronized (ReceivedApkCleanup.class) {
            registerReceiver = (flags & FLAG_RECEIVER_REGISTERED) == 0;
            flags |= FLAG_RECEIVER_REGISTERED;
        }
        if (registerReceiver) {
            // No package is named, so the task only registers and drops records of files gone.
            new Thread(new ApkCleanupTask(true, context.getApplicationContext(), null, null),
                    "received-apk-cleanup").start();
        }
    }

    /**
     * Drops the records whose file is gone; with a package name, also deletes that package's
     * received APKs, since the package has just been installed or replaced.
     */
    public static synchronized void cleanup(Context context, String packageName) {
        File dir = ApkFileProvider.receiveDirectory(context);
        SharedPreferences prefs = records(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> record : prefs.getAll().entrySet()) {
            File file = dir == null ? null : new File(dir, record.getKey());
            if (file == null || !file.isFile()) {
                editor.remove(record.getKey());
            } else if (packageName != null && packageName.equals(record.getValue())) {
                if (file.delete()) editor.remove(record.getKey());
            }
        }
        editor.apply();
    }

    /**
     * Deletes what a new transfer leaves no use for: unfinished ".part" files and received APKs
     * older than MAX_AGE_MS, except keep (null keeps none).
     */
    public static synchronized void cleanOld(Context context, File keep) {
        File dir = ApkFileProvider.receiveDirectory(context);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = records(context).edit();
        for (File file : files) {
            if (!file.isFile() || file.equals(keep)) continue;
            boolean partial = file.getName().endsWith(".part");
            if ((partial || now - file.lastModified() > MAX_AGE_MS) && file.delete()) {
                editor.remove(file.getName());
            }
        }
        editor.apply();
    }

    /** The cleanup reads preferences and deletes files, so it runs off the main thread. */
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName == null || packageName.length() == 0) return;
        PendingResult pendingResult = goAsync();
        new Thread(new ApkCleanupTask(false, context.getApplicationContext(), packageName, pendingResult),
                "received-apk-cleanup").start();
    }
}
