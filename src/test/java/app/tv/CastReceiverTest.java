/*
 * Tests CastReceiver over real loopback UDP sockets. Each datagram is a JSON object with
 * sessionId, sequence and cursor fields. The receiver is built with the paired address, a session
 * id and a handler that here pushes the sequence into a queue. The tests check that a handled
 * datagram is acked to its sender with the sequence as text, and that only datagrams from the
 * paired address, with the right session and a sequence above the last handled one, reach the
 * handler.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The UDP cast-cursor receiver: paired address and session only, strictly rising sequences, each handled one acked. */
public class CastReceiverTest {
    private final LinkedBlockingQueue<Long> handled = new LinkedBlockingQueue<>();
    private CastReceiver receiver;
    private DatagramSocket phone;
    private DatagramSocket stranger;

    @After
    public void close() {
        if (receiver != null) receiver.close();
        if (phone != null) phone.close();
        if (stranger != null) stranger.close();
    }

    /**
     * Sends to the port the receiver is bound to on loopback; the cursor fields are fixed because
     * only session and sequence matter to these tests.
     */
    private void send(DatagramSocket from, String session, long sequence) throws Exception {
        byte[] data = new JSONObject().put("sessionId", session).put("sequence", sequence)
                .put("x", 0.5).put("y", 0.25).put("visible", true).put("click", false).toString().getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), receiver.socket.getLocalPort()));
    }

    /**
     * Blocks for at most the 2000 ms socket timeout and decodes only the bytes actually received.
     */
    private String ack() throws Exception {
        byte[] buffer = new byte[64];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        phone.receive(packet);
        return new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void handlesAndAcksOnlyNewSequencesFromThePairedPhone() throws Exception {
        InetAddress paired = InetAddress.getByName("127.0.0.1");
        receiver = new CastReceiver(paired, "s1", data -> handled.add(data.getLong("sequence")));
        phone = new DatagramSocket(new InetSocketAddress(paired, 0));
        phone.setSoTimeout(2000);
        // A second loopback address gives a sender that the receiver must reject by address alone,
        // even though it sends the right session.
        stranger = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));

        send(phone, "s1", 3);
        assertEquals(Long.valueOf(3), handled.poll(2, TimeUnit.SECONDS));
        assertEquals("3", ack());

        send(phone, "s1", 3);        // duplicate
        send(phone, "s1", 2);        // out of order
        send(phone, "other", 9);     // another session
        send(stranger, "s1", 10);    // another address
        // Of the five datagrams only sequence 4 passes: 3 repeats, 2 is below 3, one has another
        // session, one comes from the stranger; the final empty poll shows that none of the
        // rejected ones was handled late.
        send(phone, "s1", 4);
        assertEquals(Long.valueOf(4), handled.poll(2, TimeUnit.SECONDS));
        assertEquals("4", ack());
        assertNull(handled.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aDatagramThatIsNotJsonIsDroppedAndTheReceiverGoesOn() throws Exception {
        InetAddress paired = InetAddress.getByName("127.0.0.1");
        receiver = new CastReceiver(paired, "s1", data -> handled.add(data.getLong("sequence")));
        phone = new DatagramSocket(new InetSocketAddress(paired, 0));
        phone.setSoTimeout(2000);
        // Truncated JSON; the valid datagram sent after it must still be handled, so a parse
        // failure does not stop the receive loop.
        byte[] junk = "{\"sessionId\":\"s1\",\"sequ".getBytes(StandardCharsets.UTF_8);
        phone.send(new DatagramPacket(junk, junk.length, paired, receiver.socket.getLocalPort()));
        // Sequence 0 is accepted as the first datagram, so nothing counts as already seen at the
        // start.
        send(phone, "s1", 0);
        assertEquals(Long.valueOf(0), handled.poll(2, TimeUnit.SECONDS));
        assertEquals("0", ack());
    }
}
