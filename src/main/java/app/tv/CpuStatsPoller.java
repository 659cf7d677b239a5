package app.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The cover (artwork) loader of audio channels: loads the current cover on pollExecutor and hands
 * it over on the UI thread (ChannelPluginTask kind 0) only while the request is still the latest
 * and loading was not stopped; neighbour covers are prefetched on sampleExecutor (BackgroundTask2
 * kind 0, checked against generation); statsExecutor trims the disk copies. Decoded covers stay in
 * a memory cache shared by the whole app (getBitmap) until clearStats().
 */
public final class CpuStatsPoller {
    public static final int MAX_SIDE = 1024;
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_DISK_FILES = 200;

    public static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public final Handler handler = new Handler(Looper.getMainLooper());
    // The current cover download.
    public final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
    // Disk cache trimming.
    public final ExecutorService statsExecutor = Executors.newSingleThreadExecutor();
    // Neighbour cover prefetch (BackgroundTask2 kind 0).
    public final ExecutorService sampleExecutor = Executors.newSingleThreadExecutor();
    public volatile boolean released;
    // Set by stopPolling(): a cover still loading is not delivered.
    public volatile boolean stopped;
    // Number of the latest fetchCover request.
    public volatile int sequence;
    // Number of the latest neighbour prefetch round.
    public volatile int generation;
    public Future<?> pending;
    // The neighbour prefetch round running on sampleExecutor (MainActivity.preloadNeighbors).
    public Future<?> future;

    /** The decoded cover of url if it is in memory, else null. */
    public static Bitmap getBitmap(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return memoryCache.get(url);
    }

    /** Drops the covers kept in memory. */
    public void clearStats() {
        memoryCache.evictAll();
    }

    /** Stops the cover request in progress; its result is dropped. */
    public void stopPolling() {
        stopped = true;
        sequence++;
        generation++;
        Future<?> f = pending;
        pending = null;
        if (f != null) {
            f.cancel(true);
        }
    }

    /** Ends the neighbour prefetch round in progress; a cover it still loads is dropped. */
    public void cancel() {
        generation++;
        Future<?> f = future;
        future = null;
        if (f != null) {
            f.cancel(true);
        }
    }

    /**
     * Loads the cover at url (resolved against baseUrl when relative, e.g. against the stream URL)
     * with the given User-Agent and hands it to callback on the UI thread, if this is still the
     * latest request. A cover in memory is handed over at once.
     */
    public void fetchCover(final Context context, final String baseUrl, final String userAgent, final String url, final BitmapCallback callback) {
        if (released || url == null || url.length() == 0) {
            return;
        }
        stopped = false;
        final int seq = ++sequence;
        Bitmap cached = getBitmap(url);
        if (cached != null) {
            handler.post(new ChannelPluginTask(this, callback, seq, cached, 0));
            return;
        }
        Future<?> f = pending;
        if (f != null) {
            f.cancel(true);
        }
        pending = pollExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String absolute = url;
                try {
                    if (baseUrl != null && baseUrl.length() > 0) {
                        absolute = new URL(new URL(baseUrl), url).toString();
                    }
                } catch (IOException e) {
                    absolute = url;
                }
                Bitmap bitmap = loadBitmap(context, absolute, userAgent, true);
                if (bitmap == null) {
                    return;
                }
                if (!absolute.equals(url)) {
                    memoryCache.put(url, bitmap);
                }
                if (!released && seq == sequence) {
                    handler.post(new ChannelPluginTask(CpuStatsPoller.this, callback, seq, bitmap, 0));
                }
                final File dir = new File(context.getCacheDir(), "covers");
                if (!released) {
                    statsExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            trimDiskCache(dir);
                        }
                    });
                }
            }
        });
    }

    /** Keeps the newest MAX_DISK_FILES cover files. */
    public static void trimDiskCache(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_DISK_FILES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = MAX_DISK_FILES; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Loads an http(s) image, scaled down to at most MAX_SIDE pixels a side. With useCache the
     * memory cache and the disk copy under cache/covers are read first and filled after a
     * download. Returns null when the image can't be loaded.
     */
    public static Bitmap loadBitmap(Context context, String url, String userAgent, boolean useCache) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        File file = null;
        if (useCache) {
            Bitmap cached = memoryCache.get(url);
            if (cached != null) {
                return cached;
            }
            file = new File(new File(context.getCacheDir(), "covers"), hash(url));
            if (file.isFile()) {
                Bitmap fromDisk = decode(readFile(file));
                if (fromDisk != null) {
                    file.setLastModified(System.currentTimeMillis());
                    memoryCache.put(url, fromDisk);
                    return fromDisk;
                }
            }
        }
        byte[] data;
        try {
            data = download(url, userAgent);
        } catch (IOException e) {
            Log.w("CoverLoader", "Cover download failed: " + url + ": " + e);
            return null;
        }
        Bitmap bitmap = decode(data);
        if (bitmap != null && useCache) {
            memoryCache.put(url, bitmap);
            File dir = file.getParentFile();
            if (dir.isDirectory() || dir.mkdirs()) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    file.delete();
                }
            }
        }
        return bitmap;
    }

    private static byte[] readFile(File file) {
        try {
            java.io.FileInputStream in = new java.io.FileInputStream(file);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] download(String url, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        if (userAgent != null && userAgent.length() > 0) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        try {
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("interrupted");
            }
            out.write(buf, 0, n);
            if (out.size() > MAX_BYTES) {
                throw new IOException("image too large");
            }
        }
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}
