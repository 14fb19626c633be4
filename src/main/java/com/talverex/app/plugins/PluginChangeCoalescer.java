/*
 * Turns bursts of invalidations into one scan at a time under the object lock. Callers record
 * changes with markDirty or requestNow, poll nextDelayMillis, call beginScan when it returns zero,
 * and call scanFinished after the scan. beginScan clears the dirty state, so marks made during a
 * scan set a new firstDirtyAt and produce exactly one later scan.
 */
package com.talverex.app.plugins;

/**
 * Converts invalidation bursts into bounded, serial scans. Dirtying during a scan coalesces into
 * one later scan.
 */
public final class PluginChangeCoalescer {
    public static final long DEFAULT_DEBOUNCE_MS = 200L;
    public static final long DEFAULT_MAX_WAIT_MS = 2_000L;
    public static final long DEFAULT_MIN_SCAN_INTERVAL_MS = 750L;

    private final long debounceMs;
    private final long maxWaitMs;
    private final long minScanIntervalMs;
    private long firstDirtyAt = -1L;
    private long lastDirtyAt = -1L;
    private long lastScanStartedAt = -1L;
    private long lastNow = -1L;
    private boolean immediate;
    private boolean scanning;

    public PluginChangeCoalescer(long debounceMs, long maxWaitMs, long minScanIntervalMs) {
        // The max wait must be at least as long as both the debounce and the minimum interval.
        if (debounceMs < 0L || minScanIntervalMs < 0L
            || maxWaitMs < debounceMs || maxWaitMs < minScanIntervalMs) {
            throw new IllegalArgumentException("合并截止不得小于防抖或最小扫描间隔");
        }
        this.debounceMs = debounceMs;
        this.maxWaitMs = maxWaitMs;
        this.minScanIntervalMs = minScanIntervalMs;
    }

    public PluginChangeCoalescer() {
        this(DEFAULT_DEBOUNCE_MS, DEFAULT_MAX_WAIT_MS, DEFAULT_MIN_SCAN_INTERVAL_MS);
    }

    /** Records an invalidation at the given monotonic time. */
    public synchronized void markDirty(long nowMs) {
        long now = time(nowMs);
        // Only the first mark of a burst sets this, so the max-wait deadline counts from the
        // oldest pending change.
        if (firstDirtyAt < 0L) {
            firstDirtyAt = now;
        }
        lastDirtyAt = now;
    }

    /** Requests a scan without debounce; the minimum scan interval still applies. */
    public synchronized void requestNow(long nowMs) {
        markDirty(nowMs);
        immediate = true;
    }

    /** Positive means wait; zero means one scan may begin; negative means idle or already scanning. */
    public long nextDelayMillis(long nowMs) {
        synchronized (this) {
            long now = time(nowMs);
            if (scanning || firstDirtyAt < 0L) {
                return -1L;
            }
            // With the defaults, marks at 0 and 150 give min(350, 2000) = 350; a previous scan
            // started at 100 raises this to max(350, 850) = 850.
            long ready = immediate ? firstDirtyAt
                : Math.min(add(lastDirtyAt, debounceMs), add(firstDirtyAt, maxWaitMs));
            if (lastScanStartedAt >= 0L) {
                ready = Math.max(ready, add(lastScanStartedAt, minScanIntervalMs));
            }
            return ready <= now ? 0L : ready - now;
        }
    }

    /** Starts a scan if one is due; false means the caller should wait for nextDelayMillis. */
    public synchronized boolean beginScan(long nowMs) {
        long now = time(nowMs);
        long delay = nextDelayMillis(now);
        if (delay != 0L) {
            return false;
        }
        // Dirty state is cleared when the scan starts, not when it finishes, so changes that
        // arrive mid-scan are kept for the next scan.
        scanning = true;
        lastScanStartedAt = now;
        firstDirtyAt = -1L;
        lastDirtyAt = -1L;
        immediate = false;
        return true;
    }

    public synchronized void scanFinished(long nowMs) {
        time(nowMs);
        scanning = false;
    }

    public synchronized boolean hasPending() {
        return firstDirtyAt >= 0L;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized long firstDirtyAt() {
        return firstDirtyAt;
    }

    public synchronized long deadlineAt() {
        return firstDirtyAt < 0L ? -1L : add(firstDirtyAt, maxWaitMs);
    }

    /**
     * Clamps time to the largest value seen, so an earlier timestamp is treated as lastNow.
     * Negative times throw.
     */
    private long time(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("需要非负单调毫秒时间");
        }
        return lastNow = Math.max(lastNow, value);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing.
     */
    private static long add(long time, long delay) {
        return time > Long.MAX_VALUE - delay ? Long.MAX_VALUE : time + delay;
    }
}
