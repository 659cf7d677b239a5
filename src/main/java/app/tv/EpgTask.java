/*
 * Runs one of two background jobs, chosen by `kind`. Kind 0 refreshes an `EpgManager`'s programme
 * guide from a list of source URLs; any other kind loads a bitmap for a remote channel and posts
 * the result to `MainActivity` on the UI thread. For the guide, `token` is compared with
 * `manager.generation` before each source and inside each synchronized publish, so a newer refresh
 * makes this run stop or skip publishing. When nothing is shown yet, a quick pass first publishes
 * cached data; the full pass then publishes partial snapshots while the store is still empty, and
 * the whole merge at the end. The `finally` block clears `loading` and notifies the callback on
 * every exit from the guide job, including the early token returns.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 后台任务：kind 为 0 时刷新节目单，否则解析远程频道。
 */
public final class EpgTask implements Runnable {
    /**
     * 0 selects the guide refresh; any other value selects remote channel resolution.
     */
    public final int kind;
    /**
     * An `EpgManager` for kind 0, otherwise the `MainActivity`.
     */
    public final Object target;
    /**
     * An `ArrayList` of source URLs for kind 0, otherwise a single URL string.
     */
    public final Serializable sources;
    /**
     * The manager generation at the time the task was created. A mismatch means this run is out of
     * date.
     */
    public final int token;
    /**
     * A `RemoteControlApi` for kind 0, otherwise the `ChannelInfo2` whose name is used in the
     * failure log.
     */
    public final Object callback;

