package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * The programme guide: the published data of the configured XMLTV sources, the state of the
 * running refresh (EpgTask kind 0) and each source's cache (the guide file as downloaded, its URL
 * and name in the preferences "epg_cache").
 */
public final class EpgManager implements ProgramResolver {
    public final Context context;
    /** The published guide; replaced as a whole, never changed after publishing. */
    public volatile EpgData store = new EpgData();
    /** Names of the sources in the published guide. */
    public volatile ArrayList<String> sourceNames = new ArrayList<>();
    /** Bumped by every load or refresh; a task whose token differs has been superseded. */
    public volatile int generation;
    public volatile boolean loading;
    /** "" when the last refresh did not fail. */
    public volatile String lastError = "";
    public volatile long lastErrorTime;
    /** The sources (joinKey), local day and elapsed time of the last refresh request. */
    public String requestKey = "";
    public long requestDay;
    public long requestedAt;

    public EpgManager(Context context) {
        this.context = context;
    }

    /**
     * Shows the cached guides of urls at start, without network (ChannelPluginTask kind 1); the
     * callback's activity refreshes its lists when something was published.
     */
    public final void load(String[] urls, RemoteControlApi callback) {
        ArrayList list = normalizeNames(urls);
        int token;
        synchronized (this) {
            token = ++generation;
            loading = true;
        }
        new Thread(new ChannelPluginTask(this, list, token, callback, 1), "epg-cache-load").start();
    }

    /** Source index's cache slot: preference keys of its URL and name, and its guide file. */
    public final EpgData cacheFileFor(int index, String url) {
        File dir = new File(context.getCacheDir(), "epg");
        return new EpgData("url_" + index, "name_" + index, new File(dir, "source_" + index + ".xml"));
    }

