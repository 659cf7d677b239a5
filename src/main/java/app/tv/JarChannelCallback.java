package app.tv;

import android.webkit.WebView;

/**
 * The ChannelHost a JAR channel page is opened with: it speaks for one channel switch (session)
 * and goes stale as soon as another switch starts.
 */
public final class JarChannelCallback implements ChannelHost {
    public final MainActivity activity;
    public final int session;
    public final ChannelInfo2 channel;

    public JarChannelCallback(MainActivity activity, int session, ChannelInfo2 channel) {
        this.activity = activity;
        this.session = session;
        this.channel = channel;
    }

    @Override
    public boolean current() {
        return session == activity.currentSession && !activity.isFinishing();
    }

    @Override
    public void status(String value) {
        if (!current()) return;
        activity.showMessage(channel.name, value);
    }

    @Override
    public void play(String url) {
        if (!current()) return;
        // onUrlResolved moves to the UI thread itself when called from the plugin's thread.
        activity.onUrlResolved(channel, url, false, "tcp");
    }

    @Override
    public void configureBrowser(WebView view) {
        ChannelPluginHost host = activity.channelPage;
        if (host == null || !current()) return;
        new ChannelHostBridge(host, host.epoch, this).configureBrowser(view);
    }
}
