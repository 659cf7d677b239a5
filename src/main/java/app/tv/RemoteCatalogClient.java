package app.tv;

import java.io.IOException;
import java.util.HashMap;

/** What was fetched from the remote (controller) catalog; cleared whenever the catalog URL changes. */
public final class RemoteCatalogClient {
    public final HashMap<String, Object> cache = new HashMap<String, Object>();

    /** "" for an empty URL (remote mode off), else the controller's "scheme://host[:port]". */
    public static String normalizeUrl(String url) throws IOException {
        String text = url == null ? "" : url.trim();
        if (text.length() == 0) {
            return "";
        }
        String normalized = HttpHelper.normalizeHostUrl(text);
        if (normalized.length() == 0) {
            throw new IOException("远程频道列表地址无效");
        }
        return normalized;
    }
}
