/*
 * Serves the phone management page and its JSON API over plain HTTP/1.1 on the local network.
 * start must run first: it binds a port, loads the web assets, caches the LAN address, then sets
 * running and launches the accept thread whose loop gives each socket to the cached pool. The
 * running flag is shared by the accept loop, open takeover sessions and close, and clearing it
 * ends all of them. Each request closes its connection after one reply, which the static helpers
 * write with Content-Length and Connection: close.
 */
package app.tv;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网管理服务 — 在 9966-9975 中第一个空闲端口上监听; 每个连接交给 TaskDispatcher kind 11
 * 读请求, 再由 dispatchRequest 按路径交给 RemoteControlApi / MainActivity. 接管连接 (首行
 * NTV-TAKEOVER/1) 之后每行一个 JSON 消息.
 */
public final class ManagementServer implements Runnable {
    /**
     * Inclusive range of ten candidate ports, tried in ascending order by start.
     */
    public static final int FIRST_PORT = 9966;
    public static final int LAST_PORT = 9975;

    /**
     * Supplies the activity (assets, settings, UI thread) as well as the API calls that the routes
     * map to.
     */
    public final RemoteControlApi sessionHolder;
    /**
     * A cached pool gives each connection its own thread, so a slow upload or a long takeover
     * session does not hold up other phones; close interrupts them with shutdownNow.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory2("management-request"));
    public ServerSocket serverSocket;
    /**
     * Volatile because the accept thread, pool threads in handleTakeover and the caller of close
     * all read or write it.
     */
    public volatile boolean running;
    /** This device's LAN IPv4 address, or null when there is none. */
    public volatile String host;
    /**
     * Only meaningful once serverSocket is set; getPort reports 0 before that.
     */
    public int port;

    public ManagementServer(RemoteControlApi api) {
        this.sessionHolder = api;
    }

    /** Binds the first free port of 9966-9975 and starts accepting; IOException when none is free. */
    public final void start() throws IOException {
        // Keeps the most recent bind failure, so if all ten ports are taken the thrown exception
        // is the one for port 9975.
        IOException last = null;
        for (int candidate = FIRST_PORT; candidate <= LAST_PORT; candidate++) {
            // A fresh unbound socket per candidate; a failed one is closed right away so nothing
            // stays open for ports that were busy.
            ServerSocket socket = new ServerSocket();
            try {
                // SO_REUSEADDR has to be set before bind to take effect; it lets a port still in
                // TIME_WAIT from an earlier run be bound again.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(candidate));
                serverSocket = socket;
                port = candidate;
                break;
            } catch (IOException e) {
                last = e;
                socket.close();
            }
        }
        // Still null here means every candidate failed to bind.
        if (serverSocket == null) {
            throw last != null ? last : new IOException("no free port");
        }
        // Loaded before the accept thread exists, so the very first page request already finds the
        // assets.
        WebAssets.load(sessionHolder.activity.getAssets());
        // Cached so hostFor can fall back to it when no route to a peer can be found.
        host = findLanAddress();
        // Must be true before the thread starts, or run would see false and exit immediately.
        running = true;
        Thread thread = new Thread(this, "management-server");
        // A daemon thread does not keep the process alive after the app's other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void run() {
        // Local copy so the loop keeps using the socket it started with.
        ServerSocket socket = serverSocket;
        while (running) {
            try {
                Socket client = socket.accept();
                // The accept thread never reads requests itself; kind 11 is the dispatcher task
                // that reads the request on the pool thread.
                executor.execute(new TaskDispatcher(this, client, 11));
            } catch (IOException e) {
                // close makes accept throw; running is already false then, so that expected
                // failure is not logged.
                if (running) Log.w("LocalControlServer", "accept failed", e);
                // Other accept errors are retried; a closed socket would fail on every call, so
                // the loop ends.
                if (socket.isClosed()) break;
            }
        }
        // Also marks the server stopped when the socket closed without close being called.
        running = false;
    }

    public final void close() {
        // Cleared before closing the socket so the accept thread treats the resulting exception as
        // a normal stop.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        // Interrupts request and takeover threads still running on the pool.
        executor.shutdownNow();
    }

    public final int getPort() {
        // 0 means the server has not bound a port.
        return serverSocket == null ? 0 : port;
    }

