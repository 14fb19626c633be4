/*
 * Holds one network's state as immutable, normalized values: missing strings get defaults and DNS
 * servers are cleaned into an unmodifiable copy. render writes the key=value report that
 * NetworkHealthPolicy.redactNetReport later strips of DNS servers and the private DNS name, while
 * toString shows only the transport, flags and server count.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Immutable facts about a data network. */
public final class NetworkSnapshot {
    /**
     * Handle 0 and transport none make this report as disconnected.
     */
    public static final NetworkSnapshot NONE = new NetworkSnapshot(
            0L, "none", false, false, false,
            Collections.emptyList(), "unknown", "", false, false);

    public final long handle;
    public final String transport;
    public final boolean vpn;
    public final boolean validated;
    public final boolean blocked;
    public final List<String> dnsServers;
    public final String privateDns;
    public final String privateDnsServer;
    public final boolean ipv4;
    public final boolean ipv6;

    public NetworkSnapshot(
            long handle, String transport, boolean vpn, boolean validated,
            boolean blocked, List<String> dnsServers, String privateDns,
            String privateDnsServer, boolean ipv4, boolean ipv6
    ) {
        this.handle = handle;
        // A missing transport becomes other, not none, so a nonzero handle with no transport still
        // counts as connected.
        this.transport = transport == null || transport.isEmpty() ? "other" : transport;
        this.vpn = vpn;
        this.validated = validated;
        this.blocked = blocked;
        // normalizeDns builds a new list, so later changes to the caller's list do not show here.
        this.dnsServers = Collections.unmodifiableList(normalizeDns(dnsServers));
        this.privateDns = privateDns == null || privateDns.isEmpty() ? "unknown" : privateDns;
        this.privateDnsServer = privateDnsServer == null ? "" : privateDnsServer;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    public boolean connected() { return handle != 0L && !"none".equals(transport); }

    public static String transport(
            boolean wifi, boolean cellular, boolean ethernet, boolean bluetooth
    ) {
        // The first true flag wins, so a network with both wifi and cellular reports wifi; none
        // set gives other.
        if (wifi) return "wifi";
        if (cellular) return "cellular";
        if (ethernet) return "ethernet";
        if (bluetooth) return "bluetooth";
        return "other";
    }

    /** Keep order, trim entries, and drop duplicates, empty entries and
     *  scoped addresses containing '%'. */
    public static List<String> normalizeDns(List<String> raw) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (null != raw) for (String item : raw) {
            if (null == item) continue;
            item = item.trim();
            // For example, a, " a ", "b%x" and an empty string normalize to just a, since trimming
            // makes the second a duplicate.
            if (item.isEmpty() || item.indexOf('%') >= 0) continue;
            values.add(item);
        }
        return new ArrayList<>(values);
    }

    public String render() {
        StringBuilder out = new StringBuilder();
        // A disconnected snapshot prints none whatever its transport field holds.
        out.append("network=").append(connected() ? transport : "none").append('\n');
        out.append("vpn=").append(vpn).append('\n');
        out.append("validated=").append(validated).append('\n');
        out.append("blocked=").append(blocked).append('\n');
        // Both families give dual, one gives its name, neither gives none.
        out.append("ip=")
                .append(ipv4 && ipv6 ? "dual" : ipv4 ? "ipv4" : ipv6 ? "ipv6" : "none")
                .append('\n');
        // An empty server list prints -, so the key is always present.
        out.append("device_dns=")
                .append(dnsServers.isEmpty() ? "-" : String.join(",", dnsServers))
                .append('\n');
        // Mode and server share one line, separated by a space.
        out.append("private_dns=").append(privateDns);
        if (!privateDnsServer.isEmpty()) out.append(' ').append(privateDnsServer);
        return out.append('\n').toString();
    }

    /** Map Android's private-DNS state to off, opportunistic or strict. */
    public static String privateDnsMode(boolean active, String serverName) {
        if (!active) return "off";
        return serverName == null || serverName.isEmpty() ? "opportunistic" : "strict";
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NetworkSnapshot snapshot)) return false;
        // Compares all ten fields; constructor normalization makes a null and an empty transport
        // compare equal.
        return handle == snapshot.handle && vpn == snapshot.vpn
                && validated == snapshot.validated && blocked == snapshot.blocked
                && ipv4 == snapshot.ipv4 && ipv6 == snapshot.ipv6
                && transport.equals(snapshot.transport)
                && dnsServers.equals(snapshot.dnsServers)
                && privateDns.equals(snapshot.privateDns)
                && privateDnsServer.equals(snapshot.privateDnsServer);
    }

    @Override public int hashCode() {
        // Hashes the same ten fields equals compares, keeping the two consistent.
        return Objects.hash(handle, transport, vpn, validated, blocked, dnsServers,
                privateDns, privateDnsServer, ipv4, ipv6);
    }

    @Override public String toString() {
        // Prints only the server count, not addresses or the private DNS name.
        return String.format(Locale.ROOT,
                "NetworkSnapshot{%s vpn=%s validated=%s dns=%d}",
                connected() ? transport : "none", vpn, validated, dnsServers.size());
    }
}
