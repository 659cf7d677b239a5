/*
 * Reacts to selection changes in the lists of MainActivity. Mode 0 refreshes program info for the
 * channel list. Any other mode moves the checked row and updates episodes and highlights.
 */
package app.tv;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item-selection listener for the lists of {@link MainActivity};
 * {@code mode} chooses which list it serves.
 */
public final class ItemSelectListener
        implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;
    public final int mode;

    public ItemSelectListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(final AdapterView adapterView,
            final View view,
            final int pos,
            final long row) {

        switch (mode) {
        case 0:
            // Selections whose position differs from what the tracker's selectionOr returns for
            // pos are ignored.
            if (activity.channelListTracker.selectionOr(pos) != pos) {
                return;
            }
            // The EPG adapter is refreshed only when no skin UI is active; the program title
            // updates either way.
            if (UiSkinManager.currentUi == null) {
                activity.epgAdapter.notifyDataSetChanged();
            }
            activity.updateProgramTitle();
            return;
        default:
            final MainActivity mainActivity = this.activity;
            if (mainActivity.groupSelection.selectionOr(pos) != pos) {
                return;
            }
            // Sync visual group selection with the data model.
            mainActivity.channelList.setItemChecked(pos, true);
            // The adapter selection, episode list and highlight are all driven by the same pos as
            // the checked row.
            mainActivity.channelAdapter.setSelection(pos);
            mainActivity.updateEpisodeList(pos);
            mainActivity.updateChannelHighlight();
            return;
        }
    }

    /**
     * Losing the selection needs no action.
     */
    @Override
    public void onNothingSelected(final AdapterView adapterView) {
    }

    // --- Unused handlers ----------------------------------------------------

    @SuppressWarnings("UnusedParameters")
    private void onSelectionReset(final AdapterView parent) {
    }

    @SuppressWarnings("UnusedParameters")
    private void onSelectionCleared(final AdapterView parent) {
    }
}
