package com.talverex.app.util;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Caches a readiness check until the TTL passes or its fingerprint or gate changes. */
public final class ReadinessCache {
    private final BooleanSupplier ready;
    private final Supplier<String> fingerprint;
    private final LongSupplier gate, clock;
    private final long ttlMs;
    private boolean valid, value;
    private String lastFingerprint;
    private long lastGate, at;

    public ReadinessCache(BooleanSupplier ready, Supplier<String> fingerprint, LongSupplier gate,
                          LongSupplier clock, long ttlMs) {
        this.ready = ready; this.fingerprint = fingerprint; this.gate = gate;
        this.clock = clock; this.ttlMs = ttlMs;
    }

    public synchronized boolean cached() {
        String print = fingerprint.get();
        long currentGate = gate.getAsLong(), now = clock.getAsLong();
        // A clock that went backwards counts as expired.
        if (valid && now >= at && now - at < ttlMs && currentGate == lastGate
                && Objects.equals(print, lastFingerprint)) return value;
        value = ready.getAsBoolean();
        lastFingerprint = print; lastGate = currentGate; at = now; valid = true;
        return value;
    }

    public synchronized void invalidate() { valid = false; }
}
