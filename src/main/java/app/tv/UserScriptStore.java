package app.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/** The Ku9 JS script folder: safe names, the folder itself, and whole-file reads and writes. */
public final class UserScriptStore {
    /** A plain file name ending in .js: letters, digits, CJK, dot, dash, underscore; no path parts. */
    public static final Pattern pattern = Pattern.compile("(?i)[\\p{L}\\p{N}_\\-][\\p{L}\\p{N}_\\-. ]{0,99}\\.js");

    private UserScriptStore() {
    }

    /** The preferred folder: the app's external files "js" folder, or null when there is no external storage. */
    public static File scriptDirectory(Context context) {
        File external = context.getExternalFilesDir(null);
        return external == null ? null : new File(external, "js");
    }

    /** The folder, created if needed; null when it is null or cannot be made. */
    public static File ensureDirectory(File directory) {
        if (directory == null) return null;
        if (directory.isDirectory() || directory.mkdirs()) return directory;
        return null;
    }

    /** Writes through a temporary file, then renames it over the target. */
    public static void writeFile(File target, byte[] data) throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary, false);
        try {
            output.write(data);
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (target.exists() && !target.delete()) {
            temporary.delete();
            throw new IOException("无法替换 JS 文件");
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("无法保存 JS 文件");
        }
    }

    /** The named file in the folder (name compared without case), or null. */
    public static File findScript(File directory, String name) {
        if (directory == null || name == null) return null;
        File[] files = directory.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.isFile() && file.getName().equalsIgnoreCase(name)) return file;
        }
        return null;
    }

    /**
     * The uploaded script called name: in the preferred folder, else in the app's own "js" folder;
     * null when in neither.
     */
    public static File findScript(Context context, String name) {
        File saved = findScript(scriptDirectory(context), name);
        return saved != null ? saved : findScript(new File(context.getFilesDir(), "js"), name);
    }

    public static String readText(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int length; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            input.close();
        }
    }
}
