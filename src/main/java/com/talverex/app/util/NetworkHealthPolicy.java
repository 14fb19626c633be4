/*
 * Turns network signals into one health verdict and keeps a bounded, deduplicated log of non-OK
 * verdicts. Signals feed shouldProbe, classify and evidence; append merges a verdict and its
 * redacted evidence into the log, serialize and parse persist it as text, and recent and totals
 * read it back. Helpers reduce free text to short tokens.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure, redacted attribution rules for the network health monitor. */
public final class NetworkHealthPolicy {
    public static final long HEARTBEAT_MS = 60_000L;
    /**
     * Three heartbeats, 180000 ms: the smallest gap frozenGap reports and SUSPECT_FROZEN requires.
     */
    public static final long FROZEN_GAP_MS = 3L * HEARTBEAT_MS;
    /**
     * Ten heartbeats, 600000 ms, measured from an event's first occurrence when append merges
     * repeats.
     */
    public static final long DEDUP_MS = 10L * HEARTBEAT_MS;
    /**
     * Log cap applied by both append and parse, dropping the oldest entries first.
     */
    public static final int MAX_EVENTS = 200;
    private static final List<String> TRANSPORTS = List.of("wifi", "cellular", "ethernet",
            "bluetooth", "other", "none");
    private static final List<String> RESOLV_STATES = List.of("current", "stale",
            "user", "empty", "unavailable");

    private NetworkHealthPolicy() {}

    public enum Verdict { OK, FGS_MISSING, SYSTEM_BLOCKED, DNS_STALE, EGRESS_FAILED, SUSPECT_FROZEN }

    public static final class Signals {
        public boolean webActive;
        public boolean foregroundService;
        public boolean connected;
        public String transport = "none";
        public boolean vpn;
        public boolean validated;
        public boolean blocked;
        public String resolvState = "unavailable";
        /**
         * Null when no probe result exists; classify and evidence then skip the probe checks.
         */
        public Probe probe;
        public long frozenGapMs;
    }

    public static final class Probe {
        public final boolean dnsOk;
        public final boolean httpsOk;
        public final long dnsMs;
        public final long httpsMs;
        public final String error;

        public Probe(boolean dnsOk, boolean httpsOk, long dnsMs, long httpsMs, String error) {
            this.dnsOk = dnsOk;
            this.httpsOk = httpsOk;
            this.dnsMs = dnsMs;
            this.httpsMs = httpsMs;
            // Stored as errorName's sanitized token, never null, so evidence can test isEmpty
            // directly.
            this.error = errorName(error);
        }

        public boolean ok() { return dnsOk && httpsOk; }
    }

    public static final class Event {
        public final long at;
        public final Verdict verdict;
        public final int count;
        public final String evidence;

        public Event(long at, Verdict verdict, int count, String evidence) {
            this.at = at;
            this.verdict = verdict;
            // Count is at least 1 and evidence never null, so parsed counts of 0 or below become
            // 1.
            this.count = Math.max(1, count);
            this.evidence = null == evidence ? "" : evidence;
        }
    }

    /** Detectors are checked in a fixed priority order; the first match wins. */
    public static Verdict classify(Signals s) {
        // Earlier checks shadow later ones: a blocked network with web active but no foreground
        // service reports FGS_MISSING, and SUSPECT_FROZEN shows only when nothing else matched.
        if (null == s) return Verdict.OK;
        if (s.webActive && !s.foregroundService) return Verdict.FGS_MISSING;
        if (s.blocked) return Verdict.SYSTEM_BLOCKED;
        if (s.connected && "stale".equals(s.resolvState)) return Verdict.DNS_STALE;
        // Needs a probe that ran; either DNS or HTTPS failing counts as egress failure.
        if (s.connected && null != s.probe && !s.probe.ok()) return Verdict.EGRESS_FAILED;
        if (s.webActive && s.frozenGapMs >= FROZEN_GAP_MS) return Verdict.SUSPECT_FROZEN;
        return Verdict.OK;
    }

    /** Probe only a connected, unblocked network that is unvalidated or has
     *  stale DNS, and never while the web runtime lacks its foreground service. */
    public static boolean shouldProbe(Signals s) {
        if (null == s || !s.connected || s.blocked) return false;
        if (s.webActive && !s.foregroundService) return false;
        return !s.validated || "stale".equals(s.resolvState);
    }

    /** The evidence fields omit SSIDs, BSSIDs, private links, addresses,
     *  credentials, headers, request paths, and free-form errors. */
    public static String evidence(Signals s) {
        // s must be non-null. Unlisted transport or resolver values print as other, a disconnected
        // network prints none, and the gap is shown in whole seconds, truncated.
        StringBuilder out = new StringBuilder();
        out.append("web=").append(s.webActive ? 1 : 0);
        out.append(" fgs=").append(s.foregroundService ? 1 : 0);
        out.append(" net=").append(s.connected ? known(s.transport, TRANSPORTS) : "none");
        out.append(" vpn=").append(s.vpn ? 1 : 0);
        out.append(" validated=").append(s.validated ? 1 : 0);
        out.append(" blocked=").append(s.blocked ? 1 : 0);
        out.append(" resolv=").append(known(s.resolvState, RESOLV_STATES));
        if (null != s.probe) {
            out.append(" dns=").append(s.probe.dnsOk ? s.probe.dnsMs + "ms" : "fail");
            out.append(" https=").append(s.probe.httpsOk ? s.probe.httpsMs + "ms" : "fail");
            if (!s.probe.error.isEmpty()) out.append(" err=").append(s.probe.error);
        }
        if (s.frozenGapMs > 0) out.append(" gap=").append(s.frozenGapMs / 1000L).append('s');
        return out.toString();
    }

