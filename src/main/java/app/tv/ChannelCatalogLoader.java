/*
 * Loads the channel groups on a background thread and passes them to
 * MainActivity.applyChannelGroups. With a cast host URL set, it fetches the remote catalog and
 * falls back to the local cache on failure. On a cold start with automatic updates, it applies the
 * cache first and then refreshes from the repository's source URL. Otherwise it uses the cache
 * alone. Each apply is skipped once the activity is finishing, a newer request has changed
 * requestCounter, or castHostUrl differs from the value read at the start.
 */
package app.tv;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

public final class ChannelCatalogLoader implements Runnable {
    public final MainActivity activity;
    public final boolean coldStart;
    public final int requestId;
    public final int selectedIndex;

    public ChannelCatalogLoader(MainActivity activity, boolean coldStart, int requestId, int selectedIndex) {
        this.activity = activity;
        this.coldStart = coldStart;
        this.requestId = requestId;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        long startedAt = android.os.SystemClock.elapsedRealtime();
        // Read once so that the later equality checks detect a host change made while this load
        // was running.
        String hostUrl = activity.castHostUrl;
        try {
            ChannelGroup[] groups;
            boolean api = false;
            boolean network = hostUrl.length() > 0;
            if (network) {
                try {
                    // Throws NullPointerException when sessionRouter is null, which the
                    // RuntimeException handler below logs without applying anything.
                    activity.sessionRouter.getClass();
                    groups = HttpHelper.fetchCatalog(hostUrl);
                    api = true;
                    Log.i("MainActivity", "Loaded remote channel catalog from " + hostUrl);
                } catch (IOException error) {
                    Log.w("MainActivity", "Remote channel catalog unavailable; using local cache", error);
                    groups = activity.playlistRepository.loadCached();
                } catch (JSONException error) {
                    Log.w("MainActivity", "Remote channel catalog response is invalid; using cache", error);
                    groups = activity.playlistRepository.loadCached();
                }
            } else if (activity.autoUpdateChannelList && coldStart) {
                groups = activity.playlistRepository.loadCached();
                // The cache is applied early only while this request is still current; a stale
                // request stops here and skips the refresh.
                if (activity.isFinishing() || requestId != activity.requestCounter.get() || !hostUrl.equals(activity.castHostUrl)) return;
                activity.applyChannelGroups(groups, false, false);
                Log.i("MainActivity", "Cached channel catalog applied before automatic refresh");
                try {
                    PlaylistRepository refresher = activity.playlistRepository;
                    groups = refresher.fetch(refresher.getSourceUrl()).groups;
                    Log.i("MainActivity", "Channel list refreshed automatically on cold start");
                } catch (IOException error) {
                    Log.w("MainActivity", "Automatic channel list refresh failed; using cache", error);
                    // The cached groups were already applied above, so a failed refresh simply
                    // ends the task.
                    return;
                } catch (JSONException error) {
                    Log.w("MainActivity", "Automatic channel list source data is invalid; using cache", error);
                    return;
                }
            } else groups = activity.playlistRepository.loadCached();
            if (!activity.isFinishing() && requestId == activity.requestCounter.get() && hostUrl.equals(activity.castHostUrl)) {
                // The last flag is true only for a successful remote fetch; a cache fallback or a
                // cold-start refresh passes false.
                activity.applyChannelGroups(groups, false, network && api);
                if (network && api) activity.lastCatalogGeneration = this.selectedIndex;
            }
            int channels = 0;
            // Counts are logged even when the guard above discarded the result; for example, two
            // groups of 10 and 5 channels log 2 groups and 15 channels.
            for (ChannelGroup group : groups) channels += group.channels.length;
            Log.i("MainActivity", "Channel catalog ready in " + (android.os.SystemClock.elapsedRealtime() - startedAt) + " ms: " + groups.length + " groups, " + channels + " channels");
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the thread's owner can still see the cancellation.
            Thread.currentThread().interrupt();
        } catch (RuntimeException error) {
            Log.w("MainActivity", "Unable to load complete channel catalog", error);
        }
    }
}
