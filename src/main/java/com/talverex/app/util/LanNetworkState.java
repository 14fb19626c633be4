/*
 * Reports changes in the host's private IPv4 interface addresses between successive poll calls.
 * Each poll gets a set of name:index:address strings from a supplier, which by default is the live
 * capture, and compares it with the last stored set.
 */
package com.talverex.app.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Detects whether the set of private LAN interface addresses changed between polls. */
public final class LanNetworkState {
    private final Supplier<Set<String>> source;
    /**
     * Stays null until the first usable snapshot, so the first successful poll always returns
     * false.
     */
    private Set<String> previous;

    public LanNetworkState() { this(LanNetworkState::capture); }

    /**
     * Package-private so a different snapshot source can be supplied; a null source is rejected
     * here.
     */
    LanNetworkState(Supplier<Set<String>> source) {
        this.source = Objects.requireNonNull(source);
    }

    public synchronized boolean poll() {
        Set<String> current = source.get();
        if (current == null) return false; // keep last known-good network continuity
        Set<String> snapshot = Set.copyOf(current);
        // Sets are compared by content, so order does not matter, but a new or lost address, a
        // renamed interface or a changed index does count as a change.
        boolean changed = previous != null && !previous.equals(snapshot);
        previous = snapshot;
        return changed;
    }

    private static Set<String> capture() {
        try {
            Set<String> result = new HashSet<>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (!nif.isUp() || nif.isLoopback() || nif.isPointToPoint()) continue;
                String name = nif.getName();
                // Names starting with any listed prefix, in any case, are ignored, so their
                // addresses never trigger a change.
                if (name == null || name.matches("(?i)(rmnet|v4-rmnet|ccmni|pdp|wwan|tun|tap|ppp).*")) continue;
                Enumeration<InetAddress> addresses = nif.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && LanAddressPolicy.privateIpv4(address.getHostAddress())) {
                        // Keying by name and index as well as address means an address moving to
                        // another interface counts as a change.
                        result.add(name + ":" + nif.getIndex() + ":" + address.getHostAddress());
                    }
                }
            }
            return result;
        } catch (SocketException | SecurityException unavailable) {
            // Returns null, not an empty set, so poll keeps the previous snapshot.
            return null;
        }
    }
}
