/*
 * Turns a mutable Snapshot of runtime flags and counters into newline-separated key=value text in
 * a fixed key order. render clamps numbers into fixed ranges, and any string not in its allow-list
 * is replaced with UNAVAILABLE, so free text from the snapshot never reaches the output. Enum
 * names are the only other text it writes. Callers set the public fields of a Snapshot and then
 * call render.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Renders a bounded, host read-only runtime-state diagnostic. */
public final class RuntimeStateDiagnostics {
    /**
     * Rendered as domain:state, and each part is checked against its own allow-list.
     */
    public record Maintenance(String domain, String state) {}

    public static final class Snapshot {
        public long generation;
        public boolean starting;
        public boolean stopping;
        public boolean userStopped;
        public boolean sessionUnknown;
        public int environmentSharedLeases;
        public boolean environmentExclusive;
        public boolean maintenanceExclusive;
        /**
         * The empty default is not in REASONS, so an unset reason renders as UNAVAILABLE;
         * stopStatus and stopCode work the same way.
         */
        public String recoveryReason = "";
        public int recoveryAttempts;
        public String stopStatus = "";
        public String stopCode = "";
        public List<WebStopDiagnostic.Code> stopFacts = Collections.emptyList();
        public int activeTasks;
        public long oldestTaskMillis;
        public boolean boundedReadable = true;
        public int boundedActive;
        public int boundedPending;
        public int boundedInvalid;
        public List<Maintenance> maintenance = Collections.emptyList();
    }

    private RuntimeStateDiagnostics() {}

    /**
     * s and its two list fields are read without null checks, so they must be non-null; null list
     * elements are skipped.
     */
    public static String render(Snapshot s) {
        StringBuilder b = new StringBuilder();
        // authChecks is recoveryAttempts clamped to 0 through 3, so 7 renders 3 and -1 renders 0.
        b.append("scope=HOST_READ_ONLY")
                .append("\ngeneration=").append(Math.max(0L, s.generation))
                .append("\nstarting=").append(s.starting)
                .append("\nstopping=").append(s.stopping)
                .append("\nuserStopped=").append(s.userStopped)
                .append("\nsessionUnknown=").append(s.sessionUnknown)
                .append("\nenvironmentExclusive=").append(s.environmentExclusive)
                .append("\nenvironmentSharedLeases=")
                .append(count(s.environmentSharedLeases))
                .append("\nmaintenanceExclusive=").append(s.maintenanceExclusive)
                .append("\nrecoveryReason=").append(known(s.recoveryReason, REASONS))
                .append("\nauthChecks=")
                .append(Math.max(0, Math.min(3, s.recoveryAttempts)))
                .append("\nstopStatus=").append(known(s.stopStatus,
                        Set.of("STOPPED", "UNCONFIRMED", "FAILED", "CANCELLED")))
                .append("\nstopCode=").append(known(s.stopCode, STOP_CODES));
        // At most 16 entries are examined, and null entries count toward the cap. The
        // post-increment means the 17th entry compares 16 >= 16 and breaks.
        int limit = 0;
        for (WebStopDiagnostic.Code code : s.stopFacts) {
            if (limit++ >= 16) break;
            if (code != null) b.append("\nstopFact=").append(code.name());
        }
        b.append("\nruntimeTasks=").append(count(s.activeTasks))
                .append("\noldestTaskMillis=").append(Math.max(0L, s.oldestTaskMillis))
                .append("\nboundedRecordsReadable=").append(s.boundedReadable)
                .append("\nboundedActiveRecords=").append(count(s.boundedActive))
                .append("\nboundedPendingRecords=").append(count(s.boundedPending))
                .append("\nboundedInvalidRecords=").append(count(s.boundedInvalid));
        // The counter is reset so maintenance entries get their own cap of 16.
        limit = 0;
        for (Maintenance entry : s.maintenance) {
            if (limit++ >= 16) break;
            if (entry != null) {
                b.append("\nmaintenance=")
                        .append(known(entry.domain, DOMAINS)).append(':')
                        .append(known(entry.state, Set.of("CLEAR", "PENDING", "UNREADABLE")));
            }
        }
        return b.toString();
    }

    /**
     * Clamps into 0 through 65535, so 70000 renders 65535 and -4 renders 0.
     */
    private static int count(int value) {
        return Math.max(0, Math.min(65_535, value));
    }

    /**
     * The match is exact and case-sensitive, and a null value gives UNAVAILABLE.
     */
    private static String known(String value, Set<String> allowed) {
        return value != null && allowed.contains(value) ? value : "UNAVAILABLE";
    }

    /**
     * These are the allowed recoveryReason values; Set.of makes the set immutable.
     */
    private static final Set<String> REASONS = Set.of(
            "NO_RECORD", "RESTORED", "EXIT_CONFIRMED", "IDENTITY_UNKNOWN",
            "AUTH_UNAVAILABLE", "AUTHENTICATING", "LAUNCHER_PENDING", "LAUNCHER_UNKNOWN",
            "RETIRE_UNAVAILABLE", "INCOMPATIBLE", "RECORD_UNAVAILABLE", "INTERRUPTED",
            "STALE", "ADOPT_UNAVAILABLE", "RETRY_UNAVAILABLE", "CURRENT_UNAVAILABLE");

    private static final Set<String> STOP_CODES = Set.of(
            "WEB_STOP_NOT_REQUESTED", "WEB_STOP_PENDING", "WEB_STOPPED",
            "WEB_STOP_FAILED", "WEB_STOP_CANCELLED", "WEB_PROCESS_EXIT_UNCONFIRMED");

    /**
     * Allowed maintenance domains; any other domain string renders as UNAVAILABLE before the
     * colon.
     */
    private static final Set<String> DOMAINS = Set.of(
            "bounded-guest", "cold-install", "legacy-maintenance",
            "legacy-runtime", "managed-runtime", "startup-configuration",
            "plugin-install", "environment-rebuild", "host-data");
}
