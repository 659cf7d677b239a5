package app.tv;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One release offered by the update feed, narrowed to the build this device should install.
 * The feed is a JSON object: versionCode, versionName, notes and builds, an array of
 * {abi, arch, url, sha256, name}; the device's ABIs are tried in their preferred order.
 */
public final class UpdateInfo {
    /** The feed's arch number for a build that exists for 64-bit devices only. */
    public static final int ARCH_64BIT_ONLY = 9;

    public final int versionCode;
    public final String version;
    public final String notes;
    public final String url;
    public final String checksum;
    public final String fileName;
    public final String abi;
    public final int arch;
    /** The offered build is 64-bit while this process runs as 32-bit. */
    public final boolean needs64Bit;

    public UpdateInfo(JSONObject release, JSONObject build) throws JSONException {
        versionCode = release.getInt("versionCode");
        version = release.getString("versionName");
        notes = release.optString("notes", "").trim();
        abi = build.getString("abi");
        arch = build.optInt("arch", 0);
        url = build.getString("url");
        checksum = build.getString("sha256").trim().toLowerCase(Locale.US);
        // Only the last path part of the name is kept, and it always ends in ".apk" so that the
        // version can be put in front of the extension.
        String name = build.optString("name", "");
        if (name.length() == 0) name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.length() == 0 || name.startsWith(".")) name = "update.apk";
        if (!name.toLowerCase(Locale.US).endsWith(".apk")) name = name + ".apk";
        fileName = name.substring(0, name.length() - 4) + ".apk";
        needs64Bit = abi.contains("64") && !System.getProperty("os.arch", "").contains("64");
    }

    /**
     * The release's build for the first of the device's ABIs that the feed offers; an
     * IOException when none fits.
     */
    public static UpdateInfo select(JSONObject release) throws JSONException, IOException {
        JSONArray builds = release.getJSONArray("builds");
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String deviceAbi : abis) {
                for (int i = 0; i < builds.length(); i++) {
                    JSONObject build = builds.getJSONObject(i);
                    if (deviceAbi.equals(build.optString("abi"))) return new UpdateInfo(release, build);
                }
            }
        }
        throw new IOException("更新没有适合本机的安装包");
    }
}