    public EpgTask(Object target, Serializable sources, int token, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.sources = sources;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // 刷新节目单
                EpgManager manager = (EpgManager) target;
                ArrayList<String> sources = (ArrayList<String>) this.sources;
                int myToken = token;
                RemoteControlApi callback = (RemoteControlApi) this.callback;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Keeps each readFreshCache result by URL, including null, so the full pass below
                    // reuses it instead of reading the same cache twice.
                    HashMap<String, EpgSource> cache = new HashMap<>();
                    // 尚无节目单时，先用已缓存的数据尽快展示
                    if (((HashMap) manager.store.schedules).isEmpty()) {
                        EpgData merged = new EpgData();
                        ArrayList<String> names = new ArrayList<>();
                        SharedPreferences prefs = manager.context.getSharedPreferences("epg_cache", Context.MODE_PRIVATE);
                        for (int i = 0; i < sources.size(); i++) {
                            // Stops as soon as a newer refresh has changed the generation. The
                            // `finally` block still runs.
                            if (myToken != manager.generation) return;
                            EpgSource src = manager.readFreshCache(i, sources.get(i));
                            // Also stores null results, so the full pass below can tell "already
                            // read" apart from "not read".
                            cache.put(sources.get(i), src);
                            if (src != null && !((HashMap) src.data.schedules).isEmpty()) {
                                EpgManager.merge(merged, src.data);
                                names.add(src.name);
                                continue;
                            }
                            // 未取到新数据，用缓存兜底
                            EpgData cacheFile = manager.cacheFileFor(i, sources.get(i));
                            // The cache file is used only if the URL saved under its key in
                            // preferences is this source's URL. A file recorded for another URL is
                            // skipped.
                            if (!sources.get(i).equals(prefs.getString((String) cacheFile.keys, ""))) {
                                continue;
                            }
                            // Only files that `isFresh` rejects are read here. A failed read is
                            // logged, and that source is skipped.
                            if (!EpgManager.isFresh((File) cacheFile.file)) {
                                try {
                                    EpgData cached = EpgManager.readCache((File) cacheFile.file);
                                    if (cached != null) {
                                        // Uses the saved label, falling back to the source URL
                                        // itself.
                                        String cachedName = prefs.getString((String) cacheFile.labels, sources.get(i));
                                        EpgManager.restoreName(cached, cachedName);
                                        EpgManager.merge(merged, cached);
                                        names.add(cachedName);
                                    }
                                } catch (Exception e) {
                                    Log.w("EpgManager", "Unable to restore cached EPG");
                                }
                            }
                        }
                        boolean published = false;
                        // Checking the generation and publishing under the manager's lock keeps a
                        // newer run from being overwritten by this quick pass.
                        synchronized (manager) {
                            if (myToken == manager.generation && !((HashMap) merged.schedules).isEmpty()) {
                                manager.publish(merged, names);
                                published = true;
                            }
                        }
                        if (published) {
                            callback.runOnMainThread();
                        }
                    }
                    // 正常路径：获取全部源数据
                    EpgData merged = new EpgData();
                    ArrayList<String> names = new ArrayList<>();
                    String lastError = "";
                    for (int i = 0; i < sources.size(); i++) {
                        if (myToken != manager.generation) return;
                        try {
                            String url = sources.get(i);
                            EpgData cacheFile = manager.cacheFileFor(i, url);
                            // `containsKey` rather than a null check, so a cached null result from
                            // the quick pass is reused instead of reading again.
                            EpgSource source = cache.containsKey(url) ? cache.get(url) : manager.readFreshCache(i, url);
                            EpgSource result = EpgManager.loadSource(manager, url, cacheFile, source);
                            EpgManager.merge(merged, result.data);
                            names.add(result.name);
                            boolean published = false;
                            synchronized (manager) {
                                // A partial result is published only while more sources remain,
                                // the store is still empty, and something has been merged. This
                                // lets the first usable source appear before slow ones finish.
                                if (myToken == manager.generation && i + 1 < sources.size()
                                        && ((HashMap) manager.store.schedules).isEmpty()
                                        && !((HashMap) merged.schedules).isEmpty()) {
                                    // The three maps are copied into new ones, so later merges
                                    // into `merged` do not add entries to the published data.
                                    EpgData snapshot = new EpgData();
                                    ((HashMap) snapshot.keys).putAll((HashMap) merged.keys);
                                    ((HashMap) snapshot.labels).putAll((HashMap) merged.labels);
                                    ((HashMap) snapshot.schedules).putAll((HashMap) merged.schedules);
                                    manager.publish(snapshot, names);
                                    published = true;
                                }
                            }
                            if (published) {
                                callback.runOnMainThread();
                            }
                        } catch (Exception e) {
                            // Keeps only the first failure's message, using the exception class
                            // name when the message is null. One failing source does not stop the
                            // loop.
                            if (lastError.isEmpty()) {
                                lastError = e.getMessage() == null ? e.getClass().getSimpleName()
                                        : e.getMessage();
                            }
                            Log.w("EpgManager", "Unable to load EPG source " + sources.get(i), e);
                        }
                    }
                    // Any merged data counts as success, even if some sources failed. Only a fully
                    // empty result falls through to the throw.
                    if (!((HashMap) merged.schedules).isEmpty()) {
                        synchronized (manager) {
                            if (myToken == manager.generation) {
                                manager.publish(merged, names);
                            }
                        }
                        return;
                    }
                    // Reports the first source error or, if no source threw, a fixed "no guide
                    // available" message.
                    throw new IOException(lastError.isEmpty() ? "没有可用的节目单" : lastError);
                } catch (Exception e) {
                    synchronized (manager) {
                        // The error and its timestamp are recorded only for the current
                        // generation, so an out-of-date run cannot overwrite a newer run's state.
                        if (myToken == manager.generation) {
                            manager.lastError =
                                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                            manager.lastErrorTime = SystemClock.elapsedRealtime();
                        }
                    }
                    Log.w("EpgManager", "Unable to refresh EPG", e);
                } finally {
                    // `loading` is cleared only if this run is still current, so it is not cleared
                    // while a newer refresh is still running.
                    if (myToken == manager.generation) manager.loading = false;
                    callback.runOnMainThread();
                }
                return;
            }
            default: {
                // MainActivity 远程频道解析
                MainActivity activity = (MainActivity) target;
                // The interrupt is checked before starting and again after the blocking load, so a
                // cancelled run posts nothing to the UI.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    String url = (String) this.sources;
                    int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
                    int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
                    String castHost = "";
                    // The cast host stays an empty string when there is no management server.
                    if (activity.managementServer != null) castHost = activity.managementServer.hostFor(activity.castHostUrl);
                    BitmapFuture future = activity.sessionRouter.loadBitmap(url, castHost);
                    if (Thread.currentThread().isInterrupted()) return;
                    // Dispatch code 18 delivers the loaded future. The error path below uses 19
                    // with the exception.
                    activity.runOnUiThread(new TaskDispatcher(this, future, 18));
                } catch (Exception e) {
                    if (!Thread.currentThread().isInterrupted()) {
                        android.util.Log.w("MainActivity", "Unable to resolve remote channel " + ((ChannelInfo2) this.callback).name, e);
                        activity.runOnUiThread(new TaskDispatcher(this, e, 19));
                    }
                }
            }
        }
    }
}
