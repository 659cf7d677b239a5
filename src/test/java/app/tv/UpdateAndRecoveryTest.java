/*
 * Holds four independent Robolectric tests. An update check with no address set ends in the error
 * state and shows a toast. ApkFileProvider serves an update-folder file by content URI and refuses
 * outside files, path traversal, unknown roots and write mode. ReceivedApkCleanup deletes a
 * received APK only when a package-added broadcast names the package registered for it.
 * CrashRecoveryService restarts MainActivity when its client's binder dies, but not for a second
 * death soon after a restart, nor once disarmed.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** App update check, the APK provider, the received-APK cleanup and the crash-recovery watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class UpdateAndRecoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateCheckWithoutAddressReportsAnError() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1200);
        // The update action is triggered through a RemoteControlApi built on the activity, and its
        // status JSON is read back the same way.
        RemoteControlApi api = new RemoteControlApi(activity);
        api.handleAction("update");
        // Waits at most 100 × 20 ms = 2 s of simulated time for the check to finish, then 100 ms
        // more for the status and toast.
        for (int i = 0; i < 100 && activity.appUpdater.checking; i++) Start.runFor(20);
        Start.runFor(100);
        JSONObject status = new JSONObject(api.updateStatusJson());
        assertEquals("error", status.getString("state"));
        // The message is also passed as the assertion text so a failure shows what was reported.
        assertTrue(status.getString("message"), status.getString("message").contains("未设置更新地址"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("未设置更新地址"));
        Start.close(controller);
    }

    @Test
    public void apkProviderServesOnlyItsFolders() throws Exception {
        // Registering the provider under AUTHORITY lets the application's ContentResolver reach it
        // for getType.
        ApkFileProvider provider = Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
        File dir = ApkFileProvider.getUpdateDirectory(app);
        dir.mkdirs();
        File apk = new File(dir, "tv.apk");
        Files.write(apk.toPath(), "PK-apk".getBytes(StandardCharsets.UTF_8));
        Uri uri = ApkFileProvider.getUriForFile(app, apk);
        assertEquals("content://app.tv.apk/update/tv.apk", uri.toString());
        assertEquals(ApkFileProvider.APK_TYPE, app.getContentResolver().getType(uri));
        // Read through the descriptor itself: closing a ParcelFileDescriptor needs --add-opens java.io under Java 17.
        try (InputStream in = new FileInputStream(provider.openFile(uri, "r").getFileDescriptor())) {
            assertEquals("PK-apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // 6 is the byte length of "PK-apk".
            assertEquals(6L, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try {
            ApkFileProvider.getUriForFile(app, new File(app.getFilesDir(), "other.apk"));
            fail("a file outside the APK folders has no URI");
        } catch (IOException expected) {
        }
        // Two URIs are refused: one climbing out of the update root with "..", and one under a
        // root the provider does not know.
        for (String bad : new String[]{"content://app.tv.apk/update/..", "content://app.tv.apk/other/tv.apk"}) {
            try {
                provider.openFile(Uri.parse(bad), "r");
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            provider.openFile(uri, "w");
            fail("the provider is read-only");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void receivedApkIsDeletedWhenItsPackageIsInstalled() throws Exception {
        // Sets the static flags to 0 before any register call, so the result does not depend on a
        // value left by another test.
        ReceivedApkCleanup.flags = 0;
        File dir = ApkFileProvider.receiveDirectory(app);
        dir.mkdirs();
        File mine = new File(dir, "sent.apk");
        File other = new File(dir, "other.apk");
        Files.write(mine.toPath(), new byte[]{1});
        Files.write(other.toPath(), new byte[]{2});
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sent";
        ReceivedApkCleanup.register(app, mine, info);
        // The same PackageInfo is reused. Its name changes only after the first register, so each
        // file is tied to the name it had when registered.
        info.packageName = "com.example.other";
        ReceivedApkCleanup.register(app, other, info);
        Start.runFor(300);
        // The broadcast names only com.example.sent, so only sent.apk may go.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sent")));
        for (int i = 0; i < 50 && mine.exists(); i++) Start.runFor(20);
        assertFalse(mine.exists());
        assertTrue(other.exists());
        // The record for the deleted file, keyed by its file name, is removed too.
        assertNull(ReceivedApkCleanup.records(app).getString("sent.apk", null));
    }

    @Test
    public void armedWatchdogRestartsTheAppOnceWhenItsTokenDies() {
        CrashRecoveryService service = Robolectric.buildService(CrashRecoveryService.class).create().get();
        service.onStartCommand(new Intent(CrashRecoveryService.ACTION_ARM), 0, 1);
        CrashRecoveryConnection connection = new CrashRecoveryConnection(app, 1);
        // Binding hands the connection's token to the service; the next assertion checks the
        // service stored it.
        connection.onServiceConnected(new ComponentName(app, CrashRecoveryService.class), service.onBind(new Intent()));
        assertEquals(connection.token, service.clientToken);
        // Clears earlier starts so the next read shows only what binderDied launched.
        shadowOf(app).clearNextStartedActivities();

        service.binderDied();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(CrashRecoveryService.EXTRA_RECOVERED, false));

        service.onStartCommand(new Intent(CrashRecoveryService.ACTION_ARM), 0, 2);
        service.binderDied();
        assertNull("a second death within 30 s is a crash loop", shadowOf(app).getNextStartedActivity());

        // Moving the last restart to 0 puts it far in the past, so in this step only the disarm
        // can stop a restart.
        service.lastRestartAt = 0L;
        service.onStartCommand(new Intent(CrashRecoveryService.ACTION_ARM), 0, 3);
        service.onStartCommand(new Intent(CrashRecoveryService.ACTION_DISARM), 0, 4);
        service.binderDied();
        assertNull("disarmed: no restart", shadowOf(app).getNextStartedActivity());
        // Runs whatever the service posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
