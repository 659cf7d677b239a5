/*
 * Timeout for a script request that acts only if that request is still the host's pending2.
 */
package app.tv;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final ScriptRunner host;
    public final ScriptRequest request;
    public TimeoutTask(ScriptRunner host, ScriptRequest request, int kind) { this.kind = kind; this.host = host; this.request = request; }
    /**
     * Kind 0 fails the request with a parse-timeout error; any other kind just clears the pending
     * request.
     */
    @Override public final void run() { if (kind == 0) { if (host.pending2 == request) request.fail("脚本解析超时"); } else if (host.pending2 == request) host.clearPending2(); }
}
