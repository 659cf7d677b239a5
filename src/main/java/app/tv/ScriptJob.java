package app.tv;

/**
 * A Ku9 script loaded for one channel request (ScriptLoadTask mode 0), handed to the UI thread
 * through TaskDispatcher kind 9 and run there by its RemoteHelper.
 */
public final class ScriptJob {
    /** The RemoteHelper generation the script was loaded under; a newer one drops the job. */
    public final int generation;
    /** The playback session (MainActivity.currentSession) the channel was opened in. */
    public final int session;
    public final String name;
    /** The script's address. */
    public final String url;
    /** The script's text. */
    public final String source;
    /** The activity and the channel the stream is for. */
    public final ActivityBinding binding;
    /** The number RemoteHelper.register gave the job; only the newest registered job runs. */
    public int handle;

    public ScriptJob(int generation, int session, String name, String url, String source, ActivityBinding binding) {
        this.generation = generation;
        this.session = session;
        this.name = name;
        this.url = url;
        this.source = source;
        this.binding = binding;
    }
}
