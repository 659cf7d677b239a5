package app.tv;

/**
 * Starts resolving one Yangshipin channel (resolveYspChannel): the resolver loads the channel's
 * page, https://yangshipin.cn/tv/home?pid= plus the target's pid (the page ChannelGuide gives
 * these channels), and reports to callback under the switch's session. Runs on the UI thread.
 */
public final class YspResolveTask implements Runnable {
    public final WebSourceResolver resolver;
    public final ChannelInfo2 target;
    public final YspResultCallback callback;
    public final int session;
    /** UrlUtils.buildRequestKey's key for this request; no reader of it is known yet. */
    public final String requestKey;

    public YspResolveTask(WebSourceResolver resolver, ChannelInfo2 target, YspResultCallback callback, int session,
            String requestKey) {
        this.resolver = resolver;
        this.target = target;
        this.callback = callback;
        this.session = session;
        this.requestKey = requestKey;
    }

    @Override
    public final void run() {
        resolver.resolve(session, "https://yangshipin.cn/tv/home?pid=" + target.yangshipinPid, callback);
    }
}
