/*
 * Runs one blocking job as a Callable, chosen by mode. Mode 0 loads a URL through an HlsPlayer,
 * using loadEntry when findEntry returns an entry and loadUrl otherwise. Modes 1 and 2 resolve a
 * channel. Any other mode looks up a host through a CachingDns delegate, turning a null or empty
 * result into UnknownHostException and a non-empty one into an unmodifiable copy.
 */
package app.tv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dns;

public final class MultiTaskCallable implements Callable<Object> {
    public final int mode; public final Object owner; public final String argument;
    public MultiTaskCallable(Object owner, String argument, int mode) { this.mode = mode; this.owner = owner; this.argument = argument; }
    @Override public Object call() throws IOException, InterruptedException {
        switch (mode) {
            case 0: { HlsPlayer c = (HlsPlayer) owner; String url = argument; UrlEntry s = c.findEntry(url); return s == null ? c.loadUrl(url) : c.loadEntry(url, s);}
            // An inactive channel or an interrupted thread aborts before resolveChannel is called;
            // modes 1 and 2 differ only in the exception message.
            case 1: { HlsPlayer m = (HlsPlayer) owner; if (!m.channelActive || Thread.currentThread().isInterrupted()) throw new InterruptedException("CCTV channel switched"); return HlsPlayer.resolveChannel(m, argument);}
            case 2: { HlsPlayer m = (HlsPlayer) owner; if (!m.channelActive || Thread.currentThread().isInterrupted()) throw new InterruptedException("CMG channel switched"); return HlsPlayer.resolveChannel(m, argument);}
            // Any other mode: DNS lookup through the wrapped resolver.
            default: { CachingDns dns = (CachingDns) owner; Dns delegate = dns.delegate; String host = argument; List<InetAddress> r = delegate.lookup(host); if (r == null || r.isEmpty()) throw new UnknownHostException(host); return Collections.unmodifiableList(new ArrayList<>(r));}
        }
    }
}
