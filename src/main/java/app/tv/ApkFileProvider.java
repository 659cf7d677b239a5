package app.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Read-only provider (authority app.tv.apk) that hands the package installer the APKs the app
 * keeps: downloaded updates under "update/" and APKs sent from the phone under "received/".
 */
public final class ApkFileProvider extends ContentProvider {
    public static final String AUTHORITY = "app.tv.apk";
    public static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The app's external cache is used first, since before API 24 the installer is given a file
     * URI and must be able to read the file itself. From API 24 the provider serves it, so the
     * internal cache stands in when no external storage is mounted. Null when neither exists.
     */
    public static File baseDirectory(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null && Build.VERSION.SDK_INT >= 24) base = context.getCacheDir();
        return base;
    }

    public static File getUpdateDirectory(Context context) {
        File base = baseDirectory(context);
        return base == null ? null : new File(base, "update");
    }

    public static File receiveDirectory(Context context) {
        File base = baseDirectory(context);
        return base == null ? null : new File(base, "received");
    }

    /** content://app.tv.apk/&lt;update|received&gt;/&lt;name&gt; for a file in one of the two directories. */
    public static Uri getUriForFile(Context context, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        File update = getUpdateDirectory(context);
        File received = receiveDirectory(context);
        String dir;
        if (update != null && update.getCanonicalFile().equals(parent)) {
            dir = "update";
        } else if (received != null && received.getCanonicalFile().equals(parent)) {
            dir = "received";
        } else {
            throw new IOException("文件不在安装包目录中：" + file);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(dir).appendPath(file.getName()).build();
    }

    /** The file a URI names, only inside the two directories and without any path tricks. */
    public File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        Context context = getContext();
        if (context == null || segments.size() != 2) throw new FileNotFoundException(String.valueOf(uri));
        String name = segments.get(1);
        File dir = "update".equals(segments.get(0)) ? getUpdateDirectory(context)
                : "received".equals(segments.get(0)) ? receiveDirectory(context) : null;
        if (dir == null || name.length() == 0 || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(dir, name);
        if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.endsWith(".apk") ? APK_TYPE : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && !"r".equals(mode)) throw new FileNotFoundException("只读：" + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Display name and size, the two columns the installer asks for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
