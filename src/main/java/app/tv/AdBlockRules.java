package app.tv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * The anti-AD rule list for web pages (AdGuard syntax, from sourceUrls). adBlock is the one list
 * the settings report on: how many rules it holds, whether a download runs, when it last
 * succeeded, the list's "! Version:" header and the last error. The downloaded text is kept in
 * the app's files, so a restart reads it back without the network.
 */
public final class AdBlockRules {
    public static final String[] sourceUrls = {"https://anti-ad.net/adguard.txt"};
    public static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;
    public static volatile AdBlockRules adBlock;
    public static volatile Context appContext;

    public final HashSet<String> hosts = new HashSet<>();
    public volatile int ruleCount;
    public volatile boolean updating;
    public volatile long lastUpdatedAt;
    public volatile String version = "";
    public volatile String error = "";
    public boolean loaded;

    public static synchronized void init(Context context) {
        if (appContext == null && context != null) appContext = context.getApplicationContext();
        if (adBlock == null) adBlock = new AdBlockRules();
    }

    /** Reads the saved list if it was not read yet, then updates it (see update). */
    public static void preload(boolean force) {
        init(HttpClientHolder.appContext);
        AdBlockRules rules = adBlock;
        if (appContext == null || rules.updating) return;
        rules.updating = true;
        new Thread(() -> {
            rules.readSaved();
            rules.updating = false;
            update(force);
        }, "adblock-rules").start();
    }

    /** Downloads the list when forced, or when the last good download is older than a day. */
    public static void update(boolean force) {
        init(HttpClientHolder.appContext);
        AdBlockRules rules = adBlock;
        synchronized (rules) {
            if (appContext == null || rules.updating) return;
            if (!force && System.currentTimeMillis() - rules.lastUpdatedAt < MAX_AGE_MS) return;
            rules.updating = true;
        }
        new Thread(() -> {
            try {
                rules.readSaved();
                rules.download();
                rules.error = "";
            } catch (IOException | RuntimeException e) {
                rules.error = String.valueOf(e.getMessage() == null ? e : e.getMessage());
            } finally {
                rules.updating = false;
            }
        }, "adblock-rules").start();
    }

    public static File savedFile() {
        return new File(appContext.getFilesDir(), "anti-ad.txt");
    }

    public final synchronized void readSaved() {
        if (loaded) return;
        loaded = true;
        File file = savedFile();
        if (!file.isFile()) return;
        try (InputStream in = new FileInputStream(file)) {
            parse(in);
            lastUpdatedAt = file.lastModified();
        } catch (IOException e) {
            error = String.valueOf(e.getMessage());
        }
    }

    public final void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrls[0]).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            File file = savedFile();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            try (InputStream in = new FileInputStream(part)) {
                parse(in);
            }
            if (!part.renameTo(file)) throw new IOException("cannot save " + file);
            lastUpdatedAt = System.currentTimeMillis();
        } finally {
            connection.disconnect();
        }
    }

    /** Keeps the "||host^" rules; "!" lines are comments, of which "! Version:" names the list. */
    public final synchronized void parse(InputStream in) throws IOException {
        HashSet<String> parsed = new HashSet<>();
        String parsedVersion = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("!")) {
                if (line.regionMatches(true, 1, " Version:", 0, 9)) parsedVersion = line.substring(10).trim();
                continue;
            }
            if (line.startsWith("||") && line.endsWith("^") && line.length() > 3) {
                parsed.add(line.substring(2, line.length() - 1).toLowerCase());
            }
        }
        hosts.clear();
        hosts.addAll(parsed);
        ruleCount = parsed.size();
        version = parsedVersion;
    }
}
