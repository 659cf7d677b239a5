/*
 * Consumes a byte stream in chunks of any size, rebuilding 188-byte transport packets in
 * packetBuffer so a packet may span feed calls. A packet on the PID bound to primaryStream (video
 * stream ids) or secondaryStream (audio stream ids) has its continuity counter checked. Its
 * payload size is then added to that marker's lastUpdated. A marker binds to a PID at a PES start
 * with a matching stream id, if its rowIndex is -1 or already equals that PID. A sync, scrambling,
 * header-length or continuity error sets corrupted, and after that feed consumes nothing more.
 */
package app.tv;

/** Splits input into 188-byte MPEG-TS packets, counts payload bytes of the video and audio streams and marks sync or continuity errors. */
public final class TsPacketParser {
    public final String trackName;
    public final long startTimeUs;
    public final ProgramMarker primaryStream = new ProgramMarker();
    public final ProgramMarker secondaryStream = new ProgramMarker();
    public final byte[] packetBuffer = new byte[188];
    public int bufferFill;
    public boolean corrupted;

    public TsPacketParser(String trackName, long startTimeUs) {
        this.trackName = trackName;
        this.startTimeUs = startTimeUs;
    }

    /**
     * Reads bytes 0 to remaining-1 of data. bufferFill carries a partial packet over to the next
     * call.
     */
    public final void feed(byte[] data, int remaining) {
        int offset = 0;
        while (remaining > 0 && !corrupted) {
            // Copies only what finishes the current packet. For example, with bufferFill 180 and
            // 50 bytes given, 8 are copied and the loop continues with 42.
            int toCopy = Math.min(remaining, 188 - bufferFill);
            System.arraycopy(data, offset, packetBuffer, bufferFill, toCopy);
            bufferFill += toCopy;
            offset += toCopy;
            remaining -= toCopy;
            if (bufferFill == 188) {
                // Byte 0 must be the 0x47 sync byte, and the transport error indicator, the top
                // bit of byte 1, must be clear.
                if ((packetBuffer[0] & 0xFF) != 0x47 || (packetBuffer[1] & 0x80) != 0) {
                    corrupted = true;
                } else {
                    int hdr = packetBuffer[3];
                    // Bits 4 and 5 of byte 3 are the adaptation field control: afc bit 0 means a
                    // payload follows and bit 1 means an adaptation field does. Sign extension of
                    // the byte does not affect these two bits, and packets with no payload are
                    // skipped.
                    int afc = hdr >> 4;
                    if ((afc & 0x01) != 0) {
                        // Either scrambling-control bit set marks the stream corrupted.
                        if ((hdr & 0xC0) != 0) { corrupted = true; }
                        else {
                            int payloadStart = 4;
                            // Skips the adaptation field and its length byte; for example, length
                            // 7 moves the payload start from 4 to 12. A start at or past 188
                            // leaves nothing to count.
                            if ((afc & 0x02) != 0) payloadStart += 1 + (packetBuffer[4] & 0xFF);
                            if (payloadStart >= 188) {}
                            else {
                                int pid = ((packetBuffer[1] & 0x1F) << 8) | (packetBuffer[2] & 0xFF);
                                int cc = hdr & 0x0F;
                                boolean pusi = (packetBuffer[1] & 0x40) != 0;
                                ProgramMarker ts = (pid == this.primaryStream.rowIndex) ? this.primaryStream :
                                        (pid == this.secondaryStream.rowIndex) ? this.secondaryStream : null;
                                // The PES header is only examined for an unbound PID or a changed
                                // continuity counter. A repeated counter on a bound PID is a
                                // duplicate packet and is ignored completely.
                                if (ts == null || ts.pageIndex != cc) {
                                    // A payload unit start carrying the 00 00 01 start code, with
                                    // room for the 9-byte fixed PES header, begins a new PES
                                    // packet.
                                    if (pusi && payloadStart + 9 <= 188
                                            && packetBuffer[payloadStart] == 0
                                            && packetBuffer[payloadStart + 1] == 0
                                            && packetBuffer[payloadStart + 2] == 1) {
                                        int sid = packetBuffer[payloadStart + 3] & 0xFF;
                                        ts = null;
                                        // In MPEG PES, stream ids E0-EF are video and C0-DF are
                                        // audio; any other id leaves the packet uncounted.
                                        if (sid >= 0xE0 && sid <= 0xEF) ts = primaryStream;
                                        else if (sid >= 0xC0 && sid <= 0xDF) ts = secondaryStream;
                                        if (ts != null) {
                                            // A marker already bound to a different PID rejects
                                            // this one, so the packet is not counted.
                                            if (ts.rowIndex != -1 && ts.rowIndex != pid) {
                                                ts = null;
                                            } else {
                                                ts.rowIndex = pid;
                                                int pesHdrSize = 9 + (packetBuffer[payloadStart + 8] & 0xFF);
                                                int pesLen = ((packetBuffer[payloadStart + 4] & 0xFF) << 8)
                                                        | (packetBuffer[payloadStart + 5] & 0xFF);
                                                payloadStart = payloadStart + pesHdrSize;
                                                if (payloadStart > 188) { corrupted = true; ts = null; }
                                                else {
                                                    // PES packet length counts the bytes after the
                                                    // 6-byte prefix, so the payload left is pesLen -
                                                    // (pesHdrSize - 6). For example, 1000 with 5 header
                                                    // data bytes gives 1000 - 14 + 6 = 992. Zero means
                                                    // unbounded and is stored as -1, and a length
                                                    // shorter than the header marks corruption.
                                                    if (pesLen > 0 && pesLen < pesHdrSize - 6) { corrupted = true; ts = null; }
                                                    else {
                                                        ts.columnIndex = pesLen == 0 ? -1 : pesLen - pesHdrSize + 6;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (ts != null) {
                                        if (ts.pageIndex != cc) {
                                            // The counter must advance by one modulo 16, so 15
                                            // must be followed by 0. A negative pageIndex accepts
                                            // any first value.
                                            if (ts.pageIndex >= 0 && cc != ((ts.pageIndex + 1) & 0x0F)) {
                                                corrupted = true;
                                            } else {
                                                ts.pageIndex = cc;
                                                int len = 188 - payloadStart;
                                                // When the remaining PES length is known, at most
                                                // that many bytes are counted, so bytes past the PES
                                                // end are left out.
                                                if (ts.columnIndex >= 0) {
                                                    len = Math.min(len, ts.columnIndex);
                                                    ts.columnIndex -= len;
                                                }
                                                ts.lastUpdated += len;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reset after every full packet, whether or not it was counted.
                bufferFill = 0;
            }
        }
    }
}
