package app.tv;

import android.util.Log;

/**
 * The WebSourceResolver listener of one Yangshipin resolve (resolveYspChannel): the stream the
 * page plays goes to onUrlResolved for channel, a failure is shown under channel's name. Either is
 * dropped once another switch started.
 */
public final class YspResultCallback {
    public final MainActivity activity;
    public final ChannelInfo2 target;
    public final ChannelInfo2 channel;
    public final int session;

    public YspResultCallback(MainActivity activity, ChannelInfo2 target, ChannelInfo2 channel, int session) {
        this.activity = activity;
        this.target = target;
        this.channel = channel;
        this.session = session;
    }

    public final boolean current() {
        return session == activity.currentSession && !activity.isFinishing();
    }

    public void onInfo(int id, String url, String pageUrl, String userAgent, String cookie) {
        if (!current()) return;
        Log.i("MainActivity", "Yangshipin stream resolved pid=" + target.yangshipinPid + " channel=" + channel.name);
        activity.onUrlResolved(channel, url, false, "tcp");
    }

    public void onError(int id, String message) {
        if (!current()) return;
        activity.clearErrorOnUi();
        activity.showMessage(channel.name, message);
    }
}