    public static List<Event> append(List<Event> old, long now, Verdict verdict, String evidence) {
        List<Event> out = new ArrayList<>(null == old ? Collections.emptyList() : old);
        if (null == verdict || verdict == Verdict.OK) return out;
        // Only the most recent event with the same verdict is considered; the break stops the scan
        // at it whether or not it merges.
        for (int i = out.size() - 1; i >= 0; i--) {
            Event last = out.get(i);
            if (last.verdict != verdict) continue;
            // Merges within DEDUP_MS of that event's start: at 1000, now 600999 bumps the count
            // and keeps at 1000 and its position, now 601000 appends anew; a clock earlier than at
            // also appends.
            if (now >= last.at && now - last.at < DEDUP_MS) {
                out.set(i, new Event(last.at, verdict, last.count + 1, evidence));
                return out;
            }
            break;
        }
        out.add(new Event(now, verdict, 1, evidence));
        while (out.size() > MAX_EVENTS) out.remove(0);
        return out;
    }

    public static List<Event> recent(List<Event> events, int max) {
        List<Event> out = new ArrayList<>(null == events ? Collections.emptyList() : events);
        Collections.reverse(out);
        // Newest first; max is clamped to 0..size, so a negative max yields an empty list.
        return out.subList(0, Math.min(Math.max(0, max), out.size()));
    }

    /** Versioned, pipe-delimited records, one per line. */
    public static String serialize(List<Event> events) {
        StringBuilder out = new StringBuilder("DSHA_NET_HEALTH_V1\n");
        if (null != events) for (Event e : events) {
            out.append(e.at).append('|').append(e.verdict.name()).append('|')
                    .append(e.count).append('|')
                    .append(e.evidence.replace('|', ' ').replace('\n', ' ').replace('\r', ' '))
                    .append('\n');
        }
        return out.toString();
    }

    public static List<Event> parse(String raw) {
        List<Event> out = new ArrayList<>();
        if (null == raw || !raw.startsWith("DSHA_NET_HEALTH_V1")) return out;
        for (String line : raw.split("\\R")) {
            String[] f = line.split("\\|", 4);
            // The header line and blank lines have fewer than four fields and are skipped; a
            // fourth field may itself be empty.
            if (f.length != 4) continue;
            try {
                // NumberFormatException and an unknown verdict name are both
                // IllegalArgumentExceptions, so a bad line is dropped without ending the parse.
                out.add(new Event(Long.parseLong(f[0]), Verdict.valueOf(f[1]),
                        Integer.parseInt(f[2]), f[3]));
            } catch (IllegalArgumentException ignored) {
            }
        }
        while (out.size() > MAX_EVENTS) out.remove(0);
        return out;
    }

    public static String resolvState(String report) {
        if (null == report) return "unavailable";
        String value = "unavailable";
        for (String line : report.split("\\R")) {
            if (line.startsWith("resolv_state=")) {
                String observed = line.substring("resolv_state=".length()).trim();
                // A single concrete stale observation is the actionable fact.
                if ("stale".equals(observed)) { value = observed; break; }
                // Otherwise the first value other than unavailable or current sticks: lines
                // current, user, empty give user, while any stale line wins at once.
                if ("unavailable".equals(value) || "current".equals(value)) value = observed;
            }
        }
        return safeToken(value);
    }

    /** Drop the DNS server lines and the private-DNS server name from a
     *  network report. */
    public static String redactNetReport(String report) {
        if (null == report) return "";
        StringBuilder out = new StringBuilder();
        for (String line : report.split("\\R")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("device_dns=") || line.startsWith("resolv_dns=")) continue;
            // Keeps the mode word before the first space, dropping the server name that
            // NetworkSnapshot.render appends; a line without a space is kept whole.
            int privateValue = line.startsWith("private_dns=") ? line.indexOf(' ') : -1;
            out.append(privateValue > 0 ? line.substring(0, privateValue) : line).append('\n');
        }
        return out.toString();
    }

    public static Map<Verdict, Integer> totals(List<Event> events) {
        Map<Verdict, Integer> out = new LinkedHashMap<>();
        // Sums counts per verdict in first-seen order; verdicts never logged are absent, not zero.
        if (null != events) for (Event e : events) out.merge(e.verdict, e.count, Integer::sum);
        return out;
    }

    static String known(String value, List<String> allowed) {
        return null != value && allowed.contains(value) ? value : "other";
    }

    static String errorName(String error) {
        if (null == error) return "";
        // Keeps the text before the first colon or whitespace, then after its last dot:
        // java.net.UnknownHostException: x becomes UnknownHostException.
        String value = error.split("[:\\s]", 2)[0];
        int dot = value.lastIndexOf('.');
        if (dot >= 0) value = value.substring(dot + 1);
        return safeToken(value);
    }

    static String safeToken(String value) {
        if (null == value) return "";
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, then
        // the result is cut to 64 characters.
        String safe = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.length() > 64 ? safe.substring(0, 64) : safe;
    }

    /** Return the elapsed time since the last activity once it reaches
     *  FROZEN_GAP_MS, otherwise 0. */
    public static long frozenGap(long lastActiveAt, long now) {
        // A non-positive lastActiveAt means no recorded activity, and a clock before it gives 0.
        if (lastActiveAt <= 0L || now < lastActiveAt) return 0L;
        long elapsed = now - lastActiveAt;
        // With activity at 1000, now 181000 gives 180000, while now 180999 gives 0.
        return elapsed >= FROZEN_GAP_MS ? elapsed : 0L;
    }
}
