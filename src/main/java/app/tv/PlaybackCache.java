/*
 * Caches byte ranges of playback responses on disk so they can be served again. writeChunk checks
 * its input, cuts it into 64 KiB copies on a bounded queue, and starts a daemon worker thread on
 * first use. storeChunk writes one chunk to its entry's file and records the range it covers.
 * openResponse returns a reader only when a single recorded range covers the whole request. Maps
 * and counters are guarded by the instance lock. Breaking any size, space, count or speed limit
 * calls enterReadOnly, after which new data is dropped but existing entries can still be read.
 */
package app.tv;

import app.channel.AnimationTicker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public final class PlaybackCache implements Closeable {
    /**
     * 512 MiB: the largest accepted response size, and also the cap on total file growth tracked
     * in totalBytes.
     */
    private static final long BYTES = 512L * 1024 * 1024;
    /**
     * 400 MiB that must stay free on the volume beyond each write.
     */
    private static final long MIN_FREE = 400L * 1024 * 1024;
    private static final int MIN_THROUGHPUT = 1024 * 1024;
    private static final long THROUGHPUT_WINDOW = 1_000_000_000L;
    /**
     * 250 ms in nanoseconds; a single chunk write taking this long ends caching.
     */
    private static final long MAX_WRITE = 250_000_000L;
    public static final CacheLogger defaultClock = new CacheLogger();
    /**
     * Shared by all instances and guarded by synchronizing on the set; each constructor adds its
     * own directory path.
     */
    public static final HashSet<String> activeDirectories = new HashSet<>();
    public final CacheLogger clock;
    public final File directory;
    public final ArrayBlockingQueue<CacheChunk> writeQueue = new ArrayBlockingQueue<>(
          64
  );
    public final HashMap<String, CacheEntry> entries = new HashMap<>();
    public Thread worker;

    public int fileCounter;
    /**
     * Sum of the range counts of all entries, kept in step whenever an entry is added, replaced or
     * removed.
     */
    public int cachedSize;
    public long totalBytes;
    public volatile boolean stopped;
    public volatile boolean failed;
    public long windowBytes;
    public long windowNanos;

    public PlaybackCache(File root) {
        this.clock = defaultClock;
        // Each instance gets its own random subdirectory under playback-replay. A null root leaves
        // the cache failed and unregistered.
        directory = (root == null ? null : new File(
                new File(root, "playback-replay"),
                UUID.randomUUID().toString()
        ));
        if (directory == null) {
            failed = true;
            return;
        }
        synchronized (activeDirectories) {
            activeDirectories.add(directory.getAbsolutePath());
        }
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        // listFiles returns null for a plain file, so the recursion stops there. Children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public final void writeChunk(
            String key, String contentType, String etag, long totalSize, long offset, byte[] data, int length
    ) {
        // The bound is written as totalSize - length so it cannot overflow. With totalSize 1000
        // and length 100, offset 900 is accepted but 901 is rejected.
        if (failed
                || stopped
                || totalSize <= 0
                || totalSize > BYTES
                || offset < 0
                || length <= 0
                || offset > totalSize - length) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock so no worker is started once close has set stopped.
            if (failed || stopped) {
                return;
            }
            if (worker == null) {
                worker = new Thread(
                        new AnimationTicker(this, 21), "playback-cache"
                );
                worker.setDaemon(true);
                worker.start();
            }
        }
        // Data is cut into 64 KiB pieces, each in its own copy. For example, 150000 bytes become
        // 65536, 65536 and 18928 bytes at offset, offset + 65536 and offset + 131072.
        for (int start = 0; start < length && !failed && !stopped; ) {
            int count = Math.min(64 * 1024, length - start);
            byte[] copy = new byte[count];
            System.arraycopy(data, start, copy, 0, count);
            // offer does not block. A full queue makes the cache read-only and the remaining
            // pieces are dropped.
            if (!writeQueue.offer(new CacheChunk(
                    key, contentType, etag, totalSize, offset + start, copy
            ))) {
                enterReadOnly();
                return;
            }
            start += count;
        }
    }

    public final CacheRangeReader openResponse(String key, String rangeHeader) {
        CacheEntry entry;
        synchronized (this) {
            if (stopped) {
                return null;
            }
            entry = entries.get(key);
        }
        if (entry == null) {
            return null;
        }
        long start = 0;
        long end = entry.totalSize - 1;
        if (rangeHeader != null) {
            // Only one range is accepted, in the form start-end, start- or -N. Several ranges or
            // any other syntax returns null.
            if (!rangeHeader.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
                return null;
            }
            try {
                String rangeValue = rangeHeader.substring("bytes=".length());
                int separator = rangeValue.indexOf('-');
                if (separator == 0) {
                    long suffix = Long.parseLong(rangeValue.substring(1));
                    if (suffix <= 0) {
                        return null;
                    }
                    // Suffix form: on 1000 bytes, bytes=-300 gives 700 to 999, and a suffix longer
                    // than the file starts at 0.
                    start = Math.max(0, entry.totalSize - suffix);
                } else {
                    start = Long.parseLong(rangeValue.substring(0, separator));
                    if (separator < rangeValue.length() - 1) {
                        // An end past the last byte is clamped, so bytes=100-5000 on 1000 bytes
                        // serves 100 to 999.
                        end = Math.min(end, Long.parseLong(rangeValue.substring(separator + 1)));
                    }
                }
            } catch (NumberFormatException error) {
                return null;
            }
        }
        boolean partial;
        synchronized (this) {
            // Looked up again because the entry may have been replaced or removed between the two
            // locked sections.
            if (stopped || entries.get(key) != entry || start < 0 || start > end) {
                return null;
            }
            // Only the range starting at or before start is checked. Its exclusive end must reach
            // end + 1, so the request must fit inside that one range.
            Map.Entry<Long, Long> range = entry.ranges.floorEntry(start);
            if (range == null || range.getValue() < end + 1) {
                return null;
            }
            partial = rangeHeader != null;
        }
        try {
            return new CacheRangeReader(entry, start, end, partial);
        } catch (IOException error) {
            // 无法打开缓存文件时移除该条目。
            synchronized (this) {
                if (entries.get(key) == entry) {
                    entries.remove(key);
                    cachedSize -= entry.ranges.size();
                }
            }
            return null;
        }
    }

    public final synchronized void removeEntry(String key) {
        CacheEntry entry = entries.remove(key);
        if (entry != null) {
            cachedSize -= entry.ranges.size();
        }
        // Removing any entry also makes the whole cache read-only.
        enterReadOnly();
    }

    @Override
    public final void close() {
        final Thread writer;
        synchronized (this) {
            // A second close returns at once. The worker is interrupted outside the lock, and
            // cleanup runs on its own daemon thread that is given the writer.
            if (stopped) {
                return;
            }
            stopped = true;
            writeQueue.clear();
            entries.clear();
            writer = worker;
        }
        if (writer != null && writer.isAlive()) {
            writer.interrupt();
        }
        if (directory != null) {
            Thread clearer = new Thread(new TaskDispatcher(
                    this, writer, 26
            ), "playback-cache-clear");
            clearer.setDaemon(true);
            clearer.start();
        }
    }

    public final void enterReadOnly() {
        // writeChunk refuses new data from now on; openResponse does not check this flag, so
        // lookups still work.
        failed = true;
        writeQueue.clear();
    }

    public final void storeChunk(CacheChunk chunk) throws IOException {
        long startedAt = System.nanoTime();
        // Rough space check made before locking. The exact growth is checked again once the file
        // is open.
        if (directory.getUsableSpace() < MIN_FREE + chunk.data.length) {
            enterReadOnly();
            return;
        }
        CacheEntry entry;
        synchronized (this) {
            entry = entries.get(chunk.key);
            // A changed total size or etag replaces the entry with a new file, so data from two
            // versions is never mixed in one file.
            if (entry == null
                    || entry.totalSize != chunk.totalSize
                    || !Objects.equals(entry.etag, chunk.etag)) {
                // At most 4096 entries and 8192 files; files are named 1, 2, 3 and onward from
                // fileCounter.
                if (entries.size() >= 4096 || fileCounter >= 8192) {
                    enterReadOnly();
                    return;
                }
                if (entry != null) {
                    cachedSize -= entry.ranges.size();
                }
                entry = new CacheEntry(
                        new File(
                                directory,
                                Integer.toString(++fileCounter)
                        ),
                        chunk
                );
                entries.put(chunk.key, entry);
            }
            long end = chunk.offset + chunk.data.length;
            Map.Entry<Long, Long> range = entry.ranges.floorEntry(chunk.offset);
            if (range != null && range.getValue() >= end) {
                return;
            }
            if (cachedSize >= 8192) {
                enterReadOnly();
                return;
            }
        }
        try (RandomAccessFile file = new RandomAccessFile(entry.file, "rw")) {
            // Only bytes that lengthen the file count. Writing 65536 bytes at offset 65536 to a
            // 65536-byte file adds 65536; rewriting existing bytes adds 0.
            long growth = Math.max(
                    0, chunk.offset + chunk.data.length - file.length()
            );
            if (totalBytes > BYTES - growth
                    || directory.getUsableSpace() < MIN_FREE + growth) {
                enterReadOnly();
                return;
            }
            file.seek(chunk.offset);
            file.write(chunk.data, 0, chunk.data.length);
            totalBytes += growth;
        }
        long elapsed = Math.max(0, System.nanoTime() - startedAt);
        synchronized (this) {
            // The entry's count is removed and added back so cachedSize follows any change
            // addRange makes to the number of ranges.
            cachedSize -= entry.ranges.size();
            entry.addRange(chunk.offset, chunk.offset + chunk.data.length);
            cachedSize += entry.ranges.size();
        }
        windowBytes += chunk.data.length;
        windowNanos += elapsed;
        // 单次写入过慢，或写满一个统计窗口耗时过长时，停止继续缓存。
        if (elapsed < MAX_WRITE && (windowBytes < MIN_THROUGHPUT || windowNanos < THROUGHPUT_WINDOW)) {
            if (windowBytes >= MIN_THROUGHPUT) {
                windowBytes = 0;
                windowNanos = 0;
            }
            return;
        }
        enterReadOnly();
    }
}
