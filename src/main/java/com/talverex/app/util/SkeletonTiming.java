package com.talverex.app.util;

/**
 * Pure timing model for startup skeletons. Durations are in milliseconds; a non-positive request
 * uses the default, and other requests are clamped between the minimum and the maximum.
 */
public final class SkeletonTiming {
    public static final long MIN_MS = 1_000L;
    public static final long DEFAULT_MS = 1_500L;
    public static final long MAX_MS = 2_000L;

    private SkeletonTiming() {
    }

    public static long clampDuration(long requestedMs) {
        // Zero and negative requests give 1500. Otherwise 500 becomes 1000 and 5000 becomes 2000.
        if (requestedMs <= 0) return DEFAULT_MS;
        return Math.max(MIN_MS, Math.min(MAX_MS, requestedMs));
    }

    public static long deadline(long startedMs, long durationMs) {
        // The duration is clamped here too, so a raw request can be passed in.
        return startedMs + clampDuration(durationMs);
    }

    public static long remaining(long nowMs, long deadlineMs) {
        return Math.max(0, deadlineMs - nowMs);
    }

    public static boolean expired(long nowMs, long deadlineMs) {
        // Reaching the deadline exactly counts as expired, which matches remaining() returning 0.
        return nowMs >= deadlineMs;
    }
}
