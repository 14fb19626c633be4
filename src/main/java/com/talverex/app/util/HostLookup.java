/*
 * Validates host names for lookup, filters and orders the addresses a resolver returns, and
 * renders the result as a small line-based text reply. The reply has a header line, a status line,
 * and one line per address tagged with 4 or 6.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class HostLookup {
    public static final String HEADER = "DSHA_RESOLVE_V1";
    public static final int MAX_ADDRESSES = 32;

    public enum Status { OK, NXDOMAIN, NODATA, TIMEOUT, NO_NETWORK, BUSY, FAILED, INVALID }

    private HostLookup() {
    }

    public static String normalize(String host) {
        if (host == null) return null;
        String name = host.trim().toLowerCase(Locale.ROOT);
        if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        // One trailing dot is stripped first, so "example.com." is accepted, but single-label
        // names such as "intranet" are refused.
        if (name.isEmpty() || name.length() > 253 || name.indexOf('.') < 0
                || name.equals("localhost") || name.endsWith(".localhost")) return null;
        boolean allNumeric = true;
        for (String label : name.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-")
                    || label.endsWith("-")) return null;
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'))
                    return null;
            }
            if (!label.matches("[0-9]+")) allNumeric = false;
        }
        return allNumeric ? null : name;
    }

    public static int family(String value) {
        // Absent, empty or "0" means either family, and any other text gives -1.
        if (value == null || value.isEmpty() || value.equals("0")) return 0;
        if (value.equals("4")) return 4;
        if (value.equals("6")) return 6;
        return -1;
    }

    public static List<String> select(List<String> addresses, int family) {
        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        if (addresses != null) for (String address : addresses) {
            if (address == null || address.isEmpty()) continue;
            // An address containing ':' is treated as IPv6. Any address containing '%' is dropped,
            // and duplicates are kept only once, first occurrence first.
            boolean reverse = address.indexOf(':') >= 0;
            if (address.indexOf('%') >= 0) continue;
            List<String> bucket = reverse ? ipv6 : ipv4;
            if (!bucket.contains(address)) bucket.add(address);
        }
        List<String> result = new ArrayList<>();
        // IPv4 addresses come first. Family 4 keeps only IPv4, 6 keeps only IPv6, and 0 or -1 keep
        // both; the result is cut to 32 entries.
        if (family != 6) result.addAll(ipv4);
        if (family != 4) result.addAll(ipv6);
        if (result.size() > MAX_ADDRESSES) return new ArrayList<>(result.subList(0, MAX_ADDRESSES));
        return result;
    }

    public static String render(Status status, List<String> addresses) {
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        List<String> values = addresses == null ? Collections.<String>emptyList() : addresses;
        // OK with no addresses is reported as NODATA, so an OK reply always lists at least one "4
        // " or "6 " line.
        if (status == Status.OK && values.isEmpty()) status = Status.NODATA;
        out.append("status=").append(status.name()).append('\n');
        if (status == Status.OK) for (String address : values) out.append(
                address.indexOf(':') >= 0 ? "6 " : "4 ").append(address).append('\n');
        return out.toString();
    }
}
