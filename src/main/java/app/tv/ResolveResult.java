package app.tv;

/**
 * The reply target of one Yangshipin resolve: the caller's request id and listener. It stands from
 * the start of the resolve until the page is dropped, so a renderer that dies while resolving or
 * while keeping the stream alive can still be reported (TaskRunnable2's resolver case).
 */
public final class ResolveResult {
    public final int id;
    public final YspResultCallback listener;
    public String url;

    public ResolveResult(int id, YspResultCallback listener) {
        this.id = id;
        this.listener = listener;
    }
}
