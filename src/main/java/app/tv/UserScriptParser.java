/*
 * Validates an https address, downloads the body under a byte cap, decodes it as UTF-8 and passes
 * the text to parseSource, with a fallback name taken from the address by nameFromUrl; a script
 * that arrives as a file can go to parseSource directly. parseSource scans the text line by line,
 * reads header entries only between the first opening and closing markers, keeps the first @name,
 * @version and @description, and collects every non-empty @match or @include. Everything is static
 * and works on its arguments alone, so calls may come from any thread in any order.
 */
package app.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a UserScript for installing: downloads it (fromUrl) or takes its text (parseSource), reads
 * the "// ==UserScript==" header and answers {script: {name, version, description, matches,
 * source, installUrl}, warnings: [...]}. The script object is what MainActivity.importUserScript
 * and the install dialog (TaskDispatcher 16) read; warnings name the header lines the app's
 * script runner does not honour.
 */
public final class UserScriptParser {
    /** The same limits the stored script list has (MainActivity.normalizeScripts). */
    public static final int MAX_SOURCE_LENGTH = 262144;
    public static final int MAX_URL_LENGTH = 4096;
    /**
     * Counts raw bytes, four times MAX_SOURCE_LENGTH, so a download can pass here and still be
     * refused by parseSource, which counts characters: a 300000-byte ASCII file downloads but
     * fails the 262144 check.
     */
    public static final int MAX_DOWNLOAD_BYTES = 1048576;

    private UserScriptParser() {
    }

    /** Downloads the script at an https address and parses it; the address becomes its installUrl. */
    public static JSONObject fromUrl(String url) throws IOException, JSONException {
        String installUrl = url == null ? "" : url.trim();
        if (installUrl.length() == 0 || installUrl.length() > MAX_URL_LENGTH
                || !installUrl.toLowerCase(Locale.US).startsWith("https://")) {
            throw new IOException("脚本安装地址无效");
        }
        HttpURLConnection connection = HttpClientHolder.open(new URL(installUrl));
        byte[] data;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "text/javascript, application/javascript, text/plain, */*");
            int code = connection.getResponseCode();
            // Any reply outside 2xx fails here, including a 3xx that was not followed.
            if (code < 200 || code >= 300) throw new IOException("脚本下载失败：HTTP " + code);
            // A redirect to plain http is not followed into the installed script.
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new IOException("脚本安装地址无效");
            }
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The check runs before writing, so data never exceeds the cap: exactly
                    // 1048576 bytes pass, while the read that would reach 1048577 throws.
                    if (output.size() + read > MAX_DOWNLOAD_BYTES) throw new IOException("脚本文件过大");
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            } finally {
                input.close();
            }
        } finally {
            // Also runs when the size check or the scheme check throws.
            connection.disconnect();
        }
        return parseSource(new String(data, "UTF-8"), nameFromUrl(installUrl), installUrl);
    }

    /**
     * Parses script text. fallbackName is used when the header has no @name; installUrl is kept
     * as given ("" for a script that came as a file).
     */
    public static JSONObject parseSource(String source, String fallbackName, String installUrl)
            throws IOException, JSONException {
        String text = source == null ? "" : source;
        // The byte-order mark is removed before the empty check, so a file holding only a BOM
        // counts as empty.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
        if (text.trim().length() == 0) throw new IOException("脚本内容为空");
        // Measured in UTF-16 characters, so non-ASCII text can be more than 256KB of bytes and
        // still pass.
        if (text.length() > MAX_SOURCE_LENGTH) throw new IOException("单个脚本不能超过 256KB");

        String name = "";
        String version = "";
        String description = "";
        JSONArray matches = new JSONArray();
        JSONArray warnings = new JSONArray();
        boolean inHeader = false;
        boolean headerFound = false;
        // Dropping "\r" lets CRLF lines match the markers exactly.
        for (String line : text.replace("\r", "").split("\n", -1)) {
            String trimmed = line.trim();
            if ("// ==UserScript==".equals(trimmed)) {
                inHeader = true;
                headerFound = true;
                continue;
            }
            // A closing marker seen before any opening one is skipped; once the first header
            // closes, scanning stops, so a second header block is ignored. A header that never
            // closes lets the rest of the file be read for "// @" lines.
            if ("// ==/UserScript==".equals(trimmed)) {
                if (inHeader) break;
                continue;
            }
            if (!inHeader || !trimmed.startsWith("// @")) continue;
            String entry = trimmed.substring(3).trim();
            int space = indexOfSpace(entry);
            String key = (space < 0 ? entry : entry.substring(0, space)).toLowerCase(Locale.US);
            String value = space < 0 ? "" : entry.substring(space).trim();
            if ("@name".equals(key)) {
                if (name.length() == 0) name = value;
            } else if ("@version".equals(key)) {
                if (version.length() == 0) version = value;
            } else if ("@description".equals(key)) {
                if (description.length() == 0) description = value;
            } else if ("@match".equals(key) || "@include".equals(key)) {
                // @include is stored like @match; duplicates are kept.
                if (value.length() > 0) matches.put(value);
            } else if ("@require".equals(key)) {
                warnings.put("不会加载外部依赖 @require：" + value);
            } else if ("@resource".equals(key)) {
                warnings.put("不会加载外部资源 @resource：" + value);
            } else if ("@grant".equals(key)) {
                // Only "@grant none", in any case, or an empty @grant raises no warning.
                if (value.length() > 0 && !"none".equalsIgnoreCase(value)) {
                    warnings.put("不提供脚本管理器接口 " + value);
                }
            }
        }
        // A missing header is only a warning; the script is still returned under the fallback
        // name.
        if (!headerFound) warnings.put("脚本没有 UserScript 元数据头");

        if (name.length() == 0) name = fallbackName == null || fallbackName.trim().length() == 0 ? "导入的脚本" : fallbackName.trim();
        // Name and version are cut to 80 characters; description is kept whole.
        if (name.length() > 80) name = name.substring(0, 80);
        if (version.length() > 80) version = version.substring(0, 80);

        JSONObject script = new JSONObject()
                .put("name", name)
                .put("version", version)
                .put("description", description)
                .put("matches", matches)
                .put("source", text)
                .put("installUrl", installUrl == null ? "" : installUrl.trim());
        return new JSONObject().put("script", script).put("warnings", warnings);
    }

    /** The file name of the address without ".user.js" / ".js", decoded; "" when there is none. */
    public static String nameFromUrl(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("(?i)(?:\\.user)?\\.js$", "");
        try {
            // A malformed escape such as "%zz" throws IllegalArgumentException, and the undecoded
            // name is kept; "+" also decodes to a space.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        return name.trim();
    }

    /**
     * Any Unicode whitespace ends the key, so a tab between key and value splits as a space does.
     */
    private static int indexOfSpace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) return i;
        }
        return -1;
    }
}
