/*
 * Keeps the user's channel sources and turns their playlists into the channel groups the player
 * shows. The source list, the main playlist URL, hidden channels, group on/off states and group
 * order all live in the "tv_player" preferences; remote playlists are copied into the app's files
 * under a name built from each source's id, together with their HTTP validators. Reads go through
 * collectGroups (stored copies or the phone's merged list, no network), while fetch, setSources
 * and setPlaylistUrl download first. Every path ends in parse, then addGroups to drop hidden
 * channels, then arrange to drop disabled groups and apply the user's order; each setter writes
 * its preference and returns the result of loadCached.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's channel sources: playlists (M3U or TXT) given by URL or local file. Keeps the list of
 * sources and the per-source hidden channels in the "tv_player" preferences, a copy of each
 * downloaded playlist in the app's files ("online-playlist-ID.txt"), and turns playlist text into
 * channel groups.
 */
public final class PlaylistRepository {
    /** The playlist the phone merged from its sources (mergeSources); while it exists it is the list. */
    public static final String MERGED_PLAYLIST = "mobile-merged-playlist.m3u";

    /**
     * Used both for the preferences and for the app's files directory, where the stored copies and
     * the merged list are kept.
     */
    public final Context context;
    public final SharedPreferences prefs;

    public PlaylistRepository(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
    }

    /** The main playlist URL set by the user, "" when none. */
    public final String getSourceUrl() {
        // Trimmed here, so a stored value of spaces counts as "no main URL" everywhere that checks
        // the length.
        return prefs.getString("playlist_url", "").trim();
    }

