/*
 * Streams an inclusive byte range of a cached file to an output stream. The constructor opens the
 * entry's file read-only and seeks to start, so copyRange reads forward from there and works once
 * per reader. The caller must close the reader to release the file.
 */
package app.tv;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CacheRangeReader implements Closeable {
    public final long start;
    public final long end;
    public final long totalSize;
    public final String mimeType;
    public final boolean live;
    public final RandomAccessFile file;

    public CacheRangeReader(CacheEntry info, long start, long end, boolean live) throws IOException {
        this.start = start;
        this.end = end;
        this.totalSize = info.totalSize;
        this.mimeType = info.mimeType;
        this.live = live;
        this.file = new RandomAccessFile(info.file, "r");
        this.file.seek(start);
    }

    // Copies the inclusive byte range [start, end] to the output
    public final void copyRange(BufferedOutputStream output, byte[] buffer) throws IOException {
        int read;
        // The range is inclusive, so start 0 and end 99 gives 100 bytes.
        long remaining = (this.end - this.start) + 1;
        while (remaining > 0) {
            try {
                // Each read is capped at the buffer size and the bytes still owed, so the copy
                // never passes end.
                read = this.file.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new EOFException("Replay cache truncated");
                }
            } catch (IOException e) {
                // Read failures, including truncation, become CacheReadException; write failures
                // propagate as plain IOException.
                throw new CacheReadException(e);
            }
            output.write(buffer, 0, read);
            remaining -= (long) read;
        }
        output.flush();
    }

    @Override
    public final void close() throws IOException {
        this.file.close();
    }
}