    /** The address a phone on the LAN opens, e.g. http://192.168.1.20:9966/; null without a LAN address. */
    public final String getLocalAddress() {
        // Looked up again on each call so a changed Wi-Fi address is picked up; the cached host is
        // only overwritten with a found address.
        String address = findLanAddress();
        if (address != null) host = address;
        if (address == null || getPort() == 0) return null;
        return "http://" + address + ":" + port + "/";
    }

    /** The management page's URL (the local address plus index.html); null without a LAN address. */
    public final String baseUrl() {
        String address = getLocalAddress();
        return address == null ? null : address + "index.html";
    }

    /**
     * The local address that reaches the given peer (a cast host URL such as http://10.0.0.5:9966),
     * found by routing a UDP socket toward it; "" when there is no peer or no route.
     */
    public final String hostFor(String peerUrl) {
        if (peerUrl == null || peerUrl.length() == 0) return "";
        String peerHost;
        try {
            // A malformed URL gives null through the catch and ends in "".
            peerHost = new URI(peerUrl).getHost();
        } catch (Exception e) {
            peerHost = null;
        }
        if (peerHost == null || peerHost.length() == 0) return "";
        DatagramSocket probe = null;
        try {
            // Connecting a UDP socket sends no packet; it only makes the system choose a route, so
            // any port works here.
            probe = new DatagramSocket();
            probe.connect(InetAddress.getByName(peerHost), 9);
            InetAddress local = probe.getLocalAddress();
            if (local != null && !local.isAnyLocalAddress()) return local.getHostAddress();
        } catch (IOException e) {
            // falls through to the LAN address
        } finally {
            if (probe != null) probe.close();
        }
        // Read once because another thread may update host.
        String lan = host;
        return lan == null ? "" : lan;
    }

