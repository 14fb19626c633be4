package com.talverex.app.util;

/**
 * Wall-clock deadline decisions for root helper execution: a fixed absolute
 * deadline (hard-ceiled) plus dying with the caller, since once the owner
 * process is gone the run cannot deliver results.
 *
 * Liveness is identity-based: pid alone recycles, so ownership is the pair
 * (pid, start ticks). Pure functions only — callers feed raw /proc stat text in
 * and act on the verdict.
 */
public final class RootHelperWatchdog {

    /** Hard ceiling for a helper deadline. */
    public static final long MAX_DEADLINE_MS = 930000L;

    /** Exit margin in milliseconds. */
    public static final long EXIT_MARGIN_MS = 5 * 1000L;

    /** Deadline verdict. */
    public enum Verdict { CONTINUE, DEADLINE, OWNER_GONE }

    private RootHelperWatchdog() {
    }

    /**
     * Resolve the absolute deadline for one run. A positive request within the
     * ceiling is used as is; other values fall back to the clamped default.
     */
    public static long deadlineMs(long requestedMs, long defaultMs) {
        // A valid request is returned unchanged and, unlike the default, is not raised to 1000.
        if (requestedMs > 0 && requestedMs <= MAX_DEADLINE_MS) {
            return requestedMs;
        }
        // A defaultMs of 0 gives 1000, and 2,000,000 gives 930000.
        return Math.max(1000L, Math.min(defaultMs, MAX_DEADLINE_MS));
    }

    /**
     * One watchdog observation. Past the deadline the run is over. An unknown
     * owner never arms the death check. For a known owner, a missing stat line
     * means the owner is gone; an unparsable one is not evidence of exit; a
     * changed start time or an exited state means the owner is gone.
     */
    public static Verdict check(long nowMs, long deadlineMs,
            Owner owner, String nowStatLine) {
        // The deadline is checked first, so it fires even for an unknown owner or an unreadable
        // stat line.
        if (nowMs >= deadlineMs) {
            return Verdict.DEADLINE;
        }
        if (owner == null || !owner.known()) {
            return Verdict.CONTINUE;
        }
        // A null stat line for a known owner is taken as exit, with no retry.
        if (nowStatLine == null) {
            return Verdict.OWNER_GONE;
        }
        ProcStat now = ProcStat.parse(nowStatLine, owner.pid);
        if (now == null) {
            // A readable-but-unparsed line cannot evidence an exit.
            return Verdict.CONTINUE;
        }
        // The same pid with a different start time means the pid now belongs to another process.
        if (now.started != owner.started || now.exited()) {
            return Verdict.OWNER_GONE;
        }
        return Verdict.CONTINUE;
    }

    /** The process whose death makes this run undeliverable. */
    public static final class Owner {
        public final int pid;
        public final long started;

        public Owner(int pid, long started) {
            this.pid = pid;
            this.started = started;
        }

        /** False for pids 0 and 1 and a non-positive start time: those never arm
         *  the death check. */
        public boolean known() {
            return pid > 1 && started > 0;
        }
    }
}
