/*
 * Builds a text report of the device's network state. It starts with a fixed header line, then
 * adds the network monitor's description and snapshot, the DNS mode, the resolver refresher's
 * state, and a described copy of etc/resolv.conf for each rootfs root that has a readable one. The
 * snapshot comes from the monitor returned by ensureStarted, or from a direct query when that
 * cached snapshot reports no connection.
 */
package com.talverex.app.device;

import android.content.Context;

import com.talverex.app.runtime.ResolverRefresher;
import com.talverex.app.util.Compat;
import com.talverex.app.util.NetworkSnapshot;
import com.talverex.app.util.ResolverConfig;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Fixed-shape local network status for the model. It neither contacts the network nor claims reachability beyond what the Android API reports. */
public final class NetworkDiagnostics {
    private NetworkDiagnostics() {
    }

    /**
     * Larger resolv.conf files are skipped rather than read, so each file adds at most 64 KiB of
     * input.
     */
    private static final long MAX_RESOLV_BYTES = 65_536L;

    public static String render(Context context, String dnsMode, List<String> rootfsRoots) {
        NetworkStateMonitor monitor = NetworkStateMonitor.ensureStarted(context);
        NetworkSnapshot snapshot = monitor.current();
        // The cached snapshot may lag, so a disconnected reading is replaced with a direct query
        // before it is reported.
        if (!snapshot.connected()) {
            snapshot = NetworkStateMonitor.query(context);
        }

        StringBuilder out = new StringBuilder("DSHA_NET_V1\n")
                .append(monitor.describe()).append(snapshot.render())
                .append("dns_mode=").append(dnsMode).append('\n')
                .append(ResolverRefresher.describe());

        // LinkedHashSet drops roots that appear in both sources and keeps the refresher's roots
        // first.
        Set<String> roots = new LinkedHashSet<>(ResolverRefresher.roots());
        if (rootfsRoots != null) roots.addAll(rootfsRoots);
        int count = 0;
        for (String root : roots) {
            String resolvConf = read(new File(root, "etc/resolv.conf"));
            if (resolvConf == null) continue;
            // count advances only for roots whose file was read, so the indices stay consecutive
            // even when some roots are skipped.
            out.append("rootfs.").append(count).append('=')
                    .append(new File(root).getName()).append('\n')
                    .append(ResolverConfig.describe(resolvConf, snapshot.dnsServers));
            count++;
        }
        if (count == 0) out.append("resolv_state=unavailable\n");
        return out.toString();
    }

    private static String read(File file) {
        try {
            // Symbolic links and non-regular files are refused, and any exception yields null;
            // both are treated like a missing file.
            if (Compat.isSymbolicLink(file) || !file.isFile()) return null;
            if (file.length() > MAX_RESOLV_BYTES) return null;
            return Compat.readAll(file);
        } catch (Exception ignored) {
            return null;
        }
    }
}
