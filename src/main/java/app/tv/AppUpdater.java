package app.tv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.AnimationTicker;

/**
 * The app's own update: the check at start (ActivityActionTask 3, one AnimationTicker kind 3
 * thread) and on demand from the phone (checkUpdate), the update prompt, the download with its
 * progress dialog and SHA-256 check (UpdateTask), and the hand-over to the package installer
 * (TaskDispatcher 2). status is one of idle, checking, latest, available, downloading,
 * installing, error; statusJson reports it to the phone.
 */
public final class AppUpdater {
    public final MainActivity activity;
    /**
     * The update feed (see UpdateInfo for its form), as the code that creates the updater passes
     * it. The app's code names no update address (MainActivity creates the updater with the
     * activity only), so it stays null until a caller sets it, and a check then fails.
     */
    public volatile String updateUrl;
    /** Set when the activity is destroyed: nothing more is shown or installed. */
    public volatile boolean cancelled;
    public volatile boolean checking;
    /** A check has reached the feed; the automatic check does not run again. */
    public volatile boolean checked;
    /** The next check was asked for by the user, so its result is reported. */
    public volatile boolean manualCheck;
    public volatile boolean downloading;
    /** The update prompt is open (or being opened). */
    public boolean dialogVisible;
    public AlertDialog promptDialog;
    public ProgressDialog progressDialog;
    /** Run on the UI thread whenever the state changes. */
    public Runnable onUpdateCallback;
    public volatile String status = "idle";
    public volatile String statusMessage = "";
    public volatile UpdateInfo available;
    /** The verified APK last handed to the installer. */
    public volatile File apkFile;
    public volatile int progress;

    public AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    public static PackageInfo installedPackage(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static String currentVersionName(Context context) {
        PackageInfo info = installedPackage(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The feed's release for this device if it is newer than the installed one, or the same
     * version as a 64-bit build for a 32-bit install; null when there is nothing to install.
     */
    public static UpdateInfo fetchUpdate(Context context, String feedUrl) throws IOException, JSONException {
        if (feedUrl == null || feedUrl.length() == 0) throw new IOException("未设置更新地址");
        HttpURLConnection connection = HttpClientHolder.open(new URL(feedUrl));
        String text;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "nTv/" + currentVersionName(context));
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpDownloadException(code);
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > 262144) throw new IOException("更新信息过大");
                    output.write(buffer, 0, read);
                }
                text = output.toString("UTF-8");
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
        UpdateInfo info = UpdateInfo.select(new JSONObject(text));
        PackageInfo installed = installedPackage(context);
        int installedCode = installed == null ? 0 : installed.versionCode;
        if (info.versionCode > installedCode || info.versionCode == installedCode && info.needs64Bit) {
            return info;
        }
        return null;
    }

    /**
     * The check itself, on the "update-check" thread that ticker runs. The automatic check opens
     * the prompt through TaskDispatcher 1 (once per run); a check the user asked for opens it
     * through UpdateTask 0 and reports "latest" or a failure as a toast.
     */
    public void runCheck(AnimationTicker ticker) {
        boolean manual = manualCheck;
        manualCheck = false;
        UpdateInfo found = null;
        String message = null;
        status = "checking";
        statusMessage = "";
        try {
            found = fetchUpdate(activity, updateUrl);
            checked = true;
            available = found;
            if (found != null) {
                status = "available";
            } else {
                status = "latest";
                statusMessage = "已是最新版本";
                if (manual) message = statusMessage;
            }
        } catch (Exception error) {
            Log.w("AutoUpdater", "Update check failed", error);
            status = "error";
            statusMessage = "检查更新失败：".concat(describeError(error));
            if (manual) message = statusMessage;
        } finally {
            checking = false;
        }
        activity.runOnUiThread(new DispatchTask2(this, message, 0));
        if (found != null) {
            activity.runOnUiThread(manual ? new UpdateTask(this, found, 0) : new TaskDispatcher(ticker, found, 1));
        }
    }

