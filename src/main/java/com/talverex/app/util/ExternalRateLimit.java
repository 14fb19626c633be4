package com.talverex.app.util;

/**
 * Enforces a minimum gap between granted calls. The caller supplies the clock, and acquire is
 * synchronized for shared use.
 */
public final class ExternalRateLimit {

    private final long minGapMs;
    /**
     * Marks the first call, since any lastMs value, including 0, could be a real time.
     */
    private boolean used;
    private long lastMs;

    public ExternalRateLimit(long minGapMs) {
        // A gap of 0 lets every call proceed.
        if (minGapMs < 0) throw new IllegalArgumentException("EXTERNAL_RATE_LIMIT_GAP");
        this.minGapMs = minGapMs;
    }

    /**
     * Returns 0 when a call may proceed now, otherwise the remaining wait in ms;
     * a clock that went backwards resets the reference time.
     */
    public synchronized long acquire(long nowMs) {
        if (!used) {
            used = true;
            lastMs = nowMs;
            return 0;
        }
        long age = nowMs - lastMs;
        if (age < 0) {
            lastMs = nowMs;
            return 0;
        }
        // A refused call does not move lastMs, so waiting counts from the last granted call. With
        // a gap of 1000, last 5000 and now 5300, it returns 700.
        if (age < minGapMs) {
            return minGapMs - age;
        }
        lastMs = nowMs;
        return 0;
    }

    public long minGapMs() {
        return minGapMs;
    }
}