    /** The configured sources: the list set from the phone page, then the main playlist URL. */
    public final ArrayList<SourceRecord> cachedEntries() {
        ArrayList<SourceRecord> entries = new ArrayList<SourceRecord>();
        // Locations already listed; a later item with the same location is skipped, and the main
        // URL is only added when no list item has it.
        HashSet<String> seen = new HashSet<String>();
        try {
            // If the stored text is not a valid JSON array, the constructor throws and none of the
            // list items are kept, but the main URL is still appended below.
            JSONArray array = new JSONArray(prefs.getString("playlist_sources", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String location = item.optString("location", "").trim();
                if (location.length() == 0 || !seen.add(location)) {
                    continue;
                }
                // An id is cut to letters, digits, '_' and '-', since it becomes part of a file
                // name; when nothing is left, the id is derived from the location by hashing, so
                // the same location always gets the same id.
                String id = sanitizeName(item.optString("id", ""));
                entries.add(new SourceRecord(id.length() > 0 ? id : sourceId(location),
                        item.optString("name", location), location, item.optBoolean("enabled", true)));
            }
        } catch (JSONException e) {
            android.util.Log.w("MainActivity", "Stored channel sources are invalid", e);
        }
        String main = getSourceUrl();
        if (main.length() > 0 && seen.add(main)) {
            // The main URL always comes last and is always enabled; its id is derived from its
            // location, like a list item that has no id.
            entries.add(new SourceRecord(sourceId(main), "频道源", main, true));
        }
        return entries;
    }

    /**
     * Groups from the stored copies of the enabled sources (or from the playlist the phone merged,
     * while there is one), hidden channels and groups left out, in the user's group order.
     */
    public final ChannelGroup[] loadCached() {
        // Hidden channels are removed in collectGroups, before arrange drops disabled groups, so a
        // group whose channels are all hidden never reaches the group settings.
        return arrange(collectGroups());
    }

    /** Every group of the stored copies, hidden channels left out, before the group settings. */
    private ArrayList<ChannelGroup> collectGroups() {
        ArrayList<ChannelGroup> groups = new ArrayList<ChannelGroup>();
        JSONObject hidden = hiddenSettings();
        // When the merged file exists it is the only input; the stored per-source copies are read
        // only if it is missing or cannot be read.
        File merged = new File(context.getFilesDir(), MERGED_PLAYLIST);
        if (merged.isFile()) {
            try {
                addGroups(groups, parse(new String(readFully(new FileInputStream(merged)), "UTF-8"), MERGED_PLAYLIST),
                        hidden.optJSONObject(MERGED_PLAYLIST));
                // Returning here keeps the per-source copies from being added on top of the merged
                // list.
                return groups;
            } catch (IOException e) {
                android.util.Log.w("MainActivity", "Unable to read the merged channel list", e);
            }
        }
        for (SourceRecord entry : cachedEntries()) {
            if (!entry.enabled) {
                continue;
            }
            try {
                // Remote sources are only read from their stored copy here; a source never
                // downloaded gives null and adds no groups, and nothing is fetched from the
                // network.
                byte[] data = isLocalSource(entry.location) ? readLocalSource(entry.location) : readCache(entry);
                if (data != null) {
                    addGroups(groups, parse(new String(data, "UTF-8"), entry.location),
                            hidden.optJSONObject(entry.location));
                }
            } catch (IOException e) {
                // One unreadable source is logged and skipped, so the others still load.
                android.util.Log.w("MainActivity", "Unable to read channel source " + entry.location, e);
            }
        }
        return groups;
    }

    /**
     * Downloads the enabled sources again (url first when it is one of them or the only one),
     * stores the copies and returns the new groups.
     */
    public final ChannelSnapshot fetch(String url) throws IOException, JSONException {
        ArrayList<ChannelGroup> groups = new ArrayList<ChannelGroup>();
        ArrayList<SourceRecord> loaded = new ArrayList<SourceRecord>();
        ArrayList<SourceRecord> entries = cachedEntries();
        // The url argument is only used when no source is configured at all; otherwise the
        // configured list, which already includes the main URL, is used as it is.
        if (url != null && url.length() > 0 && entries.isEmpty()) {
            entries.add(new SourceRecord(sourceId(url), "频道源", url, true));
        }
        JSONObject hidden = hiddenSettings();
        for (SourceRecord entry : entries) {
            if (!entry.enabled) {
                continue;
            }
            byte[] data;
            if (isLocalSource(entry.location)) {
                data = readLocalSource(entry.location);
            } else {
                // Unlike loadPlaylist, this download sends no validators and has no stored-copy
                // fallback: one failing source throws out of fetch, and the groups gathered before
                // it are lost.
                data = download(entry.location);
                // The copy is stored before parsing, so a later loadCached sees the new playlist
                // even if the caller drops the result.
                storeEntry(entry, data);
            }
            addGroups(groups, parse(new String(data, "UTF-8"), entry.location), hidden.optJSONObject(entry.location));
            loaded.add(entry);
        }
        // While the merged list exists the snapshot's groups come from it (through loadCached),
        // not from the downloads just made; the loaded sources are still counted.
        return new ChannelSnapshot(new File(context.getFilesDir(), MERGED_PLAYLIST).isFile() ? loadCached() : arrange(groups),
                loaded.size(), loaded);
    }

    /** All channels of one source, hidden ones included; empty when the source has no copy. */
    public final ChannelInfo2[] channelsFor(String sourceUrl) throws IOException {
        ArrayList<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
        for (SourceRecord entry : cachedEntries()) {
            // Matches the location exactly as stored, so the argument must be the source's trimmed
            // location.
            if (!entry.location.equals(sourceUrl)) {
                continue;
            }
            byte[] data = isLocalSource(entry.location) ? readLocalSource(entry.location) : readCache(entry);
            if (data != null) {
                // Parsed without addGroups, so hidden channels are included and groups keep their
                // parsed order, not the user's.
                for (ChannelGroup group : parse(new String(data, "UTF-8"), entry.location)) {
                    for (ChannelInfo2 channel : group.channels) {
                        channels.add(channel);
                    }
                }
            }
        }
        return channels.toArray(new ChannelInfo2[channels.size()]);
    }

    /** Per source URL: {"hidden": [lower-case channel names]}. */
    public final JSONObject hiddenSettings() {
        try {
            // Keyed by source location, or by MERGED_PLAYLIST for the phone's merged list; a value
            // that is not valid JSON reads as no hidden channels.
            return new JSONObject(prefs.getString("playlist_hidden_channels", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Keeps the downloaded copy of entry for loadCached. */
    public final void storeEntry(SourceRecord entry, byte[] data) throws IOException {
        // The file name comes from the source id, so two sources that share an id share one stored
        // copy.
        FileOutputStream out = context.openFileOutput("online-playlist-" + entry.sourceId + ".txt", Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** The stored copy of entry, or null when it was never downloaded. */
    public final byte[] readCache(SourceRecord entry) throws IOException {
        File file = new File(context.getFilesDir(), "online-playlist-" + entry.sourceId + ".txt");
        // readFully closes the stream it is given, so the FileInputStream opened here is not
        // leaked.
        return file.isFile() ? readFully(new FileInputStream(file)) : null;
    }

    public final byte[] readLocalSource(String location) throws IOException {
        String path = location.startsWith("file://") ? location.substring("file://".length()) : location;
        if (location.startsWith("content://")) {
            InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(location));
            // openInputStream can return null for a provider that gives no stream; this is turned
            // into an IOException so callers only deal with one failure type.
            if (in == null) {
                throw new IOException("无法读取频道源文件");
            }
            return readFully(in);
        }
        // Any other location is taken as a file path as written.
        return readFully(new FileInputStream(path));
    }

    /**
     * Reads entry's playlist, downloading it when it can be done before deadline (an
     * elapsedRealtime). The stored validators make the download conditional: an unchanged
     * playlist (HTTP 304) gives the stored copy as fresh (it is current); a failed download or a
     * passed deadline give it not fresh.
     * Throws only when there is no stored copy either.
     */
    public final PlaylistLoadResult loadPlaylist(SourceRecord entry, long deadline) throws IOException {
        if (isLocalSource(entry.location)) {
            // Local sources are never marked fresh and carry no validators, so setSources neither
            // rewrites a copy for them nor warns about them.
            return new PlaylistLoadResult(readLocalSource(entry.location), false, null);
        }
        PlaylistLoadResult.Metadata stored = PlaylistLoadResult.Metadata.fromJson(
                prefs.getString("playlist_cache_metadata_" + entry.sourceId, ""));
        // Read before the download is tried, so the fallback in the catch below still has the
        // stored copy when the network fails.
        byte[] cached = readCache(entry);
        long remaining = deadline - SystemClock.elapsedRealtime();
        try {
            // A deadline already passed takes the same path as a failed download: the stored copy
            // comes back not fresh, or the exception is thrown when there is none.
            if (remaining <= 0L) {
                throw new IOException("频道源下载超时");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.location).openConnection();
            // Connecting never waits more than 10 s: with a 25 s deadline and 25000 ms left, the
            // connect timeout is 10000 ms and the read timeout 25000 ms.
            connection.setConnectTimeout((int) Math.min(remaining, 10000L));
            // The read timeout applies to each read, not to the whole body, so a slow steady
            // download can run past deadline.
            connection.setReadTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "nTv/1.0");
            // Validators are only sent when there is a stored copy to fall back on, so a 304
            // cannot arrive for a source with no copy.
            if (cached != null && stored != null) {
                if (stored.etag.length() > 0) {
                    connection.setRequestProperty("If-None-Match", stored.etag);
                }
                if (stored.lastModified.length() > 0) {
                    connection.setRequestProperty("If-Modified-Since", stored.lastModified);
                }
            }
            try {
                int code = connection.getResponseCode();
                // The stored validators are handed back unchanged, so setSources writes the same
                // metadata again and the next request stays conditional.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                    return new PlaylistLoadResult(cached, true, stored);
                }
                // A 304 with no stored copy, and any other non-2xx code, become an IOException and
                // take the catch path below.
                if (code < 200 || code >= 300) {
                    throw new IOException("频道源下载失败：HTTP " + code);
                }
                byte[] data = readFully(connection.getInputStream());
                // The validators are taken from this response; a missing header is stored as "",
                // which makes the next request skip that header.
                return new PlaylistLoadResult(data, true, new PlaylistLoadResult.Metadata(connection.getHeaderField("ETag"),
                        connection.getHeaderField("Last-Modified"), System.currentTimeMillis()));
            } finally {
                // Runs on every return and throw inside the try, including the 304 return.
                connection.disconnect();
            }
        } catch (IOException e) {
            if (cached == null) {
                // With no stored copy there is nothing to fall back on, so the caller sees the
                // original failure.
                throw e;
            }
            android.util.Log.w("MainActivity", "Channel source " + entry.location + " not downloaded; using stored copy", e);
            return new PlaylistLoadResult(cached, false, stored);
        }
    }

    /**
     * Takes the channel list the phone merged from its sources: keeps sources as the source list,
     * the playlist as the list itself (MERGED_PLAYLIST), and gives its groups. sourcePlaylists
     * (one item per source read by the phone) counts the sources merged.
     */
    public final MergedSources mergeSources(JSONArray sources, byte[] playlist, JSONArray sourcePlaylists)
            throws UnsupportedEncodingException {
        ArrayList<String> warnings = new ArrayList<String>();
        int sourceCount = 0;
        if (sources != null) {
            // Cleaned first, so duplicate or empty locations never reach the stored list, and
            // every item is an object for the loop below.
            JSONArray normalized = normalizeSources(sources);
            prefs.edit().putString("playlist_sources", normalized.toString()).apply();
            for (int i = 0; i < normalized.length(); i++) {
                // Counts enabled sources only, so a disabled one is kept in the list but not
                // counted.
                if (normalized.optJSONObject(i).optBoolean("enabled", true)) {
                    sourceCount++;
                }
            }
        }
        if (sourcePlaylists != null) {
            // When the phone says how many source playlists it read, that number replaces the
            // count of enabled sources.
            sourceCount = sourcePlaylists.length();
        }
        try {
            FileOutputStream out = context.openFileOutput(MERGED_PLAYLIST, Context.MODE_PRIVATE);
            try {
                // The playlist is stored as is; collectGroups later reads this file instead of any
                // per-source copy.
                out.write(playlist);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            android.util.Log.w("MainActivity", "Unable to store the merged channel list", e);
            // A failed write only adds a warning: the groups below are still built from the bytes
            // in memory, but later reloads will not find the merged list.
            warnings.add("合并的频道列表未能保存");
        }
        ArrayList<ChannelGroup> groups = new ArrayList<ChannelGroup>();
        // Hidden channels of the merged list are looked up under the MERGED_PLAYLIST key, not
        // under any source's location.
        addGroups(groups, parse(new String(playlist, "UTF-8"), MERGED_PLAYLIST), hiddenSettings().optJSONObject(MERGED_PLAYLIST));
        return new MergedSources(arrange(groups), sourceCount, warnings);
    }

    /**
     * Replaces the source list (items {id, name, location, enabled}; the main playlist URL, which
     * getSources lists among them, included), drops the phone's merged list and reads every enabled
     * source again. A source that cannot be downloaded keeps its
     * stored copy and adds a warning; one with no copy either adds a warning only.
     */
    public final MergedSources setSources(JSONArray sources) throws IOException {
        // The main URL is removed in the same edit, so it only survives when the caller lists it
        // among the sources, as getSources does.
        prefs.edit().putString("playlist_sources", normalizeSources(sources).toString()).remove("playlist_url").apply();
        // Deleting the merged file makes collectGroups and fetch use the per-source copies again.
        context.deleteFile(MERGED_PLAYLIST);
        ArrayList<String> warnings = new ArrayList<String>();
        ArrayList<ChannelGroup> groups = new ArrayList<ChannelGroup>();
        JSONObject hidden = hiddenSettings();
        int sourceCount = 0;
        for (SourceRecord entry : cachedEntries()) {
            if (!entry.enabled) {
                continue;
            }
            // Counts every enabled source tried, including those that end up with only a warning.
            sourceCount++;
            try {
                // Each source gets its own 25 s from the moment it is tried, so several slow
                // sources can together take longer.
                PlaylistLoadResult result = loadPlaylist(entry, SystemClock.elapsedRealtime() + 25000L);
                if (result.fresh) {
                    // Only fresh results are stored, so a stored copy used after a failure is
                    // never written back over itself.
                    storeEntry(entry, result.data);
                    if (result.metadata != null) {
                        prefs.edit().putString("playlist_cache_metadata_" + entry.sourceId, result.metadata.toJson()).apply();
                    }
                } else if (!isLocalSource(entry.location)) {
                    // Local sources are never fresh, so without this check each of them would give
                    // a download warning.
                    warnings.add(entry.sourceName + "：下载失败，使用已保存的副本");
                }
                addGroups(groups, parse(new String(result.data, "UTF-8"), entry.location), hidden.optJSONObject(entry.location));
            } catch (IOException e) {
                // A source with no copy adds no groups but does not stop the loop; the other
                // sources still load.
                warnings.add(entry.sourceName + "：" + (e.getMessage() == null ? "读取失败" : e.getMessage()));
            }
        }
        return new MergedSources(arrange(groups), sourceCount, warnings);
    }

    /** Sets the main playlist URL ("" removes it), drops the phone's merged list and reloads. */
    public final ChannelGroup[] setPlaylistUrl(String url) throws IOException, JSONException {
        String trimmed = url == null ? "" : url.trim();
        // An empty URL is stored as "", which getSourceUrl and cachedEntries treat as no main URL.
        prefs.edit().putString("playlist_url", trimmed).apply();
        context.deleteFile(MERGED_PLAYLIST);
        // A blank URL just rebuilds the list from the stored copies; any other URL downloads every
        // enabled source through fetch.
        return trimmed.length() == 0 ? loadCached() : fetch(trimmed).groups;
    }

    /** Per source URL {"hidden": [channel names]}; given sources replace their stored settings. */
    public final ChannelGroup[] setChannelSettings(JSONObject settings) throws JSONException {
        JSONObject stored = hiddenSettings();
        if (settings != null) {
            java.util.Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key whose value is not an object (for example JSON null) removes that source's
                // hidden list; keys not given keep their stored list.
                JSONObject value = settings.optJSONObject(key);
                if (value == null) {
                    stored.remove(key);
                } else {
                    stored.put(key, value);
                }
            }
        }
        prefs.edit().putString("playlist_hidden_channels", stored.toString()).apply();
        return loadCached();
    }

    /** Items {name, enabled}: groups turned off are left out of the list. */
    public final ChannelGroup[] setGroupStates(JSONArray states) {
        JSONArray stored = new JSONArray();
        if (states != null) {
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.optJSONObject(i);
                // Items without a name are dropped; "enabled" defaults to true, so an item with
                // only a name stores an enabled group.
                if (state != null && state.optString("name", "").length() > 0) {
                    try {
                        stored.put(new JSONObject().put("name", state.optString("name", ""))
                                .put("enabled", state.optBoolean("enabled", true)));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        prefs.edit().putString("playlist_group_states", stored.toString()).apply();
        return loadCached();
    }

    /** Group names in the order wanted; groups not named keep their place after them. */
    public final ChannelGroup[] setGroupOrder(JSONArray order) {
        // Stored as given; names that match no group are ignored when the order is applied.
        prefs.edit().putString("playlist_group_order", order == null ? "[]" : order.toString()).apply();
        return loadCached();
    }

    /** Whether the favourites group is shown (ChannelGuide.applyGroups reads the same preference). */
    public final ChannelGroup[] setShowFavoritesGroup(boolean show) {
        // The favourites group is not built here; the returned groups are reloaded the same way as
        // by the other setters.
        prefs.edit().putBoolean("favorites_group_visible", show).apply();
        return loadCached();
    }

    /** The configured sources as {id, name, location, enabled}. */
    public final JSONArray getSources() {
        JSONArray array = new JSONArray();
        for (SourceRecord entry : cachedEntries()) {
            // Reflects the normalized entries, so the main URL appears last with its derived id;
            // passing the result to setSources keeps it.
            array.put(entry.toJson());
        }
        return array;
    }

    /** Every group of the stored copies in the user's order, as {name, enabled, channelCount}. */
    public final JSONArray getGroups() throws JSONException {
        // Disabled groups are included here, marked enabled false, so the phone page can turn them
        // back on.
        ArrayList<ChannelGroup> all = collectGroups();
        Set<String> disabled = disabledGroups();
        JSONArray array = new JSONArray();
        for (ChannelGroup group : order(all)) {
            array.put(new JSONObject().put("name", group.name).put("enabled", !disabled.contains(group.name))
                    .put("channelCount", group.channels.length));
        }
        return array;
    }

    /** Counts for the phone page: groups, groups shown, channels shown, channels hidden. */
    public final JSONObject getGroupStats() throws JSONException {
        // Groups with at least one channel left after hiding, before group states are applied.
        ArrayList<ChannelGroup> visible = collectGroups();
        int channels = 0;
        for (ChannelGroup group : visible) {
            channels += group.channels.length;
        }
        // arrange removes disabled groups, so shownChannels can be smaller than the channels count
        // above.
        ChannelGroup[] shown = arrange(visible);
        int shownChannels = 0;
        for (ChannelGroup group : shown) {
            shownChannels += group.channels.length;
        }
        int hidden = 0;
        JSONObject settings = hiddenSettings();
        // Counts every name in every stored hidden list, including lists of sources no longer
        // configured and names that match no channel; the same name in two lists counts twice.
        java.util.Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            JSONObject config = settings.optJSONObject(keys.next());
            if (config != null) {
                hidden += hiddenSet(config.optJSONArray("hidden")).size();
            }
        }
        // groupChannelCount covers all groups that have visible channels, channelCount only the
        // groups shown.
        return new JSONObject().put("groupCount", visible.size()).put("visibleGroupCount", shown.length)
                .put("channelCount", shownChannels).put("groupChannelCount", channels).put("hiddenChannelCount", hidden);
    }

    /** The groups without the ones turned off, in the user's order. */
    private ChannelGroup[] arrange(ArrayList<ChannelGroup> groups) {
        // Read once per call, so a group that several sources share is dropped from all of them by
        // one disabled entry.
        Set<String> disabled = disabledGroups();
        ArrayList<ChannelGroup> result = new ArrayList<ChannelGroup>();
        for (ChannelGroup group : order(groups)) {
            if (!disabled.contains(group.name)) {
                result.add(group);
            }
        }
        return result.toArray(new ChannelGroup[result.size()]);
    }

    /** Groups named in "playlist_group_order" first, in that order, then the others as they came. */
    private ArrayList<ChannelGroup> order(ArrayList<ChannelGroup> groups) {
        ArrayList<ChannelGroup> rest = new ArrayList<ChannelGroup>(groups);
        ArrayList<ChannelGroup> result = new ArrayList<ChannelGroup>();
        try {
            JSONArray order = new JSONArray(prefs.getString("playlist_group_order", "[]"));
            for (int i = 0; i < order.length(); i++) {
                String name = order.optString(i, "");
                // Every group with the name is moved, so groups from several sources that share a
                // name stay together; a name listed twice finds nothing left the second time.
                for (java.util.Iterator<ChannelGroup> it = rest.iterator(); it.hasNext(); ) {
                    ChannelGroup group = it.next();
                    if (group.name.equals(name)) {
                        result.add(group);
                        it.remove();
                    }
                }
            }
        } catch (JSONException e) {
            // Groups already moved before the failure keep their place; the rest follow below.
            android.util.Log.w("MainActivity", "Stored group order is invalid", e);
        }
        // Groups not named keep the order they came in, after the named ones.
        result.addAll(rest);
        return result;
    }

    private Set<String> disabledGroups() {
        HashSet<String> disabled = new HashSet<String>();
        try {
            JSONArray states = new JSONArray(prefs.getString("playlist_group_states", "[]"));
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.optJSONObject(i);
                // Only items with enabled explicitly false disable a group; a missing flag means
                // enabled.
                if (state != null && !state.optBoolean("enabled", true)) {
                    disabled.add(state.optString("name", ""));
                }
            }
        } catch (JSONException e) {
            android.util.Log.w("MainActivity", "Stored group states are invalid", e);
        }
        return disabled;
    }

    /** Items with a location, as {id, name, location, enabled}; the first of a location wins. */
    private static JSONArray normalizeSources(JSONArray sources) {
        JSONArray result = new JSONArray();
        HashSet<String> seen = new HashSet<String>();
        // A null sources array gives an empty list, which setSources stores, leaving only what the
        // main URL preference still holds.
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            String location = item == null ? "" : item.optString("location", "").trim();
            if (location.length() == 0 || !seen.add(location)) {
                continue;
            }
            String id = sanitizeName(item.optString("id", ""));
            // Ids follow the same rule as in cachedEntries, so both give the same id for an item.
            result.put(new SourceRecord(id.length() > 0 ? id : sourceId(location), item.optString("name", location),
                    location, item.optBoolean("enabled", true)).toJson());
        }
        return result;
    }

    public static byte[] download(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Fixed limits of 10 s to connect and 20 s per read, with no validators and no stored-copy
        // fallback.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "nTv/1.0");
        try {
            int code = connection.getResponseCode();
            // Any code outside 2xx, redirects that were not followed included, fails the download.
            if (code < 200 || code >= 300) {
                throw new IOException("频道源下载失败：HTTP " + code);
            }
            return readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The stream is always closed, even on failure, so callers hand it over and must not use it
     * afterwards.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; the loop only writes the bytes actually
            // read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void addGroups(ArrayList<ChannelGroup> groups, ChannelGroup[] parsed, JSONObject hiddenConfig) {
        for (ChannelGroup group : parsed) {
            // Hidden channels are removed per source, with that source's own hidden list.
            ChannelInfo2[] visible = visibleChannels(group.channels, hiddenConfig, false);
            // A group left with no channels is dropped rather than shown empty.
            if (visible.length > 0) {
                // A new group is built because the parsed one still holds the hidden channels.
                groups.add(new ChannelGroup(group.name, group.type, visible, group.url, group.cover));
            }
        }
    }

    /**
     * Reads M3U (#EXTM3U with #EXTINF lines) or TXT ("group,#genre#" headers and "name,url" lines,
     * several URLs joined with '#'). Entries with the same name in one group become one channel
     * with several sources.
     */
    public static ChannelGroup[] parse(String text, String sourceUrl) {
        // A leading byte order mark would otherwise hide "#EXTM3U" from the format check.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        LinkedHashMap<String, LinkedHashMap<String, ArrayList<String[]>>> groups =
                new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String[]>>>();
        HashMap<String, HashMap> attributesByName = new HashMap<String, HashMap>();
        // The format is decided once for the whole text: M3U only when the trimmed text begins
        // with #EXTM3U, otherwise every line is read as TXT.
        boolean m3u = text.trim().startsWith("#EXTM3U");
        // Entries before any group header or group-title fall into this default group.
        String group = "未分组";
        HashMap pending = null;
        String pendingName = null;
        // Splits on CRLF, LF or CR, so playlists from any platform give the same lines.
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.length() == 0) {
                continue;
            }
            if (m3u) {
                if (line.startsWith("#EXTINF:")) {
                    // A comma inside a quoted attribute does not end the attributes, so a
                    // group-title holding a comma stays whole.
                    int comma = findNameComma(line);
                    pending = CatchupSource.parseAttributes(comma < 0 ? line : line.substring(0, comma));
                    pendingName = comma < 0 ? "" : line.substring(comma + 1).trim();
                    // A group-title applies to this entry and to later ones that give none, since
                    // group is not reset between entries.
                    if (pending.get("group-title") != null) {
                        group = ((String) pending.get("group-title")).trim();
                    }
                } else if (line.startsWith("#EXTGRP:")) {
                    group = line.substring("#EXTGRP:".length()).trim();
                } else if (!line.startsWith("#") && pendingName != null) {
                    // An #EXTINF with no name uses the URL itself as the channel name.
                    String name = pendingName.length() > 0 ? pendingName : line;
                    addSource(groups, group.length() > 0 ? group : "未分组", name, line, pending);
                    attributesByName.put((group.length() > 0 ? group : "未分组") + "\u001f" + name, pending);
                    // Cleared so that a second URL line after one #EXTINF is not added again.
                    pending = null;
                    pendingName = null;
                }
            } else {
                int comma = line.indexOf(',');
                // A line with no comma, or starting with one, has no name and is skipped.
                if (comma <= 0) {
                    continue;
                }
                String name = line.substring(0, comma).trim();
                String value = line.substring(comma + 1).trim();
                // Checked before the '#' test below, so a header line is recognised even when its
                // name starts with '#'.
                if (value.startsWith("#genre#")) {
                    group = name;
                } else if (!line.startsWith("#")) {
                    // "name,a#b" gives the channel two sources, a and b; empty parts from "a##b"
                    // are skipped.
                    for (String url : value.split("#")) {
                        if (url.trim().length() > 0) {
                            addSource(groups, group, name, url.trim(), null);
                        }
                    }
                }
            }
        }
        ArrayList<ChannelGroup> result = new ArrayList<ChannelGroup>();
        for (String groupName : groups.keySet()) {
            LinkedHashMap<String, ArrayList<String[]>> channels = groups.get(groupName);
            ArrayList<ChannelInfo2> list = new ArrayList<ChannelInfo2>();
            for (String name : channels.keySet()) {
                ArrayList<String[]> sources = channels.get(name);
                String[] urls = new String[sources.size()];
                StringBuilder catchup = new StringBuilder();
                boolean anyCatchup = false;
                for (int i = 0; i < urls.length; i++) {
                    // Each source is a pair {url, catchup attributes}, as built by addSource.
                    urls[i] = sources.get(i)[0];
                    anyCatchup |= sources.get(i)[1].length() > 0;
                    // The catchup text holds one line per source in URL order, an empty line for a
                    // source without catchup, so line i belongs to urls[i].
                    catchup.append(i > 0 ? "\n" : "").append(sources.get(i)[1]);
                }
                HashMap attributes = attributesByName.get(groupName + "\u001f" + name);
                String number = attributes == null ? null : (String) attributes.get("tvg-chno");
                String epgId = attributes == null ? null : (String) attributes.get("tvg-id");
                if ((epgId == null || epgId.length() == 0) && attributes != null) {
                    epgId = (String) attributes.get("tvg-name");
                }
                // Without tvg-chno the number is the channel's 1-based position in its group; TXT
                // channels, which carry no attributes, are always numbered this way.
                ChannelInfo2 channel = new ChannelInfo2(number == null ? String.valueOf(list.size() + 1) : number, name,
                        null, urls, null, null, null, epgId);
                if (attributes != null) {
                    channel = channel.withLogo((String) attributes.get("tvg-logo"))
                            .withRadio("true".equalsIgnoreCase((String) attributes.get("radio")));
                }
                // Catchup text is attached only when at least one source has some, so channels
                // without it are left as built.
                list.add(anyCatchup ? channel.withCatchup(catchup.toString()) : channel);
            }
            result.add(new ChannelGroup(groupName, 3, list.toArray(new ChannelInfo2[list.size()]), sourceUrl, null));
        }
        return result.toArray(new ChannelGroup[result.size()]);
    }

    /** The comma that ends the attributes of an #EXTINF line: the first one outside quotes. */
    private static int findNameComma(String line) {
        char quote = 0;
        // Scanning starts after "#EXTINF:", so the prefix itself is never searched.
        for (int i = "#EXTINF:".length(); i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes only the same kind of quote ends them, so a ' inside "..." does not.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == ',') {
                return i;
            }
        }
        // With no comma outside quotes, or an unclosed quote, the whole line is taken as
        // attributes and the name is empty.
        return -1;
    }

    private static void addSource(LinkedHashMap<String, LinkedHashMap<String, ArrayList<String[]>>> groups,
                                  String group, String name, String url, HashMap attributes) {
        // A "$label" after the URL only names the line in TXT playlists
        int label = url.indexOf('$');
        // Only a '$' after the first character cuts the URL; for example a URL ending in "$HD"
        // loses the "$HD".
        if (label > 0) {
            url = url.substring(0, label);
        }
        // LinkedHashMaps keep groups and channels in the order first seen, which becomes the order
        // of the parsed result.
        LinkedHashMap<String, ArrayList<String[]>> channels = groups.get(group);
        if (channels == null) {
            channels = new LinkedHashMap<String, ArrayList<String[]>>();
            groups.put(group, channels);
        }
        ArrayList<String[]> sources = channels.get(name);
        if (sources == null) {
            sources = new ArrayList<String[]>();
            // A second entry with the same name in the same group adds a source to the existing
            // channel instead of a new channel.
            channels.put(name, sources);
        }
        StringBuilder catchup = new StringBuilder();
        if (attributes != null) {
            for (String key : new String[]{"catchup", "catchup-source", "catchup-days", "catchup-correction"}) {
                Object value = attributes.get(key);
                if (value != null) {
                    // Rebuilt as attributes in a fixed key order, for example catchup="append"
                    // catchup-days="7", whatever order the playlist gave.
                    catchup.append(catchup.length() > 0 ? " " : "").append(key).append("=\"").append(value).append('"');
                }
            }
        }
        sources.add(new String[]{url, catchup.toString()});
    }

    /** Channels not hidden by hiddenConfig; with includeHidden every channel. */
    public static ChannelInfo2[] visibleChannels(ChannelInfo2[] channels, JSONObject hiddenConfig, boolean includeHidden) {
        // With no hidden list for the source the same array is returned, not a copy.
        if (includeHidden || hiddenConfig == null) {
            return channels;
        }
        Set<String> hidden = hiddenSet(hiddenConfig.optJSONArray("hidden"));
        ArrayList<ChannelInfo2> visible = new ArrayList<ChannelInfo2>();
        for (ChannelInfo2 channel : channels) {
            // Both sides are lower-cased with Locale.US, so hiding matches names regardless of
            // case; the channel name is not trimmed.
            if (!hidden.contains(channel.name.toLowerCase(Locale.US))) {
                visible.add(channel);
            }
        }
        return visible.toArray(new ChannelInfo2[visible.size()]);
    }

    /** The lower-cased names in array. */
    public static Set<String> hiddenSet(JSONArray array) {
        HashSet<String> set = new HashSet<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Blank names are skipped, so they can never hide a channel.
                String name = array.optString(i, "").trim();
                if (name.length() > 0) {
                    set.add(name.toLowerCase(Locale.US));
                }
            }
        }
        return set;
    }

