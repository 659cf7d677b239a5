package app.tv;

import android.util.Log;
import android.webkit.ValueCallback;

import java.io.IOException;

/**
 * The answer of a Ku9 script run by a RemoteHelper, on the UI thread. Kind 0 gets the stream
 * address the script resolved and plays it for the job's channel; kind 1 gets the failure and
 * shows it over the channel. Either is dropped when the helper moved on to another job or
 * generation, or the playback session changed.
 */
public final class ResolveListener implements ValueCallback<String> {
    public final RemoteHelper resolver;
    public final ScriptJob request;
    public final int kind;

    public ResolveListener(RemoteHelper resolver, ScriptJob request) {
        this(resolver, request, 0);
    }

    public ResolveListener(RemoteHelper resolver, ScriptJob request, int kind) {
        this.resolver = resolver;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (resolver.currentRequest != request || request.generation != resolver.generation) return;
        resolver.currentRequest = null;
        MainActivity activity = (MainActivity) request.binding.activity;
        ChannelInfo2 channel = (ChannelInfo2) request.binding.value;
        if (activity.isFinishing() || request.session != activity.currentSession) return;
        if (kind == 0) {
            Log.i("Ku9ScriptResolver", "Ku9 script resolved " + request.url);
            try {
                activity.playWithFallback(channel, value, false);
                return;
            } catch (IOException e) {
                value = e.getMessage();
            }
        }
        activity.releasePlayer();
        activity.clearErrorOnUi();
        activity.showMessage(channel.name, value);
    }
}
