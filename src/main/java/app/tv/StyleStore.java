package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The web bookmarks: a tree of folders (hasTitle, children in history) and pages, saved as JSON in
 * the preferences under web_bookmarks_v1. Page icons are kept as PNG files beside it.
 */
public final class StyleStore {
    public static final String KEY = "web_bookmarks_v1";

    public final SharedPreferences prefs;
    public final File iconDir;
    public final ArrayList<WebBookmark> roots = new ArrayList<>();

    public StyleStore(Context context) {
        this.prefs = context.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
        this.iconDir = new File(context.getFilesDir(), "web_bookmark_icons");
        try {
            readList(new JSONArray(prefs.getString(KEY, "[]")), roots);
        } catch (JSONException e) {
            roots.clear();
        }
    }

    private static void readList(JSONArray array, List list) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            WebBookmark item = new WebBookmark(o.optString("title", ""), o.optString("url", ""), o.optBoolean("folder", false));
            item.pinned = o.optBoolean("pinned", false);
            JSONArray children = o.optJSONArray("children");
            if (item.hasTitle && children != null) readList(children, item.history);
            list.add(item);
        }
    }

    private static JSONArray writeList(List list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object entry : list) {
            WebBookmark item = (WebBookmark) entry;
            JSONObject o = new JSONObject();
            o.put("title", item.label);
            o.put("url", item.url);
            o.put("folder", item.hasTitle);
            if (item.pinned) o.put("pinned", true);
            if (item.hasTitle) o.put("children", writeList(item.history));
            array.put(o);
        }
        return array;
    }

    public void save() {
        try {
            prefs.edit().putString(KEY, writeList(roots).toString()).apply();
        } catch (JSONException e) {
            // Every value written is a plain string or boolean, so this does not happen.
            throw new IllegalStateException(e);
        }
    }

    /** Collapses runs of white space, e.g. a folder title typed as " My  sites " becomes "My sites". */
    public static String normalize(String title) {
        return title == null ? "" : title.trim().replaceAll("\\s+", " ");
    }

    /**
     * The key a page is bookmarked under: trimmed, without its fragment, with scheme and host in
     * lower case and without the lone "/" path of a bare host.
     */
    public static String normalizeUrl(String url) {
        String value = WebSourceView.canonicalUrl(url);
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return value;
        int hostEnd = value.indexOf(host, scheme.length()) + host.length();
        String rest = value.substring(hostEnd);
        if (rest.equals("/")) rest = "";
        return scheme.toLowerCase(Locale.US) + value.substring(scheme.length(), hostEnd - host.length())
                + host.toLowerCase(Locale.US) + rest;
    }

    /** The page bookmark with this (normalized) address anywhere in list and its folders. */
    public static WebBookmark findBookmark(List list, String url) {
        for (Object entry : list) {
            WebBookmark item = (WebBookmark) entry;
            if (item.hasTitle) {
                WebBookmark found = findBookmark(item.history, url);
                if (found != null) return found;
            } else if (item.url.equals(url)) {
                return item;
            }
        }
        return null;
    }

    /** The folder that holds item; null when item lies at the top level (or is not stored). */
    public WebBookmark findParent(WebBookmark item) {
        return findParent(roots, null, item);
    }

    private static WebBookmark findParent(List list, WebBookmark folder, WebBookmark item) {
        for (Object entry : list) {
            if (entry == item) return folder;
            WebBookmark child = (WebBookmark) entry;
            if (child.hasTitle) {
                WebBookmark found = findParent(child.history, child, item);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List listOf(WebBookmark folder) {
        return folder == null ? roots : folder.history;
    }

    private boolean contains(List list, WebBookmark item) {
        for (Object entry : list) {
            if (entry == item) return true;
            WebBookmark child = (WebBookmark) entry;
            if (child.hasTitle && contains(child.history, item)) return true;
        }
        return false;
    }

    /** Takes item out of the tree (with its children, for a folder) and saves. */
    public boolean remove(WebBookmark item) {
        if (!contains(roots, item)) return false;
        listOf(findParent(item)).remove(item);
        save();
        return true;
    }

    /**
     * Moves item into folder (null = top level) at index and saves. A folder can't go into itself
     * or one of its own folders; then nothing changes and false is returned.
     */
    public boolean move(WebBookmark item, WebBookmark folder, int index) {
        if (!contains(roots, item)) return false;
        if (folder != null && (folder == item || (item.hasTitle && contains(item.history, folder)))) return false;
        if (folder != null && !folder.hasTitle) return false;
        List from = listOf(findParent(item));
        List to = listOf(folder);
        int oldIndex = from.indexOf(item);
        from.remove(oldIndex);
        // Taking the item out of the same list moves the later places up by one.
        if (from == to && oldIndex < index) index--;
        index = Math.max(0, Math.min(index, to.size()));
        to.add(index, item);
        save();
        return true;
    }

    /**
     * Adds a page bookmark at the top level; null when the address is already bookmarked or is
     * empty. save writes the tree at once.
     */
    public WebBookmark addBookmark(String url, String title, boolean save) {
        String key = normalizeUrl(url);
        if (key.length() == 0 || findBookmark(roots, key) != null) return null;
        String label = title == null || title.trim().length() == 0 ? key : title.trim();
        WebBookmark item = new WebBookmark(label, key, false);
        roots.add(item);
        if (save) save();
        return item;
    }

    private File iconFile(String url) {
        return new File(iconDir, AppUtils.hashKey("web-icon", url) + ".png");
    }

    /** Keeps a page's icon for its bookmark; a failed write leaves the bookmark without one. */
    public boolean saveIcon(String url, Bitmap icon) {
        if (!iconDir.isDirectory() && !iconDir.mkdirs()) return false;
        try (FileOutputStream out = new FileOutputStream(iconFile(url))) {
            return icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** The icon saved for url, or null. */
    public Bitmap loadIcon(String url) {
        File file = iconFile(url);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