    /**
     * The cached guide of source index when the cache holds this URL and was written today; null
     * otherwise, or when it cannot be read.
     */
    public final EpgSource readFreshCache(int index, String url) {
        EpgData slot = cacheFileFor(index, url);
        SharedPreferences prefs = context.getSharedPreferences("epg_cache", Context.MODE_PRIVATE);
        if (!url.equals(prefs.getString((String) slot.keys, "")) || !isFresh((File) slot.file)) {
            return null;
        }
        try {
            EpgData data = readCache((File) slot.file);
            String name = prefs.getString((String) slot.labels, url);
            restoreName(data, name);
            return new EpgSource(data, name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The guide of one source: the given cached one when it has schedules, else downloaded,
     * stored in the source's cache slot and returned. When the download fails, the slot's older
     * copy of the same URL is used; without one the failure is thrown.
     */
    public static EpgSource loadSource(EpgManager manager, String url, EpgData cacheFile, EpgSource source)
            throws IOException {
        if (source != null && !((HashMap) source.data.schedules).isEmpty()) {
            return source;
        }
        SharedPreferences prefs = manager.context.getSharedPreferences("epg_cache", Context.MODE_PRIVATE);
        File file = (File) cacheFile.file;
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建节目单缓存目录");
        }
        File temp = new File(dir, file.getName() + ".tmp");
        try {
            download(url, temp);
            EpgSource loaded;
            InputStream in = open(temp);
            try {
                loaded = parse(in, url);
            } finally {
                in.close();
            }
            if (((HashMap) loaded.data.schedules).isEmpty()) {
                throw new IOException("节目单没有节目");
            }
            if (!temp.renameTo(file)) {
                throw new IOException("无法保存节目单缓存");
            }
            prefs.edit().putString((String) cacheFile.keys, url)
                    .putString((String) cacheFile.labels, loaded.name).commit();
            return loaded;
        } catch (IOException e) {
            temp.delete();
            if (url.equals(prefs.getString((String) cacheFile.keys, "")) && file.isFile()) {
                try {
                    EpgData cached = readCache(file);
                    if (!((HashMap) cached.schedules).isEmpty()) {
                        String name = prefs.getString((String) cacheFile.labels, url);
                        restoreName(cached, name);
                        return new EpgSource(cached, name);
                    }
                } catch (IOException ignored) {
                    // The download's failure is the one reported.
                }
            }
            throw e;
        }
    }

    public static void download(String url, File target) throws IOException {
        URL address = new URL(url);
        String scheme = address.getProtocol();
        URLConnection connection = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                ? HttpClientHolder.open(address) : address.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("节目单下载失败：HTTP " + code);
                }
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("节目单下载已取消");
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    /** A cache file counts as fresh when it was written since the start of today. */
    public static boolean isFresh(File file) {
        return file.isFile() && file.length() > 0
                && file.lastModified() >= TimeUtil.startOfDay(System.currentTimeMillis());
    }

    public static EpgData readCache(File file) throws IOException {
        InputStream in = open(file);
        try {
            return parse(in, "").data;
        } finally {
            in.close();
        }
    }

    /** Opens a guide file, unzipping it when it starts with gzip's magic bytes 1f 8b. */
    public static InputStream open(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 65536);
        try {
            in.mark(2);
            int first = in.read();
            int second = in.read();
            in.reset();
            if (first == 0x1f && second == 0x8b) {
                return new GZIPInputStream(in, 65536);
            }
            return in;
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /** Labels every channel of data with the source name. */
    public static void restoreName(EpgData data, String name) {
        HashMap labels = (HashMap) data.labels;
        for (Object id : ((HashMap) data.schedules).keySet()) {
            labels.put(id, name);
        }
    }

    /** Adds from's channels to into; a channel id or key already in into keeps its first source. */
    public static void merge(EpgData into, EpgData from) {
        HashMap keys = (HashMap) into.keys;
        HashMap labels = (HashMap) into.labels;
        HashMap schedules = (HashMap) into.schedules;
        HashMap fromLabels = (HashMap) from.labels;
        for (Object item : ((HashMap) from.schedules).entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (!schedules.containsKey(entry.getKey())) {
                schedules.put(entry.getKey(), entry.getValue());
                labels.put(entry.getKey(), fromLabels.get(entry.getKey()));
            }
        }
        for (Object item : ((HashMap) from.keys).entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (!keys.containsKey(entry.getKey())) {
                keys.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Makes data the guide shown. Callers hold the manager's lock and have checked generation. */
    public final void publish(EpgData data, ArrayList<String> names) {
        store = data;
        sourceNames = new ArrayList<>(names);
    }

    /** The programmes of channel, matched by its EPG id, then by its name; empty when none. */
    public static List<TimeSpan> programmesFor(EpgData data, ChannelInfo2 channel) {
        if (data == null || channel == null) return Collections.emptyList();
        HashMap keys = (HashMap) data.keys;
        HashMap schedules = (HashMap) data.schedules;
        String[] candidates = {channel.epgId, channel.name};
        for (String candidate : candidates) {
            if (candidate == null) continue;
            Object id = keys.get(normalizeKey(candidate));
            if (id == null) continue;
            List<TimeSpan> list = (List<TimeSpan>) schedules.get(id);
            if (list != null) return list;
        }
        return Collections.emptyList();
    }

    /** The channel list's programme line: the published guide's programme of channel covering timeMs. */
    @Override
    public String programAt(ChannelInfo2 channel, long timeMs) {
        for (TimeSpan programme : programmesFor(store, channel)) {
            if (programme.contains(timeMs)) return programme.title;
        }
        return null;
    }

    /** Channel ids and names match ignoring case, blanks, '-' and '_' ("CCTV-1" = "cctv1"). */
    public static String normalizeKey(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        String lower = name.toLowerCase(Locale.US);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (!Character.isWhitespace(c) && c != '-' && c != '_') builder.append(c);
        }
        return builder.toString();
    }

    /** The trimmed, non-empty URLs in their order, each once. */
    public static ArrayList normalizeNames(String[] names) {
        ArrayList<String> list = new ArrayList<>();
        if (names == null) return list;
        for (String name : names) {
            if (name == null) continue;
            String value = name.trim();
            if (!value.isEmpty() && !list.contains(value)) list.add(value);
        }
        return list;
    }

    /** One string naming the whole source list, for comparing two requests. */
    public static String joinKey(ArrayList list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) builder.append('\n');
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    /**
     * Reads an XMLTV document: channel ids and display names become keys, programmes become
     * TimeSpans (start, stop, catchup-id, title). The name is the generator-info-name of the tv
     * element, else fallbackName.
     */
    public static EpgSource parse(InputStream in, String fallbackName) throws IOException {
        EpgData data = new EpgData();
        HashMap keys = (HashMap) data.keys;
        HashMap schedules = (HashMap) data.schedules;
        String name = fallbackName;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelId = null;
            String programmeChannel = null;
            long start = 0L;
            long stop = 0L;
            String catchupId = "";
            String title = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("节目单解析已取消");
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("tv".equals(tag)) {
                        String generator = parser.getAttributeValue(null, "generator-info-name");
                        if (generator != null && !generator.trim().isEmpty()) name = generator.trim();
                    } else if ("channel".equals(tag)) {
                        channelId = parser.getAttributeValue(null, "id");
                        if (channelId != null) addKey(keys, channelId, channelId);
                    } else if ("display-name".equals(tag) && channelId != null) {
                        addKey(keys, parser.nextText(), channelId);
                    } else if ("programme".equals(tag)) {
                        programmeChannel = parser.getAttributeValue(null, "channel");
                        start = parseTime(parser.getAttributeValue(null, "start"));
                        stop = parseTime(parser.getAttributeValue(null, "stop"));
                        String id = parser.getAttributeValue(null, "catchup-id");
                        catchupId = id == null ? "" : id;
                        title = null;
                    } else if ("title".equals(tag) && programmeChannel != null && title == null) {
                        String text = parser.nextText().trim();
                        if (!text.isEmpty()) title = text;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("channel".equals(tag)) {
                        channelId = null;
                    } else if ("programme".equals(tag)) {
                        // A programme without channel, times or a positive length is skipped.
                        if (programmeChannel != null && start > 0L && stop > start) {
                            ArrayList list = (ArrayList) schedules.get(programmeChannel);
                            if (list == null) {
                                list = new ArrayList();
                                schedules.put(programmeChannel, list);
                                addKey(keys, programmeChannel, programmeChannel);
                            }
                            list.add(new TimeSpan(start, stop, catchupId, title));
                        }
                        programmeChannel = null;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("节目单格式无效：" + e.getMessage(), e);
        }
        // Each schedule is sorted by start and fixed, so readers can share it.
        Comparator<TimeSpan> byStart = new Comparator<TimeSpan>() {
            @Override
            public int compare(TimeSpan a, TimeSpan b) {
                return a.startMs < b.startMs ? -1 : a.startMs == b.startMs ? 0 : 1;
            }
        };
        for (Object item : schedules.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            ArrayList<TimeSpan> list = (ArrayList<TimeSpan>) entry.getValue();
            Collections.sort(list, byStart);
            entry.setValue(Collections.unmodifiableList(list));
        }
        restoreName(data, name);
        return new EpgSource(data, name);
    }

    public static void addKey(HashMap keys, String name, String channelId) {
        String key = normalizeKey(name);
        if (!key.isEmpty() && !keys.containsKey(key)) keys.put(key, channelId);
    }

    /**
     * An XMLTV time, "yyyyMMddHHmmss +hhmm": missing trailing digits count as 0, a missing offset
     * means local time. 0 when it cannot be read.
     */
    public static long parseTime(String value) {
        if (value == null) return 0L;
        String text = value.trim();
        int digits = 0;
        while (digits < text.length() && digits < 14 && Character.isDigit(text.charAt(digits))) digits++;
        if (digits < 8) return 0L;
        String stamp = (text.substring(0, digits) + "000000").substring(0, 14);
        String rest = text.substring(digits).trim();
        TimeZone zone = TimeZone.getDefault();
        if (rest.length() >= 5 && (rest.charAt(0) == '+' || rest.charAt(0) == '-')) {
            try {
                int hours = Integer.parseInt(rest.substring(1, 3));
                int minutes = Integer.parseInt(rest.substring(3, 5));
                int offset = (hours * 60 + minutes) * 60000 * (rest.charAt(0) == '-' ? -1 : 1);
                zone = new java.util.SimpleTimeZone(offset, "epg");
            } catch (NumberFormatException ignored) {
                // Not an offset: local time.
            }
        }
        Calendar calendar = Calendar.getInstance(zone);
        calendar.clear();
        calendar.set(Integer.parseInt(stamp.substring(0, 4)), Integer.parseInt(stamp.substring(4, 6)) - 1,
                Integer.parseInt(stamp.substring(6, 8)), Integer.parseInt(stamp.substring(8, 10)),
                Integer.parseInt(stamp.substring(10, 12)), Integer.parseInt(stamp.substring(12, 14)));
        return calendar.getTimeInMillis();
    }
}