    /**
     * Starts a check unless one or a download is running; without force only when no check has
     * reached the feed yet. Returns the state as the phone's /api/update answer.
     */
    public String checkUpdate(boolean force) {
        if (!cancelled && !checking && !downloading && (force || !checked)) {
            checking = true;
            manualCheck = force;
            new Thread(new AnimationTicker(this, 3), "update-check").start();
        }
        JSONObject json = statusJson();
        try {
            json.put("ok", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public JSONObject statusJson() {
        UpdateInfo info = available;
        try {
            return new JSONObject()
                    .put("state", status)
                    .put("message", statusMessage)
                    .put("checking", checking)
                    .put("currentVersion", currentVersionName(activity))
                    .put("versionName", info == null ? "" : info.version)
                    .put("versionCode", info == null ? 0 : info.versionCode)
                    .put("notes", info == null ? "" : info.notes)
                    .put("needs64Bit", info != null && info.needs64Bit)
                    .put("progress", progress);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The prompt for info; with installNow the download starts without asking. An open prompt is
     * kept rather than stacked.
     */
    public void showPrompt(UpdateInfo info, boolean installNow) {
        if (cancelled || activity.isFinishing()) return;
        if (installNow) {
            startInstall(info, true);
            return;
        }
        if (dialogVisible) return;
        dialogVisible = true;
        String notes = info.notes.isEmpty() ? "包含功能改进和问题修复。" : info.notes;
        String title = info.needs64Bit && info.arch == UpdateInfo.ARCH_64BIT_ONLY
                ? activity.getString(R.string.update_64bit_title)
                : activity.getString(R.string.update_available_title, info.version);
        String message = activity.getString(R.string.update_available_message,
                currentVersionName(activity), info.version, notes);
        if (info.needs64Bit) {
            message += "\n\n" + activity.getString(R.string.update_64bit_notice);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.update_now, new ConfirmClickListener(this, info))
                .setNegativeButton(R.string.update_later, new DismissListener(this))
                .create();
        promptDialog = dialog;
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new BackKeyDismissListener());
        dialog.setOnCancelListener(new CancelListener(this));
        dialog.setOnDismissListener(new DismissListener2(this, dialog));
        dialog.show();
    }

    /** Downloads, verifies and installs info on a thread of its own (UpdateTask 1). */
    public void startInstall(UpdateInfo info, boolean showProgress) {
        if (info == null || cancelled || downloading || activity.isFinishing()) return;
        downloading = true;
        progress = 0;
        status = "downloading";
        statusMessage = "";
        if (showProgress) {
            if (progressDialog != null) progressDialog.dismiss();
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setTitle(activity.getString(R.string.update_available_title, info.version));
            dialog.setMessage("正在下载更新…");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            progressDialog = dialog;
            dialog.show();
        }
        activity.runOnUiThread(new DispatchTask2(this, null, 0));
        new Thread(new UpdateTask(this, info, 1), "update-download").start();
    }

    /**
     * The phone's "install update": the APK already verified goes to the installer again;
     * otherwise the update found by the last check is downloaded.
     */
    public void install() {
        File file = apkFile;
        UpdateInfo info = available;
        if (downloading) return;
        if (file != null && file.isFile() && info != null && file.getName().contains("-" + info.version + ".apk")) {
            new TaskDispatcher(this, file, 2).run();
        } else if (info != null) {
            startInstall(info, true);
        } else {
            new DispatchTask2(this, "没有可安装的更新，请先检查更新", 0).run();
        }
    }

    /** The verified APK is ready: the UI thread hands it to the installer (TaskDispatcher 2). */
    public static void install(AppUpdater updater, File apkFile) {
        updater.apkFile = apkFile;
        updater.progress = 100;
        updater.status = "installing";
        updater.statusMessage = "";
        updater.downloading = false;
        updater.activity.runOnUiThread(new TaskDispatcher(updater, apkFile, 2));
        updater.activity.runOnUiThread(new DispatchTask2(updater, null, 0));
    }

    /**
     * Fetches url into target, reporting percent to the progress dialog (ActionRunnable 0) and
     * whether the length is known (ProgressIndeterminateTask). Stops once the updater is
     * cancelled.
     */
    public static void download(AppUpdater updater, String url, File target) throws IOException {
        HttpURLConnection connection = HttpClientHolder.open(new URL(url));
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "nTv/" + currentVersionName(updater.activity));
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpDownloadException(code);
            long length = -1L;
            String header = connection.getHeaderField("Content-Length");
            if (header != null) {
                try {
                    length = Long.parseLong(header.trim());
                } catch (NumberFormatException ignored) {
                    length = -1L;
                }
            }
            updater.activity.runOnUiThread(new ProgressIndeterminateTask(updater, length));
            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(target);
            long done = 0L;
            try {
                byte[] buffer = new byte[65536];
                int shown = -1;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (updater.cancelled) throw new InterruptedIOException("更新已取消");
                    output.write(buffer, 0, read);
                    done += read;
                    if (length > 0L) {
                        int percent = (int) Math.min(100L, done * 100L / length);
                        if (percent != shown) {
                            shown = percent;
                            updater.progress = percent;
                            updater.activity.runOnUiThread(new ActionRunnable(updater, percent, 0));
                        }
                    }
                }
                output.getFD().sync();
            } finally {
                output.close();
                input.close();
            }
            if (length > 0L && done != length) throw new IOException("下载不完整：" + done + "/" + length);
        } finally {
            connection.disconnect();
        }
    }

    /** True when the file's SHA-256 is the expected hex digest (an empty one never matches). */
    public static boolean verifyChecksum(File file, String expected) throws IOException {
        if (expected == null || expected.length() == 0) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        } finally {
            input.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        return hex.toString().equalsIgnoreCase(expected.trim());
    }

    /** An APK is a zip with an AndroidManifest.xml entry. */
    public static boolean isValidApk(File file) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        FileInputStream input = new FileInputStream(from);
        try {
            FileOutputStream output = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                output.getFD().sync();
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** A short reason for the user: the HTTP status, else the message, else the error's kind. */
    public static String describeError(Exception error) {
        if (error instanceof HttpDownloadException) {
            return "HTTP " + ((HttpDownloadException) error).statusCode;
        }
        String message = error.getMessage();
        return message == null || message.length() == 0 ? error.getClass().getSimpleName() : message;
    }
}
