/*
 * Resolves hostnames through the wrapped okhttp Dns so that each lowercased host has a single
 * lookup that every caller shares. The first caller to miss creates a FutureTask, publishes it
 * with putIfAbsent and runs it on its own thread. Concurrent and later callers block on that same
 * task's result. Successful results stay in the map. A failed task is removed so the next lookup
 * tries again.
 */
package app.tv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import okhttp3.Dns;

public final class CachingDns implements Dns {
    public final Dns delegate;
    public final ConcurrentHashMap<String, FutureTask<List<InetAddress>>> tasks = new ConcurrentHashMap<>();

    public CachingDns(Dns delegate) {
        this.delegate = delegate;
    }

    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null || hostname.length() == 0) throw new UnknownHostException("Empty hostname");
        String host = hostname.toLowerCase(Locale.US);
        FutureTask<List<InetAddress>> task = tasks.get(host);
        if (task == null) {
            // The key is lowercased, but the callable receives the hostname as the caller wrote
            // it.
            FutureTask<List<InetAddress>> created = new FutureTask(new MultiTaskCallable(this, hostname, 3));
            // When two threads miss at once, putIfAbsent picks one winner to run the task; the
            // other adopts the published task and waits on it.
            FutureTask<List<InetAddress>> current = tasks.putIfAbsent(host, created);
            if (current == null) {
                task = created;
                task.run();
            } else task = current;
        }
        try {
            return task.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            UnknownHostException error = new UnknownHostException("DNS interrupted: " + hostname);
            error.initCause(ex);
            throw error;
        } catch (ExecutionException ex) {
            // The two-argument remove drops the entry only while it still maps to this failed
            // task, so a newer task put there by another thread survives.
            tasks.remove(host, task);
            UnknownHostException error = new UnknownHostException(hostname);
            error.initCause(ex.getCause());
            throw error;
        }
    }
}
