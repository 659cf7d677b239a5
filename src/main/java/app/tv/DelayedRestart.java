package app.tv;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Restarts or reloads something after the caller has let go of it. The kind decides how target is
 * cast: 1 closes a released catch-up proxy (HlsPlayer) on its own thread; 2 reopens the management
 * page of a ManagementActivity after a render crash; 5 reads the radio UI choices for a TrackMenu
 * off the UI thread, 7 then ends its loading state on the UI thread; 6 shows a newly switched radio
 * UI (RadioHost) in every registered AudioArtworkView.
 */
public final class DelayedRestart implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedRestart(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((HlsPlayer) target).close();
                return;
            case 2: {
                ManagementActivity activity = (ManagementActivity) target;
                // Only while the crash page still stands: the reopen button may have come first.
                if (activity.fallbackView == null || activity.isFinishing()) return;
                activity.offset = 0;
                activity.refreshRequested = true;
                activity.refresh();
                return;
            }
            case 5: {
                TrackMenu menu = (TrackMenu) target;
                Context context = menu.activity.getApplicationContext();
                try {
                    RadioCatalog.refreshCatalog(context, false);
                    List catalog = RadioCatalog.loadCatalog(context);
                    String[] ids = new String[catalog.size()];
                    String[] names = new String[catalog.size()];
                    for (int i = 0; i < ids.length; i++) {
                        PluginEntry choice = (PluginEntry) catalog.get(i);
                        ids[i] = choice.id;
                        names[i] = choice.name;
                    }
                    // The menu shows trackNames and matches currentTrack against trackIds.
                    menu.trackIds = ids;
                    menu.trackNames = names;
                    menu.currentTrack = RadioUiLoader.getPrefs(context).getString("selected", RadioUiLoader.getPrefs(context).getString("style", "classic"));
                } catch (Exception e) {
                    Log.w("RadioUi", "Style list failed", e);
                    menu.trackIds = new String[0];
                    menu.trackNames = new String[0];
                }
                menu.activity.runOnUiThread(new DelayedRestart(menu, 7));
                return;
            }
            case 6: {
                RadioHost host = (RadioHost) target;
                synchronized (RadioUiLoader.class) {
                    // A later switch has already posted its own restart.
                    if (RadioUiLoader.currentUi != host) return;
                    Iterator<WeakReference<AudioArtworkView>> iterator = RadioUiLoader.choiceList.iterator();
                    while (iterator.hasNext()) {
                        AudioArtworkView view = iterator.next().get();
                        if (view == null) {
                            iterator.remove();
                        } else {
                            view.showItem(host);
                        }
                    }
                }
                return;
            }
            case 7: {
                TrackMenu menu = (TrackMenu) target;
                menu.loading = false;
                menu.refreshPopup();
                return;
            }
        }
    }
}
