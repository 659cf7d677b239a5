package app.tv;

import android.util.Log;

/**
 * The WebSourceResolver listener of one Yangshipin resolve (resolveYspChannel): the stream the
 * page plays goes to onUrlResolved for channel, a failure is shown under channel's name. Either is
 * dropped once another switch started. The resolver calls only onInfo and onError; the other
 * callbacks have nothing to do here.
 */
public final class YspResultCallback implements PlayerEventListener {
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

    @Override
    public void onInfo(int id, String url, String pageUrl, String userAgent, String cookie) {
        if (!current()) return;
        Log.i("MainActivity", "Yangshipin stream resolved pid=" + target.yangshipinPid + " channel=" + channel.name);
        activity.onUrlResolved(channel, url, false, "tcp");
    }

    @Override
    public void onError(int id, String message) {
        if (!current()) return;
        activity.clearErrorOnUi();
        activity.showMessage(channel.name, message);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onTitle(String title) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onProgress(int position, int duration) {
    }

    @Override
    public void onWarning(int code, String message) {
    }

    @Override
    public void onNotice(int code, String message) {
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onFlags(boolean flag1, boolean flag2, boolean flag3) {
    }

    @Override
    public void onUrl(String url) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onMetadata(String key, String value) {
    }

    @Override
    public void onRequest(int id, String url) {
    }
}
