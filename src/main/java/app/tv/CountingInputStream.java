/*
 * Wraps an input stream and reports every byte actually read to the HlsPlayer, with isReceive
 * telling addBytes which direction the bytes belong to.
 */
package app.tv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends FilterInputStream {
	public final boolean isReceive;
	public final HlsPlayer counter;

	public CountingInputStream(HlsPlayer counter, InputStream in, boolean isReceive) {
		super(in);
		this.counter = counter;
		this.isReceive = isReceive;
	}

	@Override
	public final int read() throws IOException {
		int b = super.read();
		// End of stream returns -1 and adds nothing.
		if (b >= 0) counter.addBytes(1L, isReceive);
		return b;
	}

	@Override
	public final int read(byte[] buffer, int offset, int limit) throws IOException {
		// offset is reused to hold the count; results of 0 or -1 are not reported.
		offset = super.read(buffer, offset, limit);
		if (offset > 0) counter.addBytes(offset, isReceive);
		return offset;
	}
}