    /** A stable id for a channel of a source: from its name and first URL. */
    public static String channelId(ChannelInfo2 channel) {
        // The first 16 hex characters (64 bits) of a SHA-256 over name and first URL; renaming a
        // channel or changing its first URL gives a new id.
        return digest(channel.name + "\n" + (channel.url == null ? "" : channel.url)).substring(0, 16);
    }

    /** Changes whenever the channels of a source or its hidden list change. */
    public static String revision(ChannelInfo2[] channels, JSONObject hiddenConfig) {
        StringBuilder text = new StringBuilder();
        for (ChannelInfo2 channel : channels) {
            text.append(channel.name).append('\u001f');
            for (String url : channel.urls) {
                text.append(url).append('\u001f');
            }
            text.append('\n');
        }
        // Includes the hidden list as JSON text, so changing only which channels are hidden also
        // changes the revision.
        text.append(hiddenConfig == null ? "" : hiddenConfig.toString());
        return digest(text.toString()).substring(0, 16);
    }

    public static String sourceId(String location) {
        // The same location always gives the same 16-character id, which names its stored copy and
        // its validator preference.
        return digest(location).substring(0, 16);
    }

    private static String digest(String text) {
        try {
            return hexDigest(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // SHA-256 and UTF-8 are available on every Java platform, so this path is not expected
            // to be reached.
            throw new IllegalStateException(e);
        }
    }

    public static String hexDigest(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks handle negative bytes: byte -93 (0xA3) gives (b >> 4) & 15 = 10 and b & 15
            // = 3, so "a3" in lower case.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }

    /** Letters, digits, '_' and '-' only, at most 64 characters. */
    public static String sanitizeName(String name) {
        StringBuilder result = new StringBuilder();
        // Stops once 64 characters are kept; for example "my source#1" becomes "mysource1".
        for (int i = 0; i < name.length() && result.length() < 64; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Files and content URIs are read locally; everything else is downloaded. */
    public static boolean isLocalSource(String location) {
        String lower = location.toLowerCase(Locale.US);
        // Anything other than http or https, a bare path or a content URI included, is read
        // locally and never downloaded.
        return !lower.startsWith("http://") && !lower.startsWith("https://");
    }

    /** A local source outside the app's own files (where the phone's imported lists are): reading it needs the storage permission. */
    public final boolean isLocalPath(String location) {
        String path = location.startsWith("file://") ? location.substring("file://".length()) : location;
        // The trailing "/" keeps a sibling directory whose name only begins with the files
        // directory's name from counting as inside it; a content URI never begins with that path,
        // so it counts as outside.
        return isLocalSource(location) && !path.startsWith(context.getFilesDir().getAbsolutePath() + "/");
    }

    public static boolean isValidSourceUrl(String location) {
        String lower = location.trim().toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                // A URL that cannot be parsed throws an IOException subclass, and a URL with an
                // empty host is rejected too.
                return new URL(location.trim()).getHost().length() > 0;
            } catch (IOException e) {
                return false;
            }
        }
        // Local locations are accepted by prefix only; whether the file exists is not checked.
        return lower.startsWith("file://") || lower.startsWith("content://") || lower.startsWith("/");
    }
}
