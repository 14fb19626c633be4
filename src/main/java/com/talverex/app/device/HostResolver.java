package com.talverex.app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import com.talverex.app.util.HostLookup;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A single DNS look-up through the platform's {@link DnsResolver}, bound to the active
 * {@link Network}.
 *
 * <p>Security: the hostname is used only as a look-up key. It is never handed to a shell,
 * so a name like {@code $(reboot).example.com} is a string for the resolver, not a command.
 */
public final class HostResolver {
    private HostResolver() {}

    /**
     * Shared deadline for both the A and AAAA queries, not per query.
     */
    private static final long TIMEOUT_MS = 4000L;
    /**
     * DNS response code 3 is NXDOMAIN (the name does not exist).
     */
    private static final int RCODE_NXDOMAIN = 3;

    // At most two look-ups run at once; further callers get BUSY.
    private static final java.util.concurrent.Semaphore SLOTS =
            new java.util.concurrent.Semaphore(2);
    // Resolver callbacks run directly on the thread that delivers them.
    private static final java.util.concurrent.Executor DIRECT = new java.util.concurrent.Executor() {
        @Override public void execute(Runnable command) { command.run(); }
    };

    /**
     * Looks up the host once on the active network. Blocks the caller up to
     * {@value #TIMEOUT_MS} ms. No retry: the first answer, or the exhausted deadline,
     * is the verdict.
     *
     * @param family address family name as accepted by {@code HostLookup.family}
     */
    public static String resolve(Context context, String host, String family) {
        String name = HostLookup.normalize(host);
        int requested = HostLookup.family(family);
        if (name == null || requested < 0) {
            return HostLookup.render(HostLookup.Status.INVALID, null);
        }
        // BUSY is returned without waiting. The slot is released in finally only on paths that
        // acquired it.
        if (!SLOTS.tryAcquire()) return HostLookup.render(HostLookup.Status.BUSY, null);
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            if (network == null) return HostLookup.render(HostLookup.Status.NO_NETWORK, null);
            return query(network, name, requested);
        } catch (RuntimeException failure) {
            return HostLookup.render(HostLookup.Status.FAILED, null);
        } finally {
            SLOTS.release();
        }
    }

    private static String query(Network network, String name, int family) {
        java.util.List<Integer> types = new java.util.ArrayList<>();
        // Family 4 queries A only, family 6 queries AAAA only, and any other accepted value
        // queries both.
        if (family != 6) types.add(Integer.valueOf(DnsResolver.TYPE_A));
        if (family != 4) types.add(Integer.valueOf(DnsResolver.TYPE_AAAA));

        // One count per issued query. Each callback, answer or error, counts down exactly once.
        final CountDownLatch done = new CountDownLatch(types.size());
        final CancellationSignal signal = new CancellationSignal();
        // Callbacks may arrive on resolver threads, hence the synchronized list.
        final List<String> addresses = Collections.synchronizedList(new ArrayList<String>());
        // Verdict precedence: NXDOMAIN overrides anything, FAILED only replaces NODATA, and NODATA
        // is the default when nothing sets it.
        final HostLookup.Status[] worst = {HostLookup.Status.NODATA};

        for (Integer type : types) {
            DnsResolver.getInstance().query(network, name, type, 0, DIRECT, signal,
                    new DnsResolver.Callback<List<InetAddress>>() {
                        @Override public void onAnswer(List<InetAddress> answers, int rcode) {
                            if (answers != null) {
                                for (InetAddress address : answers) {
                                    addresses.add(address.getHostAddress());
                                }
                            }
                            if (rcode == RCODE_NXDOMAIN) {
                                synchronized (worst) { worst[0] = HostLookup.Status.NXDOMAIN; }
                            }
                            done.countDown();
                        }

                        @Override public void onError(DnsResolver.DnsException error) {
                            synchronized (worst) {
                                if (worst[0] == HostLookup.Status.NODATA) {
                                    worst[0] = HostLookup.Status.FAILED;
                                }
                            }
                            done.countDown();
                        }
                    });
        }

        boolean completed;
        try {
            completed = done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            completed = false;
        }
        if (!completed) {
            // Addresses that arrived before the deadline still count.
            signal.cancel();
        }
        // The copy is taken under the list lock so late callbacks cannot modify it mid-copy.
        synchronized (addresses) {
            List<String> chosen = HostLookup.select(new ArrayList<>(addresses), family);
            // Any address found wins over timeouts, errors and NXDOMAIN from the other query.
            if (!chosen.isEmpty()) return HostLookup.render(HostLookup.Status.OK, chosen);
        }
        if (!completed) return HostLookup.render(HostLookup.Status.TIMEOUT, null);
        // Every callback has finished here; worst[] holds the final verdict.
        synchronized (worst) { return HostLookup.render(worst[0], null); }
    }
}
