package com.talverex.app.util;

/** Bounds how long an ADB probe is deferred while an entry window is active. */
public final class AdbProbeDeferral {
    public static final long SCREEN_DELAY_MS = 8_000L;
    /**
     * Entry window lasts 45_000 ms: the 8_000 ms screen delay plus 37_000 ms.
     */
    public static final long ENTRY_WINDOW_MAX_MS = SCREEN_DELAY_MS + 37_000L;
    public static final long MAX_DEFER_MS = 30_000L;
    public static final long RETRY_MS = 2_000L;

    private AdbProbeDeferral() {}

    /** Returns the bounded deferral for a run started at startedAtMs; 0 means no deferral. */
    public static long delayMs(long startedAtMs, long entryAtMs, long nowMs) {
        long elapsed = nowMs - startedAtMs;
        if (elapsed >= MAX_DEFER_MS || !entryActive(entryAtMs, nowMs)) return 0;
        // Each wait is capped at RETRY_MS and never runs past MAX_DEFER_MS. For example, 29_000 ms
        // elapsed gives min(2_000, 1_000) = 1_000.
        return Math.min(RETRY_MS, MAX_DEFER_MS - elapsed);
    }

    /** True while nowMs lies within ENTRY_WINDOW_MAX_MS after a positive entryAtMs. */
    public static boolean entryActive(long entryAtMs, long nowMs) {
        return entryAtMs > 0 && nowMs >= entryAtMs
                && nowMs - entryAtMs < ENTRY_WINDOW_MAX_MS;
    }

}
