package app.tv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP to the takeover controller (the phone whose session this TV plays, at castHostUrl): its
 * channel catalog, and the resolving of one of its channel sources to a playable stream. When the
 * session moves to another controller (switchRoute), source URLs that still name the previous
 * controller are sent to the new one.
 */
public final class HttpHelper {
    /** Previous controller URL -> the controller that took over from it. */
    public final HashMap<String, String> routes = new HashMap<String, String>();

    /** "http(s)://host[:port]" without path or trailing '/', lower-case scheme; "" when not such a URL. */
    public static String normalizeHostUrl(String url) {
        String text = url == null ? "" : url.trim();
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (!isValid(text)) {
            return "";
        }
        try {
            URL parsed = new URL(text);
            return parsed.getProtocol().toLowerCase(Locale.US) + "://" + parsed.getHost()
                    + (parsed.getPort() >= 0 ? ":" + parsed.getPort() : "");
        } catch (IOException e) {
            return "";
        }
    }

    /** An http or https URL with a host. */
    public static boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        try {
            String host = new URL(url.trim()).getHost();
            return host != null && host.length() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The controller's channel list: GET hostUrl/api/takeover/catalog, answered with
     * {"ok": true, "groups": [{"name", "type", "channels": [{"number", "name", "streamId", "urls",
     * "yangshipinPid", "yangshipinStreamId", "yangshipinMaxDefinition", "epgId", "logoUrl",
     * "subtitleUrls", "catchup", "radio", "catalogSource"}]}]} (the keys of a channel snapshot).
     * Relative source URLs are taken against hostUrl.
     */
    public static ChannelGroup[] fetchCatalog(String hostUrl) throws IOException, JSONException {
        String base = normalizeHostUrl(hostUrl);
        if (base.length() == 0) {
            throw new IOException("接管端地址无效");
        }
        JSONObject reply = new JSONObject(request(base + "/api/takeover/catalog", 8000, 20000));
        if (!reply.optBoolean("ok", true)) {
            throw new IOException(reply.optString("message", "接管端频道列表不可用"));
        }
        JSONArray groupArray = reply.getJSONArray("groups");
        ArrayList<ChannelGroup> groups = new ArrayList<ChannelGroup>();
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject group = groupArray.getJSONObject(i);
            JSONArray channelArray = group.optJSONArray("channels");
            ArrayList<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
            for (int j = 0; channelArray != null && j < channelArray.length(); j++) {
                JSONObject item = channelArray.getJSONObject(j);
                JSONArray urlArray = item.optJSONArray("urls");
                ArrayList<String> urls = new ArrayList<String>();
                for (int k = 0; urlArray != null && k < urlArray.length(); k++) {
                    String source = urlArray.optString(k, "").trim();
                    if (source.length() > 0) {
                        urls.add(source.startsWith("/") ? base + source : source);
                    }
                }
                String name = item.optString("name", "").trim();
                ChannelInfo2 channel = new ChannelInfo2(item.optString("number", String.valueOf(j + 1)),
                        name.length() > 0 ? name : String.valueOf(j + 1), emptyToNull(item.optString("streamId", "")),
                        urls.toArray(new String[urls.size()]), emptyToNull(item.optString("yangshipinPid", "")),
                        emptyToNull(item.optString("yangshipinStreamId", "")),
                        emptyToNull(item.optString("yangshipinMaxDefinition", "")), emptyToNull(item.optString("epgId", "")));
                channels.add(channel.withLogo(item.optString("logoUrl", "")).withSubtitles(item.optString("subtitleUrls", ""))
                        .withRadio(item.optBoolean("radio", false)).withCatchup(item.optString("catchup", ""))
                        .withCatalogSource(item.optInt("catalogSource", -1)));
            }
            groups.add(new ChannelGroup(group.optString("name", ""), group.optInt("type", 3),
                    channels.toArray(new ChannelInfo2[channels.size()]), base, group.optString("cover", null)));
        }
        return groups.toArray(new ChannelGroup[groups.size()]);
    }

    /** From now on sources of previousHostUrl (and of those it had taken over from) go to hostUrl. */
    public synchronized void switchRoute(String previousHostUrl, String hostUrl) {
        String from = normalizeHostUrl(previousHostUrl);
        String to = normalizeHostUrl(hostUrl);
        if (from.length() == 0 || to.length() == 0 || from.equalsIgnoreCase(to)) {
            return;
        }
        for (Map.Entry<String, String> route : routes.entrySet()) {
            if (route.getValue().equalsIgnoreCase(from)) {
                route.setValue(to);
            }
        }
        routes.remove(to);
        routes.put(from, to);
    }

    /** url with a previous controller's address replaced by the one now serving the session. */
    public synchronized String route(String url) {
        for (Map.Entry<String, String> route : routes.entrySet()) {
            String from = route.getKey();
            if (url.regionMatches(true, 0, from, 0, from.length())
                    && (url.length() == from.length() || url.charAt(from.length()) == '/' || url.charAt(from.length()) == '?')) {
                return route.getValue() + url.substring(from.length());
            }
        }
        return url;
    }

    /**
     * Has the controller resolve one channel source: GET the source URL (routed) with
     * receiverHost=castHost (the address by which the controller reaches this TV), answered with
     * {"url", "rtspTransport", "stream"}. The result carries the playable URL, the RTSP
     * transport ("udp" or "tcp") and the stream key (castDeviceId), which the controller's cursor
     * messages name as "stream".
     */
    public BitmapFuture loadBitmap(String url, String castHost) throws IOException, JSONException {
        String target = route(url);
        target = target + (target.indexOf('?') < 0 ? "?" : "&") + "receiverHost=" + URLEncoder.encode(castHost, "UTF-8");
        JSONObject reply = new JSONObject(request(target, 8000, 20000));
        if (!reply.optBoolean("ok", true)) {
            throw new IOException(reply.optString("message", "手机未返回播放地址"));
        }
        String playUrl = reply.optString("url", "").trim();
        if (playUrl.length() == 0) {
            throw new IOException("手机未返回播放地址");
        }
        return new BitmapFuture(playUrl, reply.optString("rtspTransport", "tcp"), reply.optString("stream", ""));
    }

    private static String request(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("接管端请求失败：HTTP " + code);
            }
            return new String(PlaylistRepository.readFully(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
