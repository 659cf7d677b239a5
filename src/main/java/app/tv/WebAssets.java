package app.tv;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.HashSet;

/**
 * The phone page's files shipped under assets/control/, by request path ("/", "/index.html",
 * "/pages/home.html" ...). Filled from the APK's assets the first time it is asked.
 */
public final class WebAssets {
    public static final HashSet<String> paths = new HashSet<>();
    public static volatile boolean loaded;

    private WebAssets() {
    }

    public static void load(AssetManager assets) {
        synchronized (paths) {
        if (loaded) return;
        try {
            collect(assets, "control", "");
            loaded = true;
        } catch (IOException ignored) {
        }
        }
    }

    private static void collect(AssetManager assets, String dir, String prefix) throws IOException {
        String[] names = assets.list(dir);
        if (names == null) return;
        for (String name : names) {
            String[] children = assets.list(dir + "/" + name);
            if (children != null && children.length > 0) {
                collect(assets, dir + "/" + name, prefix + "/" + name);
            } else {
                paths.add(prefix + "/" + name);
            }
        }
    }

    /** Whether a request path names a shipped file; "/" is the index and the two old operation pages map to advanced. */
    public static boolean exists(String path) {
        if (!loaded) {
            MainActivity activity = ActivityHolder.getActivity();
            if (activity != null) load(activity.getAssets());
        }
        synchronized (paths) {
            if ("/".equals(path)) return paths.contains("/index.html");
            if ("/pages/operation.html".equals(path) || "/pages/decoder.html".equals(path)) {
                return paths.contains("/pages/advanced.html");
            }
            return paths.contains(path);
        }
    }
}
