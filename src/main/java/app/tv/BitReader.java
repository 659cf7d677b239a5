package app.tv;

/**
 * MSB-first bit reader. Reading past the end yields 0 bits instead of throwing.
 */
public final class BitReader {
    /** The byte array read by the bit methods, or the payload given to the two-argument constructor. */
    public final Object data;
    public int bitPos;

    /**
     * The bit methods cast data to byte[], so they only work on instances built with the byte[]
     * constructor.
     */
    public BitReader(ChannelGroup data, int bitPos) {
        this.data = data;
        this.bitPos = bitPos;
    }

    public BitReader(byte[] data) {
        this.data = data;
    }

    /** 读取一个比特，超出数据长度返回 0（不抛错）。 */
    public int readBit() {
        if (bitPos >= ((byte[]) data).length * 8) {
            return 0;
        }
        int result = (((byte[]) data)[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
        bitPos++;
        return result;
    }

    /** 读取 {@code bits} 个比特，高位在前（MSB-first）。 */
    public int readBits(int bits) {
        int result = 0;
        for (int i = 0; i < bits; i++) {
            result = (result << 1) | readBit();
        }
        return result;
    }

    /** 读取一个无符号 Exp-Golomb 编码整数。 */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (bitPos < ((byte[]) data).length * 8 && readBit() == 0) {
            leadingZeros++;
        }
        // Example: bits 0 0 1 1 1 give 2 leading zeros, so 3 + 0b11 = 6. At end of data, zero
        // counting stops.
        int codeNum = (1 << leadingZeros) - 1;
        return codeNum + readBits(leadingZeros);
    }

    /** 读取一个有符号 Exp-Golomb 编码整数。 */
    public int readSignedExpGolomb() {
        int codeNum = readUnsignedExpGolomb();
        // Maps 0→0, 1→1, 2→−1, 3→2, 4→−2.
        if ((codeNum & 1) == 1) {
            return (codeNum + 1) / 2;
        } else {
            return -(codeNum / 2);
        }
    }
}
