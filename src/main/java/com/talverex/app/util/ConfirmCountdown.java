package com.talverex.app.util;

/**
 * Computes the relaxed root-confirm countdown from elapsed time between a
 * start and a current timestamp.
 */
public final class ConfirmCountdown {
    /** Relaxed root-confirm duration in seconds. */
    public static final int ROOT_RELAX_SECONDS = 10;

    private ConfirmCountdown() {}

    /** Whole seconds still owed, rounding up. Zero means the confirm is open. */
    public static int remainingSeconds(long startedAtMillis, long nowMillis, int totalSeconds) {
        // A negative total counts as zero, so the confirm opens at once.
        long totalMillis = Math.max(0, totalSeconds) * 1000L;
        // If now is before the start, no time counts as elapsed and the full duration is still
        // owed.
        long elapsed = Math.max(0L, nowMillis - startedAtMillis);
        long remaining = totalMillis - elapsed;
        if (remaining <= 0) return 0;
        // Rounds up: 9001 ms left shows as 10 seconds.
        return (int) ((remaining + 999L) / 1000L);
    }
}
