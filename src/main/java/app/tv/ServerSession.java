/*
 * Runs the TV side's UDP remote-control channel: start binds a datagram socket on port and hands
 * it to a daemon thread that reads each datagram as one UTF-8 JSON command. "cursor" commands go
 * to MainActivity.handleReceiverMessage, all others to the activity's handleMouseCommand, and
 * every command gets one JSON datagram reply to its sender. close sets the volatile flag and
 * closes the socket, which makes a blocked receive throw and ends the loop.
 */
package app.tv;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.json.JSONObject;

/**
 * 电视端的 UDP 遥控通道 — 绑定与管理服务相同的端口号, 每个数据报是一条 JSON 指令:
 * type "cursor" 交给 MainActivity.handleReceiverMessage (投屏光标), 其余交给飞鼠
 * handleMouseCommand; 每条都以一条 JSON 数据报回复发送方.
 */
public final class ServerSession implements Runnable {
    public final int port;
    public DatagramSocket socket;
    public volatile boolean closed;

    public ServerSession(int port) {
        this.port = port;
    }

    public final void start() throws SocketException {
        // Created unbound so address reuse can be switched on before the bind, which is the only
        // point where it takes effect.
        DatagramSocket bound = new DatagramSocket(null);
        bound.setReuseAddress(true);
        bound.bind(new InetSocketAddress(port));
        socket = bound;
        Thread thread = new Thread(this, "remote-control-udp");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void run() {
        // One buffer serves every datagram; a datagram longer than 4096 bytes is cut to it, and a
        // fresh packet each round resets the readable length.
        byte[] buffer = new byte[4096];
        DatagramSocket s = socket;
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                // A receive error after close ends the thread; any other error just waits for the
                // next datagram.
                if (closed || s.isClosed()) break;
                continue;
            }
            String reply;
            try {
                JSONObject message = new JSONObject(new String(buffer, 0, packet.getLength(), "UTF-8"));
                MainActivity activity = ActivityHolder.getActivity();
                if (activity == null || activity.isFinishing()) {
                    reply = new String(ManagementServer.jsonBody("电视端已关闭"), "UTF-8");
                } else if ("cursor".equals(message.optString("type"))) {
                    MainActivity.handleReceiverMessage(activity, message, false);
                    reply = "{\"ok\":true}";
                } else {
                    reply = activity.handleMouseCommand(message);
                }
            } catch (Exception e) {
                // Bad JSON or a failing handler still gets an error reply, with the exception
                // message or a fixed fallback text.
                try {
                    reply = new String(ManagementServer.jsonBody(e.getMessage() == null ? "指令无效" : e.getMessage()), "UTF-8");
                } catch (IOException ignored) {
                    continue;
                }
            }
            try {
                byte[] data = reply.getBytes("UTF-8");
                s.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                Log.w("LocalControlServer", "UDP reply failed", e);
            }
        }
    }

    public final void close() {
        closed = true;
        if (socket != null) socket.close();
    }
}
