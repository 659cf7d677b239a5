package app.tv;

import org.json.JSONObject;

/**
 * A playback command from the phone (POST /api/control), run on the UI thread after
 * RemoteControlApi.controlPlayback has checked it: next/previous channel, play/pause toggle, play a
 * given group/channel/source, previous/next source line, play a sniffed web resource, or end the
 * phone's takeover.
 */
public final class PlaybackActionTask implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final PlayerState sniffed;
    public final JSONObject request;
    public final int group;
    public final int channel;
    public final int source;

    public PlaybackActionTask(MainActivity activity, String action, PlayerState sniffed, JSONObject request,
            int group, int channel, int source) {
        this.activity = activity;
        this.action = action;
        this.sniffed = sniffed;
        this.request = request;
        this.group = group;
        this.channel = channel;
        this.source = source;
    }

    @Override
    public final void run() {
        if (activity.isFinishing()) return;
        switch (action) {
            case "next":
                activity.stepChannel(1);
                break;
            case "previous":
                activity.stepChannel(-1);
                break;
            case "toggle":
                activity.togglePlayback();
                break;
            case "play":
                // The group, channel and source were checked against the lists by the caller.
                activity.resetSession();
                activity.clearErrorOnUi();
                activity.channelGroupIndex = group;
                activity.selectSource(channel, source);
                break;
            case "sourcePrevious":
                activity.switchChannel(-1, false, "", false);
                break;
            case "sourceNext":
                activity.switchChannel(1, false, "", false);
                break;
            case "playSniffed":
                activity.openSniffedSource(sniffed);
                break;
            case "endTakeover":
                MainActivity.abandonRemoteCatalog(activity, "手机已结束接管，已恢复本机频道");
                break;
        }
    }
}
