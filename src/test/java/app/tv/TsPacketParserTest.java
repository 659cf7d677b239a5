/*
 * Feeds hand-built 188-byte transport-stream packets on pid 0x100 to TsPacketParser. It checks the
 * video payload counted in primaryStream.lastUpdated, including across a feed split mid-packet and
 * under a bounded PES length. It also checks that a bad sync byte, a scrambling bit or a
 * continuity gap sets the sticky corrupted flag.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TsPacketParserTest {

    /** A packet on pid 0x100 with payload only; a unit start carries a video PES header. */
    private static byte[] packet(int cc, boolean unitStart, int pesLength) {
        // Header bits: 0x40 in byte 1 marks a unit start, 0x01 with byte 2 gives pid 0x100, and
        // 0x10 in byte 3 means payload only. `cc` must stay within 0..15 or it spills into the
        // scrambling bits.
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((unitStart ? 0x40 : 0) | 0x01);
        p[2] = 0x00;
        p[3] = (byte) (0x10 | cc);
        if (unitStart) {
            // Bytes 4 to 6 form the PES start code 00 00 01, and 0xE0 is a video stream id.
            p[6] = 1;
            p[7] = (byte) 0xE0;
            p[8] = (byte) (pesLength >> 8);
            p[9] = (byte) pesLength;
            // A header data length of 5 makes the PES header 9 + 5 = 14 bytes, leaving 170 of the
            // packet's 184 payload bytes.
            p[12] = 5;
        }
        return p;
    }

    private static byte[] join(byte[]... packets) {
        byte[] all = new byte[packets.length * 188];
        for (int i = 0; i < packets.length; i++) System.arraycopy(packets[i], 0, all, i * 188, 188);
        return all;
    }

    @Test
    public void countsVideoPayloadAcrossSplitFeeds() {
        TsPacketParser parser = new TsPacketParser("seg.ts", 0);
        byte[] data = join(packet(0, true, 0), packet(1, false, 0), packet(1, false, 0));
        // Only 100 bytes are fed first, ending inside packet one, so the parser must carry the
        // partial packet over into the next feed.
        parser.feed(data, 100);
        byte[] rest = new byte[data.length - 100];
        System.arraycopy(data, 100, rest, 0, rest.length);
        parser.feed(rest, rest.length);

        assertFalse(parser.corrupted);
        assertEquals(0x100, parser.primaryStream.rowIndex);
        // 184 - 14 header bytes, then a full 184; the repeated counter is a duplicate
        assertEquals(170 + 184, parser.primaryStream.lastUpdated);
        assertEquals(-1, parser.secondaryStream.rowIndex);
    }

    @Test
    public void boundedPesCountsOnlyItsLength() {
        TsPacketParser parser = new TsPacketParser("seg.ts", 0);
        parser.feed(join(packet(0, true, 200), packet(1, false, 0)), 376);
        // The PES length counts bytes after the length field: 200 = 8 header bytes + 192 payload.
        // The second packet therefore adds only 22 bytes to the first's 170.
        assertEquals(200 - 14 + 6, parser.primaryStream.lastUpdated);
    }

    @Test
    public void marksSyncScramblingAndContinuityErrors() {
        TsPacketParser jump = new TsPacketParser("seg.ts", 0);
        jump.feed(join(packet(0, true, 0), packet(2, false, 0)), 376);
        assertTrue(jump.corrupted);

        byte[] noSync = packet(0, true, 0);
        noSync[0] = 0x46;
        TsPacketParser sync = new TsPacketParser("seg.ts", 0);
        sync.feed(noSync, 188);
        assertTrue(sync.corrupted);

        byte[] scrambled = packet(0, true, 0);
        // 0x80 sets the transport scrambling control bits.
        scrambled[3] |= (byte) 0x80;
        TsPacketParser scramble = new TsPacketParser("seg.ts", 0);
        scramble.feed(scrambled, 188);
        assertTrue(scramble.corrupted);

        // corruption is sticky: later good packets are not counted
        jump.feed(packet(3, false, 0), 188);
        // Only the 170 bytes counted before the gap remain.
        assertEquals(170, jump.primaryStream.lastUpdated);
    }
}
