/*
 * Tracks the connected screen service with a counter that rises on every connect, disconnect and
 * revoke. snapshot hands out a lease, current compares it by identity and counter, and claim
 * checks it around an action.
 */
package com.talverex.app.util;

import java.util.function.Supplier;

public final class ScreenConnectionEpoch<T> {
    private T service;
    private long epoch;
    public static final class Lease<T> { public final T service; public final long epoch;
        private Lease(T service, long epoch){this.service=service;this.epoch=epoch;} }

    public synchronized void connect(T service) {
        if (service == null) throw new IllegalArgumentException("SCREEN_SERVICE_MISSING");
        this.service = service; epoch++;
    }
    /**
     * Compares by reference, so only the instance that is connected now can clear it. A late
     * callback for an older service returns false and changes nothing.
     */
    public boolean disconnect(T disconnected) {
        synchronized (this) { if (service != disconnected) return false; service = null; epoch++; }
        return true;
    }
    public synchronized void revoke() { epoch++; }
    public synchronized Lease<T> snapshot() { return service == null ? null : new Lease<>(service, epoch); }
    public synchronized boolean current(Lease<T> lease) {
        return lease != null && service == lease.service && epoch == lease.epoch;
    }
    /** Runs the action only while the lease is current; null if it was stale before or after. */
    public <R> R claim(Lease<T> lease, Supplier<R> action) {
        if (!current(lease)) return null;
        // The action runs outside the lock, so a connect, disconnect or revoke during it moves the
        // epoch and its result is dropped.
        R result = action.get();
        return current(lease) ? result : null;
    }
}