    /** The first site-local IPv4 address of an interface that is up, or null. */
    public static String findLanAddress() {
        try {
            // getNetworkInterfaces can return null when the device has no interfaces, and
            // Collections.list then throws the NullPointerException caught below.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String fallback = null;
            for (NetworkInterface item : interfaces) {
                if (!item.isUp() || item.isLoopback()) continue;
                for (InetAddress address : Collections.list(item.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
                    // A private range address (10/8, 172.16/12, 192.168/16) wins at once.
                    if (address.isSiteLocalAddress()) return address.getHostAddress();
                    // Otherwise the first other IPv4 address is kept, skipping 169.254.x.x
                    // link-local ones that a phone could not reach.
                    if (fallback == null && !address.isLinkLocalAddress()) fallback = address.getHostAddress();
                }
            }
            return fallback;
        } catch (SocketException | NullPointerException e) {
            return null;
        }
    }

    // ---- takeover session -------------------------------------------------------------------

    /**
     * A controller took this device over: each following line is a JSON message for
     * MainActivity.handleReceiverMessage; each is answered with one JSON line.
     */
    public final void handleTakeover(Socket socket, InputStream input) throws IOException {
        // No read timeout, so an idle controller stays connected until it disconnects or the
        // server stops.
        socket.setSoTimeout(0);
        OutputStream output = socket.getOutputStream();
        // Kind 1 of this adapter is the one that receives takeover messages.
        JsonMessageListener listener = new ViewListenerAdapter(this, 1);
        // The greeting line is sent before any message is read, so the controller knows the
        // protocol version first.
        output.write("{\"ok\":true,\"protocol\":1}\n".getBytes("UTF-8"));
        output.flush();
        while (running) {
            String line = readLine(input);
            // null means the controller closed the connection.
            if (line == null) break;
            // Blank lines get no reply; every other line gets exactly one, so replies stay in step
            // with messages.
            if (line.trim().length() == 0) continue;
            String reply;
            try {
                listener.onMessage(new JSONObject(line));
                reply = "{\"ok\":true}";
            } catch (Exception e) {
                // Bad JSON or a failing handler becomes an ok:false line; the session itself
                // carries on.
                reply = new String(jsonBody(e.getMessage() == null ? "接管消息无效" : e.getMessage()), "UTF-8");
            }
            output.write((reply + "\n").getBytes("UTF-8"));
            output.flush();
        }
    }

    // ---- routing ------------------------------------------------------------------------------

    public final void dispatchRequest(String method, String path, Socket socket, byte[] body) throws Exception {
        // Only the route is matched; the query stays in path for queryParam, e.g.
        // "/api/state?page=2" gives route "/api/state".
        String route = path.split("\\?", 2)[0];
        RemoteControlApi api = sessionHolder;
        MainActivity activity = api.activity;
        // HEAD is handled the same as GET.
        boolean get = "GET".equals(method) || "HEAD".equals(method);
        boolean post = "POST".equals(method);
        String json = "application/json; charset=utf-8";
        // Everything outside /api/ is a static page asset and only GET or HEAD may fetch it.
        if (!route.startsWith("/api/")) {
            if (!get) {
                sendResponse(socket, 405, json, jsonBody("不支持的请求方法"));
                return;
            }
            // "/index.html" becomes the asset name "index.html".
            String asset = route.startsWith("/") ? route.substring(1) : route;
            // A path containing ".." anywhere is answered with 404 and is never passed to the
            // loader.
            if (asset.contains("..")) {
                sendResponse(socket, 404, json, jsonBody("网页资源不存在"));
                return;
            }
            DataPayload page;
            try {
                page = api.loadWebResource(asset);
            } catch (IllegalArgumentException | IOException e) {
                sendResponse(socket, 404, json, jsonBody(e.getMessage() == null ? "网页资源不存在" : e.getMessage()));
                return;
            }
            sendPayload(socket, page);
            return;
        }
        String result;
        // Branches that set result share the 200 JSON reply at the end; branches that stream a
        // payload send it themselves and return.
        if (get && "/api/state".equals(route)) {
            result = api.stateJson(queryParam(path, "page"));
        } else if (get && "/api/channels".equals(route)) {
            result = api.channelsJson(queryParam(path, "source"));
        } else if (get && "/api/playlist".equals(route)) {
            sendPayload(socket, api.fetchPlaylist(queryParam(path, "url")));
            return;
        } else if (post && "/api/settings".equals(route)) {
            result = activity.applySettings(bodyJson(body));
        } else if (post && "/api/playlist/import".equals(route)) {
            result = api.importBookmarks(body, queryParam(path, "name"), queryParam(path, "file"));
        } else if (post && "/api/playlist/merged".equals(route)) {
            result = api.importMergedPlaylist(bodyJson(body));
        } else if (post && route.startsWith("/api/ku9/script/upload")) {
            result = api.saveUserScript(body, queryParam(path, "name"));
        } else if (post && "/api/userscript".equals(route)) {
            // buildUserScript returns JSON text; a missing "script" object makes getJSONObject
            // throw, and the exception leaves dispatchRequest for the caller to answer.
            JSONObject parsed = new JSONObject(RemoteControlApi.buildUserScript(bodyJson(body)));
            JSONObject script = parsed.getJSONObject("script");
            result = new JSONObject().put("ok", true).put("replaced", activity.importUserScript(script))
                    .put("script", script).put("warnings", parsed.optJSONArray("warnings")).toString();
        } else if (post && "/api/apk/upload".equals(route)) {
            result = api.receiveApk(body, queryParam(path, "deviceId"), queryParam(path, "name"));
        } else if (post && "/api/apk/send".equals(route)) {
            result = api.uploadApkToTv(body, queryParam(path, "receiver"), queryParam(path, "name"));
        } else if ("/api/radio-ui".equals(route)) {
            result = post ? RadioUiLoader.switchUi(activity, bodyJson(body)) : RadioUiLoader.buildStateJson(activity);
        } else if (post && "/api/tv-ui".equals(route)) {
            String style = bodyJson(body).optString("style", "");
            // An empty style is raised as JSONException, so it reaches the caller like a malformed
            // body.
            if (style.length() == 0) throw new JSONException("请选择界面主题");
            api.handleAction("style:" + style);
            result = new JSONObject().put("ok", true).toString();
        } else if (post && "/api/control".equals(route)) {
            result = api.controlPlayback(bodyJson(body));
        } else if (post && "/api/media".equals(route)) {
            result = api.mediaControl(bodyJson(body));
        } else if (post && "/api/mouse".equals(route)) {
            result = activity.handleMouseCommand(bodyJson(body));
        } else if (post && "/api/action".equals(route)) {
            String action = bodyJson(body).optString("action", "");
            if (action.length() == 0) throw new JSONException("未知的操作");
            // The action is only queued on the UI thread; the ok reply does not wait for it to
            // finish.
            activity.runOnUiThread(new UiAction(api, action));
            result = new JSONObject().put("ok", true).toString();
        } else if (get && "/api/update".equals(route)) {
            result = api.updateStatusJson();
        } else if (get && "/api/recording/playlist".equals(route)) {
            sendPayload(socket, api.recordingResource(null));
            return;
        } else if (get && route.startsWith("/api/recording/resource/")) {
            sendPayload(socket, api.recordingResource(route.substring("/api/recording/resource/".length())));
            return;
        } else if (get && "/api/recording/screenshot".equals(route)) {
            sendPayload(socket, api.captureScreenshot("1".equals(queryParam(path, "fresh"))));
            return;
        } else if (get && "/api/browser/download".equals(route)) {
            long id;
            try {
                // A missing id makes parseLong(null) throw NumberFormatException too, so both
                // cases give the same IOException.
                id = Long.parseLong(queryParam(path, "id"));
            } catch (NumberFormatException e) {
                throw new IOException("下载任务编号无效");
            }
            sendPayload(socket, api.downloadImage(id));
            return;
        } else {
            // A known route with the wrong method also ends here with 404, not 405.
            sendResponse(socket, 404, json, jsonBody("未知的接口"));
            return;
        }
        // A handler returning null still answers {"ok":true}.
        sendResponse(socket, 200, json, (result == null ? "{\"ok\":true}" : result).getBytes("UTF-8"));
    }

    /** Runs one page action (RemoteControlApi.handleAction) on the main thread. */
    public static final class UiAction implements Runnable {
        public final RemoteControlApi api;
        public final String action;

        public UiAction(RemoteControlApi api, String action) {
            this.api = api;
            this.action = action;
        }

        @Override
        public void run() {
            api.handleAction(action);
        }
    }

    public static JSONObject bodyJson(byte[] body) throws JSONException, UnsupportedEncodingException {
        // A null or whitespace-only body becomes an empty object, so handlers read optional fields
        // with their defaults.
        String text = body == null ? "" : new String(body, "UTF-8").trim();
        return text.length() == 0 ? new JSONObject() : new JSONObject(text);
    }

    // ---- HTTP helpers -------------------------------------------------------------------------

    /** One line without its CR LF; null at the end of the stream before any byte. Lines stop at 16 KiB. */
    public static String readLine(InputStream input) throws IOException {
        // Bytes are read one at a time so nothing past the newline is consumed and a following
        // body remains in the stream.
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        boolean any = false;
        while ((c = input.read()) != -1) {
            any = true;
            if (c == '\n') break;
            // Checked before writing: 16384 bytes are accepted and the next non-newline byte
            // throws.
            if (line.size() >= 16384) throw new IOException("请求行过长");
            line.write(c);
        }
        // Separates an empty line ("\n" gives "") from end of stream (null); a last line without a
        // newline is still returned.
        if (!any) return null;
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        // Only one trailing CR is dropped, e.g. "GET / HTTP/1.1\r" gives "GET / HTTP/1.1".
        if (length > 0 && bytes[length - 1] == '\r') length--;
        return new String(bytes, 0, length, "UTF-8");
    }

    /** A chunked request body, at most limit bytes. */
    public static byte[] readChunked(InputStream input, int limit) throws IOException {
        // Each chunk is a hex size line, that many bytes, then a line break; a size of 0 ends the
        // body.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while (true) {
            String sizeLine = readLine(input);
            if (sizeLine == null) throw new IOException("分块请求不完整");
            // Chunk extensions after ';' are ignored, e.g. "1a;x=y" gives 0x1a = 26 bytes.
            int semicolon = sizeLine.indexOf(';');
            String hex = (semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim();
            long size;
            try {
                size = Long.parseLong(hex, 16);
            } catch (NumberFormatException e) {
                throw new IOException("分块长度无效");
            }
            if (size == 0) {
                // Trailer lines up to the empty line.
                String trailer;
                do {
                    // Trailer lines are read and discarded until a blank line or end of stream.
                    trailer = readLine(input);
                } while (trailer != null && trailer.length() > 0);
                return body.toByteArray();
            }
            // The limit applies to the running total: with limit 100 and 80 bytes collected, a
            // 30-byte chunk is refused before any of it is read.
            if (size < 0 || body.size() + size > limit) throw new IOException("请求内容超过设备可安全处理的大小");
            long remaining = size;
            while (remaining > 0) {
                // Reads never go past the current chunk, so the next size line stays in the
                // stream.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("分块请求不完整");
                body.write(buffer, 0, read);
                remaining -= read;
            }
            // Consumes the line break after the chunk data without checking it.
            readLine(input);
        }
    }

    /** The URL-decoded value of a query parameter, or null. */
    public static String queryParam(String path, String name) {
        int question = path.indexOf('?');
        // A path without '?' has no parameters.
        if (question < 0) return null;
        for (String pair : path.substring(question + 1).split("&")) {
            int equals = pair.indexOf('=');
            // A pair without '=' such as "fresh" matches with the value "".
            String key = equals >= 0 ? pair.substring(0, equals) : pair;
            try {
                // Keys are decoded before comparing, and the first matching pair wins.
                if (name.equals(URLDecoder.decode(key, "UTF-8"))) {
                    return equals >= 0 ? URLDecoder.decode(pair.substring(equals + 1), "UTF-8") : "";
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape such as "%zz" makes the whole lookup return null.
                return null;
            }
        }
        return null;
    }

    /** {"ok":false,"message":...} as UTF-8 bytes. */
    public static byte[] jsonBody(String message) {
        try {
            // org.json drops a key put with a null value, so a null message yields {"ok":false}.
            return new JSONObject().put("ok", false).put("message", message).toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // Fallback text when building the object fails.
            return "{\"ok\":false}".getBytes();
        }
    }

    /**
     * Unlisted codes below 500 get the generic phrase, e.g. 401 becomes "401 Status".
     */
    public static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            case 416: return "Range Not Satisfiable";
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    public static void sendResponse(Socket socket, int status, String contentType, byte[] body) throws IOException {
        sendResponse(socket, status, contentType, body, null);
    }

    public static void sendResponse(Socket socket, int status, String contentType, byte[] body, String fileName) throws IOException {
        StringBuilder head = new StringBuilder();
        // Content-Length together with Connection: close lets the client read exactly the body and
        // then expect the socket to close.
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        head.append("Access-Control-Allow-Origin: http://").append(socket.getLocalAddress().getHostAddress())
                .append(':').append(socket.getLocalPort()).append("\r\n");
        if (fileName != null && fileName.length() > 0) {
            // filename* carries the name percent-encoded; URLEncoder turns spaces into '+', so
            // they are rewritten, e.g. "my file.ts" becomes "my%20file.ts".
            head.append("Content-Disposition: attachment; filename*=UTF-8''")
                    .append(java.net.URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream output = socket.getOutputStream();
        output.write(head.toString().getBytes("UTF-8"));
        output.write(body);
        output.flush();
    }

    /** A DataPayload: its charset slot carries a download file name when there is one. */
    public static void sendPayload(Socket socket, DataPayload payload) throws IOException {
        // A null or empty charset adds no Content-Disposition header.
        sendResponse(socket, 200, payload.mimeType, payload.data, payload.charset);
    }

    /** Relays a media download: status, length, range and type headers, then the body. */
    public static void sendStream(Socket socket, MediaResponse media) throws IOException {
        try {
            // Asking for the status makes the upstream connection send its request if it has not
            // already.
            int status = media.connection.getResponseCode();
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            String type = media.connection.getContentType();
            head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
            for (String name : new String[]{"Content-Length", "Content-Range", "Accept-Ranges", "ETag", "Last-Modified"}) {
                String value = media.connection.getHeaderField(name);
                // Values holding CR or LF are dropped so an upstream value cannot split into extra
                // header lines.
                if (value != null && value.indexOf('\r') < 0 && value.indexOf('\n') < 0) {
                    head.append(name).append(": ").append(value).append("\r\n");
                }
            }
            // Always sent as an attachment; MediaResponse guarantees a non-empty name.
            head.append("Content-Disposition: attachment; filename*=UTF-8''")
                    .append(java.net.URLEncoder.encode(media.fileName, "UTF-8").replace("+", "%20")).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream output = socket.getOutputStream();
            output.write(head.toString().getBytes("UTF-8"));
            // For 400 and above the upstream error body is relayed; it may be null, and then only
            // the headers go out.
            InputStream input = status >= 400 ? media.connection.getErrorStream() : media.connection.getInputStream();
            if (input != null) {
                try {
                    byte[] buffer = new byte[65536];
                    // Copied 64 KiB at a time until the upstream stream ends.
                    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                } finally {
                    input.close();
                }
            }
            output.flush();
        } finally {
            // The upstream connection is released even when writing to the phone fails.
            media.connection.disconnect();
        }
    }
}
