/*
 * Tests CachingDns wrapped around a stub okhttp3 Dns that counts its calls. In the first test the
 * stub spin-waits until a latch opens, so a second caller arrives while the first lookup is still
 * pending. Both callers must get the same address object while the stub runs only once, and host
 * names are matched without regard to case. The second test checks that an empty answer raises
 * UnknownHostException carrying the host name and is not cached.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.Dns;
import org.junit.Test;

/** The proxy's DNS: one shared lookup per host, failures not kept. */
public class CachingDnsTest {
    @Test
    public void sharesOneLookupPerHostAmongCallers() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        InetAddress address = InetAddress.getByAddress("stream.example", new byte[] {10, 0, 0, 7});
        CachingDns dns = new CachingDns(host -> {
            calls.incrementAndGet();
            while (release.getCount() > 0) Thread.onSpinWait();
            return Collections.singletonList(address);
        });
        FutureTask<List<InetAddress>> waiting = new FutureTask<>(() -> dns.lookup("Stream.Example"));
        new Thread(waiting).start();
        while (dns.tasks.isEmpty()) Thread.sleep(5);
        FutureTask<List<InetAddress>> second = new FutureTask<>(() -> dns.lookup("stream.example"));
        new Thread(second).start();
        // Gives the second caller time to join the pending lookup before the stub is released.
        Thread.sleep(50);
        release.countDown();
        assertSame(address, waiting.get().get(0));
        assertSame(address, second.get().get(0));
        assertSame(address, dns.lookup("STREAM.example").get(0));
        // Three lookups written in three letter cases cause one stub call, so the cache keys
        // ignore case and keep a successful result.
        assertEquals(1, calls.get());
    }

    @Test
    public void aFailedOrEmptyLookupIsTriedAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Dns empty = host -> {
            calls.incrementAndGet();
            return Collections.emptyList();
        };
        CachingDns dns = new CachingDns(empty);
        for (int i = 0; i < 2; i++) {
            try {
                dns.lookup("gone.example");
                fail("an empty answer must fail");
            } catch (UnknownHostException expected) {
                assertEquals("gone.example", expected.getMessage());
            }
        }
        // Two stub calls for two lookups prove that the empty result was not cached.
        assertEquals(2, calls.get());
        try {
            // An empty host name is also refused with UnknownHostException.
            dns.lookup("");
            fail();
        } catch (UnknownHostException expected) {
        }
    }
}
