package com.talverex.app.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Reference-counts a service that is created once and shared by several consumers. Every acquire
 * starts the current service, a lease can reassert that start while it is active, and the service
 * stops only when the last lease closes. Ownership is identity-based so stale leases and
 * double-close calls cannot stop or restart the wrong service instance.
 */
public final class SharedServiceLeases<T> {
    private final Consumer<T> start;
    private final Consumer<T> stop;
    private final Set<Lease> leases = Collections.newSetFromMap(new IdentityHashMap<>());
    private T current;

    public SharedServiceLeases(Consumer<T> start, Consumer<T> stop) {
        this.start = start;
        this.stop = stop;
    }

    /**
     * A service is created only when none is current, but start runs on every acquire, including
     * when the service was already started.
     */
    public synchronized Lease acquire(Supplier<T> factory) {
        if (current == null) current = factory.get();
        Lease lease = new Lease(current);
        leases.add(lease);
        try {
            start.accept(current);
            return lease;
        } catch (RuntimeException startFailure) {
            // Closing the new lease stops the service if it was the only lease. The start failure
            // is then rethrown.
            lease.close();
            throw startFailure;
        }
    }

    public final class Lease implements AutoCloseable {
        private final T service;
        private boolean closed;

        private Lease(T service) {
            this.service = service;
        }

        public void ensureStarted() {
            synchronized (SharedServiceLeases.this) {
                // Only a registered, unclosed lease for the current instance can restart the
                // service. A lease left over from an earlier instance does nothing.
                if (!closed && current == service
                        && leases.contains(this)) {
                    start.accept(service);
                }
            }
        }

        @Override
        public void close() {
            synchronized (SharedServiceLeases.this) {
                if (closed) return;
                closed = true;
                // stop runs only when this lease was registered, holds the current instance, and
                // was the last lease remaining.
                if (!leases.remove(this) || current != service || !leases.isEmpty()) return;
                try {
                    stop.accept(service);
                } finally {
                    // current is cleared even if stop throws, so the next acquire builds a fresh
                    // service.
                    current = null;
                }
            }
        }
    }
}
