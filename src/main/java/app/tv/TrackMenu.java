/*
 * Feeds a popup list of tracks and reacts to picks in it. getProgramData builds the rows and the
 * selected index from the parallel trackIds and trackNames arrays. It shows a single placeholder
 * row while loading or when no tracks exist. onSelectionChanged either starts a reload or starts
 * applying a track on the shared uiExecutor, setting the matching flag and refreshing the popup
 * first. Picks are ignored while loading or applying is set.
 */
package app.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.channel.ProgramListener;

public final class TrackMenu implements ProgramListener {
    public final Activity activity;
    public final GestureRouter popup;
    public String[] trackIds = new String[0];
    public String[] trackNames = new String[0];
    public String currentTrack = "";
    public View anchorView;
    /**
     * Starts true, so the first popup shows the loading row until tracks arrive.
     */
    public boolean loading = true;
    public boolean applying;
    /**
     * Index of the track being applied; -1 when none is pending.
     */
    public int pendingIndex = -1;

    public TrackMenu(Activity activity, GestureRouter popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public Bundle getProgramData(int kind) {
        Bundle data = new Bundle();
        // Cloned so the in-progress suffix never alters trackNames itself.
        String[] items = trackNames.clone();
        int selected = -1;
        // Placeholder rows leave selected at -1. When the list is empty, the single row acts as a
        // reload button, as onSelectionChanged shows.
        if (loading) {
            items = new String[]{"\u6b63\u5728\u8bfb\u53d6\u2026"};
        } else if (trackIds.length == 0) {
            items = new String[]{"\u91cd\u65b0\u52a0\u8f7d\u9009\u9879"};
        } else {
            for (int i = 0; i < trackIds.length; i++) {
                // Match is by id, so trackIds and trackNames must stay the same length and
                // order.
                if (trackIds[i].equals(currentTrack)) {
                    selected = i;
                }
                if (applying && i == pendingIndex) {
                    items[i] = items[i] + " \u00b7 \u6b63\u5728\u5e94\u7528\u2026";
                }
            }
        }
        data.putStringArray("items", items);
        data.putInt("selected", selected);
        return data;
    }

    @Override
    public void onSelectionChanged(int kind, int position) {
        if (loading || applying) {
            return;
        }
        // With no tracks, any pick means the reload row was chosen, whatever the position.
        if (trackIds.length == 0) {
            loading = true;
            refreshPopup();
            RadioUiLoader.uiExecutor.execute(new DelayedRestart(this, 5));
            return;
        }
        // Out-of-range positions are dropped before any flag changes, so the menu stays usable.
        if (position < 0 || position >= trackIds.length) {
            return;
        }
        applying = true;
        pendingIndex = position;
        refreshPopup();
        showToast("\u6b63\u5728\u5207\u6362\u5531\u7247\u754c\u9762\u2026");
        RadioUiLoader.uiExecutor.execute(new DeferredTask(this, trackIds[position], trackNames[position], 7));
    }

    @Override
    public void onRefresh() {
        popup.refresh();
    }

    public final void refreshPopup() {
        // Updates only while the popup is showing this menu's anchor view as its content, so
        // another menu in the same popup is left alone.
        if (anchorView != null && popup.isShowing() && ((PopupWindow) popup.popup).getContentView() == anchorView && !activity.isFinishing()) {
            popup.update();
        }
    }

    public final void showToast(String text) {
        if (activity.isFinishing()) {
            return;
        }
        // If the popup is hidden and anchorView is still null, both sides are null and the toast
        // shows even without window focus.
        if (activity.hasWindowFocus() || (popup.isShowing() ? ((PopupWindow) popup.popup).getContentView() : null) == anchorView) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
