/*
 * Keeps one process-wide refresher that watches network snapshots and rewrites the resolver files
 * of registered container roots when the reported DNS servers change. start creates the instance
 * and subscribes it to NetworkStateMonitor. register records root paths and seeds the last applied
 * server list. Network events schedule a debounced refresh on a dedicated handler thread, which
 * checks the policy again, waits out exclusive maintenance, and then rewrites each root. describe
 * and roots expose the state for diagnostics. register does nothing until start has created the
 * instance.
 */
package com.talverex.app.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.talverex.app.device.NetworkStateMonitor;
import com.talverex.app.util.MaintenanceGate;
import com.talverex.app.util.NetworkSnapshot;
import com.talverex.app.util.ResolverRefreshPolicy;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the resolv.conf of registered container roots aligned with the DNS
 * servers Android currently reports, refreshing them when the network changes.
 */
public final class ResolverRefresher {

    private static final String TAG = "DSHA-DNS";
    private static final Object START = new Object();
    private static volatile ResolverRefresher instance;

    private final Context context;
    private final Handler handler;
    private final Runnable refresh = this::run;
    private final Set<String> roots = new CopyOnWriteArraySet<>();
    /**
     * Servers last written to every root without failure, or seeded by register;
     * ResolverRefreshPolicy compares each snapshot against this list.
     */
    private volatile List<String> applied = Collections.emptyList();
    /**
     * elapsedRealtime of the last completed pass; zero means no pass has run yet, which describe
     * reports as -1.
     */
    private volatile long refreshedAt;
    private volatile String lastResult = "none";

    private ResolverRefresher(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("dsha-dns-refresh");
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Runtime failures are only logged, so callers carry on without a refresher and later register
     * calls stay no-ops because instance remains null.
     */
    static void start(Context context) {
        if (context == null) return;
        try {
            get(context);
        } catch (RuntimeException e) {
            Log.w(TAG, "resolver refresher unavailable: " + e.getClass().getSimpleName());
        }
    }

    /** Records a container root whose resolv.conf should follow network changes. */
    static void register(Context context, File root, List<String> resolvers) {
        if (context == null || root == null || instance == null) return;
        String path;
        try {
            // The canonical path lets a root reached through different paths be stored once in the
            // set; if canonicalization throws, the absolute path is used instead.
            path = root.getCanonicalPath();
        } catch (IOException e) {
            path = root.getAbsolutePath();
        }
        instance.roots.add(path);
        // A null or empty list keeps the previous applied value, so an empty registration does not
        // count as a server change.
        if (resolvers != null && !resolvers.isEmpty()) instance.applied = List.copyOf(resolvers);
    }

    /**
     * Double-checked locking on the volatile instance, which is published only after the network
     * listener has been added.
     */
    private static ResolverRefresher get(Context context) {
        ResolverRefresher current = instance;
        if (current != null) return current;
        synchronized (START) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                ResolverRefresher created = new ResolverRefresher(app != null ? app : context);
                try {
                    NetworkStateMonitor monitor = NetworkStateMonitor.ensureStarted(created.context);
                    monitor.addListener((event, snapshot) -> created.onNetwork(snapshot));
                } catch (RuntimeException e) {
                    // Quitting the looper stops the thread started by the constructor when
                    // creation fails; the exception still propagates to start.
                    created.handler.getLooper().quit();
                    throw e;
                }
                instance = created;
            }
            return instance;
        }
    }

    public static String describe() {
        ResolverRefresher current = instance;
        if (current == null) return "resolver_refresh=idle\n";
        long at = current.refreshedAt;
        // If refreshedAt is 10000 and the clock reads 12500, this reports 2500.
        long ago = at == 0 ? -1 : SystemClock.elapsedRealtime() - at;
        return "resolver_refresh=" + current.lastResult +
                "\nresolver_refresh_ago_ms=" + ago +
                "\nresolver_roots=" + current.roots.size() +
                "\n";
    }

    public static List<String> roots() {
        ResolverRefresher current = instance;
        return current == null ? Collections.emptyList() : List.copyOf(current.roots);
    }

    private void onNetwork(NetworkSnapshot snapshot) {
        if (!ResolverRefreshPolicy.shouldRefresh(applied, snapshot.dnsServers)) return;
        // Removing the pending callback before posting makes a burst of events within 400 ms
        // collapse into one run.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 400);
    }

    private void run() {
        // Reads the current snapshot instead of the event's, so the delayed run uses the newest
        // servers.
        NetworkSnapshot current = NetworkStateMonitor.ensureStarted(context).current();
        List<String> next = current.dnsServers;
        if (!ResolverRefreshPolicy.shouldRefresh(applied, next)) return;

        // Do not rewrite resolver files while maintenance holds the exclusive gate;
        // retry later instead.
        if (MaintenanceGate.shared().isExclusive()) {
            lastResult = "deferred_maintenance";
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, 5_000);
            return;
        }

        int failed = 0, refreshed = 0;
        for (String value : roots) {
            File root = new File(value);
            // Roots without an etc directory are skipped and count as neither refreshed nor
            // failed.
            if (!new File(root, "etc").isDirectory()) continue;
            try {
                RuntimeTools.refreshResolver(context, root, next);
                refreshed++;
            } catch (IOException | RuntimeException e) {
                failed++;
                Log.w(TAG, "resolv.conf refresh failed: " + e.getClass().getSimpleName());
            }
        }
        refreshedAt = SystemClock.elapsedRealtime();
        // With two roots where one throws, the result is "failed"; if no root had etc, it is
        // "no_roots".
        lastResult = failed > 0 ? "failed" : refreshed > 0 ? "ok" : "no_roots";
        // Only remember the servers when every refresh succeeded, so a later
        // network change still triggers another attempt after a failure.
        if (failed == 0) applied = List.copyOf(next);
    }
}
