/*
 * Dispatches clicks by the action code fixed at construction. 0 toggles the programme guide, 1
 * toggles the favourite, 2 resets the playback UI, and any other code goes back.
 */
package app.tv;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public MainClickListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public void onClick(View v) {
        switch(action){
            // Toggles only when the current channel has programmes. Switching the guide off saves
            // the list position before focus returns to the channel list.
            case 0:if(activity.hasProgrammes(activity.currentChannelIndex())){activity.epgEnabled=!activity.epgEnabled;activity.updateEpisodeList(activity.currentChannelIndex());if(activity.epgEnabled)activity.focusEntryList();else{activity.saveEntryListPosition();activity.channelList.requestFocus();}activity.cancelAutoHide();}break;
            case 1:activity.toggleFavorite(activity.currentChannelIndex());activity.cancelAutoHide();break;
            case 2:activity.resetPlaybackUi(false);break;
            default:activity.handleBack();break;
        }
    }
}
