/*
 * Reads timing lines a guest prints with the REGISTER_TIMING prefix, takes the most recent phase
 * and its elapsed time, and formats them next to the host's own elapsed time. The summary notes
 * when the guest claims much more time than the host measured.
 */
package com.talverex.app.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GuestTimingEvidence {
    public static final String PREFIX = "REGISTER_TIMING: ";
    static final long MISMATCH_TOLERANCE_MS = 5_000;
    private static final int MAX_LINE = 512;
    /**
     * Both patterns are found anywhere in the line and independently, so field order does not
     * matter. Phase names are 1 to 48 characters from a small set.
     */
    private static final Pattern PHASE = Pattern.compile(
            "\"phase\":\"([A-Za-z0-9_.-]{1,48})\"");
    private static final Pattern ELAPSED = Pattern.compile(
            "\"elapsedMs\":([0-9]{1,9})(?:\\.([0-9]{1,6}))?");

    public static final class Phase {
        public final String name;
        public final long elapsedMs;

        private Phase(String name, long elapsedMs) {
            this.name = name;
            this.elapsedMs = elapsedMs;
        }
    }

    private GuestTimingEvidence() {
    }

    public static Phase parse(String line) {
        if (line == null || line.length() > MAX_LINE || !line.startsWith(PREFIX)) return null;
        Matcher phase = PHASE.matcher(line);
        Matcher elapsed = ELAPSED.matcher(line);
        if (!phase.find() || !elapsed.find()) return null;
        // Only the whole milliseconds are kept: "elapsedMs":1234.56 gives 1234, and nine digits at
        // most always fit a long.
        return new Phase(phase.group(1), Long.parseLong(elapsed.group(1)));
    }

    public static Phase last(List<String> lines) {
        if (lines == null) return null;
        // Scans from the end, so the newest well-formed line wins and malformed later lines are
        // skipped.
        for (int i = lines.size() - 1; i >= 0; i--) {
            Phase phase = parse(lines.get(i));
            if (phase != null) return phase;
        }
        return null;
    }

    public static String evidence(long hostElapsedMs, Phase last) {
        long host = Math.max(0, hostElapsedMs);
        if (last == null) return "hostElapsedMs=" + host + " lastGuestPhase=none";
        String guest = "hostElapsedMs=" + host + " lastGuestPhase=" + last.name
                + " guestElapsedMs=" + Math.max(0, last.elapsedMs);
        // Negative host times count as 0. With host 10000 ms, a guest time of 15001 is flagged and
        // 15000 is not.
        boolean mismatch = last.elapsedMs > host + MISMATCH_TOLERANCE_MS;
        return mismatch ? guest + " GUEST_TIMING_MISMATCH" : guest;
    }
}
