package app.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests from this app's management page to nTv on another TV (its management server, e.g.
 * http://192.168.1.20:9966): RemoteControlApi.uploadApkToTv reads its /api/state first.
 */
public final class TvCastClient {

    /**
     * "http(s)://host:port" of a TV as the user typed it: a bare address gets "http://", and a URL
     * without a port gets the management server's first port. "" when it names no host.
     */
    public static String normalizeBaseUrl(String url) {
        String text = url == null ? "" : url.trim();
        if (text.length() == 0) return "";
        if (!text.contains("://")) text = "http://" + text;
        String base = HttpHelper.normalizeHostUrl(text);
        if (base.length() == 0) return "";
        try {
            if (new URL(base).getPort() < 0) base = base + ":" + ManagementServer.FIRST_PORT;
        } catch (IOException e) {
            return "";
        }
        return base;
    }

    /**
     * Sends body (JSON text, or null for none) with the given method and returns the JSON reply.
     * A reply outside 2xx is an IOException with the TV's "message" when it sends one.
     */
    public static JSONObject requestJson(String url, String method, String body, int connectTimeout, int readTimeout)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(data);
                } finally {
                    output.close();
                }
            }
            int code = connection.getResponseCode();
            InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            if (input != null) {
                try {
                    byte[] buffer = new byte[16384];
                    for (int length; (length = input.read(buffer)) != -1;) buffered.write(buffer, 0, length);
                } finally {
                    input.close();
                }
            }
            String text = new String(buffered.toByteArray(), "UTF-8");
            if (code < 200 || code >= 300) {
                String message = "电视接口返回 HTTP " + code;
                try {
                    message = new JSONObject(text).optString("message", message);
                } catch (JSONException ignored) {
                }
                throw new IOException(message);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}
