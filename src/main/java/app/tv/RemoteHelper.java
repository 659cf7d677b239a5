package app.tv;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Resolves Ku9 script channels (MainActivity's remoteHelper): a
 * channel address ending in ".js" is loaded off the UI thread (ScriptLoadTask mode 0, through
 * scriptSource, which prefers a script of the same file name uploaded to the Ku9 JS folder),
 * handed back as a ScriptJob (TaskDispatcher kind 9) and run in client, the Ku9 ScriptRunner,
 * whose answer a ResolveListener plays. cancel() moves to a new generation, so work of an earlier
 * request is dropped wherever it is.
 */
public final class RemoteHelper {
    /** Guards the job numbering of register (loader threads). */
    public static final Object lock = new Object();

    public final MainActivity activity;
    public final ScriptRunner client;
    public final Source scriptSource;
    public volatile int generation;
    /** The job whose script is running; null once answered or cancelled. */
    public ScriptJob currentRequest;
    public int registered;

    public RemoteHelper(MainActivity activity) {
        this.activity = activity;
        this.client = new ScriptRunner(activity);
        this.scriptSource = new Source(activity);
    }

    /** A Ku9 script channel: an http(s) address whose path ends in ".js". */
    public static boolean isScript(String url) {
        if (url == null) return false;
        try {
            URL parsed = new URL(url.trim());
            String protocol = parsed.getProtocol().toLowerCase(Locale.US);
            return ("http".equals(protocol) || "https".equals(protocol))
                    && parsed.getPath().toLowerCase(Locale.US).endsWith(".js");
        } catch (IOException e) {
            return false;
        }
    }

    /** Gives a loaded job its number, before it is posted to the UI thread. */
    public static int register(RemoteHelper host, ScriptJob job) {
        synchronized (lock) {
            return ++host.registered;
        }
    }

    /** Drops the running request: loads and answers of the old generation are ignored. */
    public final void cancel() {
        generation++;
        currentRequest = null;
        ScriptRequest running = client.currentTask;
        if (running != null) running.cancel();
    }

    /** The activity is going: the request is dropped and the script WebView freed. */
    public final void stop() {
        cancel();
        client.release();
    }

    /** Loads a script's text (UTF-8, at most 1 MB) from its address. */
    public static final class Source {
        public static final int MAX_BYTES = 1024 * 1024;
        public final Context context;

        public Source(Context context) {
            this.context = context;
        }

        /** The script of url: the one uploaded from the phone under its file name, else downloaded. */
        public final String load(String url) throws IOException {
            String name = Uri.parse(url).getLastPathSegment();
            File saved = UserScriptStore.findScript(context, name);
            if (saved != null) return UserScriptStore.readText(saved);
            HttpURLConnection connection = HttpClientHolder.open(new URL(url));
            try {
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                InputStream input = connection.getInputStream();
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (output.size() + read > MAX_BYTES) throw new IOException("\u811a\u672c\u8fc7\u5927");
                        output.write(buffer, 0, read);
                    }
                    return output.toString("UTF-8");
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
