/*
 * Picks usable private IPv4 LAN addresses from interface data in a repeatable order. discover does
 * the core work: it filters candidates by interface state and name, keeps private IPv4 addresses,
 * notes whether a usable IPv6 address exists, then sorts and de-duplicates. currentDiscovery feeds
 * it a live snapshot of the platform's interfaces and maps enumeration errors to a Failure. choose
 * and currentPrivateAddress just take the first result.
 */
package com.talverex.app.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/** Deterministic LAN address selection. 127.0.0.1 is never a valid LAN address. */
public final class LanAddressPolicy {
    private LanAddressPolicy() {}

    public record Candidate(String interfaceName, String address, boolean up, boolean loopback,
                            boolean pointToPoint) {}

    public enum Failure { NONE, PERMISSION, INTERFACES }

    /**
     * The compact constructor copies the list, so the record never shares the caller's mutable
     * list.
     */
    public record Discovery(List<String> addresses, boolean ipv6Only, Failure failure) {
        public Discovery {
            addresses = List.copyOf(addresses);
        }
    }

    /**
     * Only names starting with wlan or wifi (rank 2) or eth (rank 1), in any case, are ranked; any
     * other name, or null, gets -1 and is dropped by discover.
     */
    static int priority(String interfaceName) {
        if (interfaceName == null) return -1;
        String name = interfaceName.toLowerCase(Locale.ROOT);
        if (name.startsWith("wlan") || name.startsWith("wifi")) return 2;
        if (name.startsWith("eth")) return 1;
        return -1;
    }

    /**
     * Returns the highest-ranked address, or null when discover finds none.
     */
    public static String choose(Iterable<Candidate> candidates) {
        List<String> addresses = discover(candidates).addresses();
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public static Discovery discover(Iterable<Candidate> candidates) {
        List<Candidate> ipv4 = new ArrayList<>();
        boolean ipv6 = false;
        for (Candidate c : candidates) {
            // Interfaces that are down, loopback, point-to-point or have an unranked name are
            // skipped before any address check, so a tun0 address never counts.
            if (c == null || !c.up() || c.loopback() || c.pointToPoint()
                    || priority(c.interfaceName()) < 0) continue;
            if (privateIpv4(c.address())) {
                ipv4.add(c);
                continue;
            }
            // Any address containing a colon is checked as possible IPv6; it can only set the flag
            // and never becomes a returned address.
            if (c.address() != null && c.address().indexOf(':') >= 0) {
                try {
                    // Drops any zone suffix after % and allows only hex digits and colons before
                    // calling getByName.
                    String raw = c.address().split("%", 2)[0];
                    if (!raw.matches("[0-9a-fA-F:]+")) continue;
                    InetAddress address = InetAddress.getByName(raw);
                    if (address instanceof Inet6Address v6
                            && !v6.isAnyLocalAddress()
                            && !v6.isLoopbackAddress()
                            && !v6.isMulticastAddress()) {
                        ipv6 = true;
                    }
                } catch (UnknownHostException ignored) {
                    // Malformed platform metadata is not usable provenance.
                }
            }
        }
        ipv4.sort(Comparator.comparingInt((Candidate c) -> priority(c.interfaceName())).reversed()
                .thenComparing(Candidate::interfaceName)
                .thenComparing(Candidate::address));
        // Keeps the first, best-ranked occurrence of an address that appears on several
        // interfaces.
        List<String> unique = new ArrayList<>();
        for (Candidate candidate : ipv4) {
            if (!unique.contains(candidate.address())) unique.add(candidate.address());
        }
        // ipv6Only is true only when no private IPv4 address survived and at least one usable IPv6
        // address was seen.
        return new Discovery(unique, unique.isEmpty() && ipv6, Failure.NONE);
    }

    /** Returns the first current private address, or null if there is none. */
    public static String currentPrivateAddress() {
        List<String> addresses = currentDiscovery().addresses();
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public static Discovery currentDiscovery() {
        try {
            List<Candidate> cs = new ArrayList<>();
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface n = ifs.nextElement();
                // Interface flags are read once and shared by every address on that interface.
                boolean up = n.isUp(), lo = n.isLoopback(), ptp = n.isPointToPoint();
                Enumeration<InetAddress> as = n.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (a instanceof Inet4Address || a instanceof Inet6Address) {
                        // Both address families are passed on, and discover decides which ones
                        // count.
                        cs.add(new Candidate(n.getName(), a.getHostAddress(), up, lo, ptp));
                    }
                }
            }
            return discover(cs);
        } catch (SecurityException ex) {
            // A SecurityException yields PERMISSION and a SocketException yields INTERFACES, both
            // with no addresses, instead of propagating.
            return new Discovery(Collections.emptyList(), false, Failure.PERMISSION);
        } catch (SocketException ex) {
            return new Discovery(Collections.emptyList(), false, Failure.INTERFACES);
        }
    }

    public static boolean privateIpv4(String host) {
        if (host == null) return false;
        // The -1 limit keeps trailing empty fields, so "10.0.0." splits into four parts and is
        // then rejected by the digit pattern.
        String[] p = host.split("\\.", -1);
        if (p.length != 4) return false;
        int[] o = new int[4];
        for (int i = 0; i < p.length; i++) {
            // Each part must be 0 or at most three digits without a leading zero; 010 or 1000
            // fails here, and 256 fails the range check.
            if (!p[i].matches("0|[1-9][0-9]{0,2}")) return false;
            o[i] = Integer.parseInt(p[i]);
            if (o[i] > 255) return false;
        }
        return o[0] == 10
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31);
    }
}
