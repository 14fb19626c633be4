package com.talverex.app.util;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Tracks a single pending Web start preparation and the queued start it becomes,
 * guarded by the lifecycle monitor. A preparation is usable only once a service
 * has promoted it and still reports itself as current.
 */
public final class WebStartProtection {
    /**
     * Promotion wait and preparation lifetime are separate: awaitPromotion waits up to 8 s, while
     * a ticket expires 120 s after creation whether or not it was promoted.
     */
    public static final long PROMOTION_TIMEOUT_MS = 8_000L;
    public static final long PREPARATION_TIMEOUT_MS = 120_000L;

    private final WebLifecycle lifecycle;
    private final LongSupplier clock;
    private Ticket pending;
    private Ticket queued;
    private long cancellationRevision;

    /**
     * Read under the lifecycle monitor so callers can compare revisions before and after unlocked
     * work to detect a cancellation in between.
     */
    public long cancellationRevision() {
        synchronized (lifecycle) { return cancellationRevision; }
    }

    public WebStartProtection(WebLifecycle lifecycle, LongSupplier clock) {
        this.lifecycle = lifecycle;
        this.clock = clock;
    }

    /** Starts preparation immediately against the current lifecycle generation. */
    public Ticket begin() {
        synchronized (lifecycle) {
            // Calling active() also rejects a stale pending ticket, so an expired or superseded
            // preparation never blocks a new one.
            if (active() != null || lifecycle.isStopping()) return null;
            pending = new Ticket(lifecycle.generation());
            return pending;
        }
    }

    /**
     * Must run while holding the lifecycle monitor. It expires the pending ticket as a side
     * effect, so each caller sees it rejected at most once.
     */
    private Ticket active() {
        Ticket t = pending;
        if (t == null) return null;
        long now = clock.getAsLong();
        // now < created also catches a clock that went backwards. With created 1000 the ticket is
        // live through 120999 and expires at 121000.
        if (t.closed || t.admitted || now < t.created || now >= t.deadline
                || lifecycle.generation() != t.generation) {
            reject(t, "WEB_START_PREPARATION_EXPIRED_OR_SUPERSEDED");
            return null;
        }
        if (t.serviceCurrent != null) {
            boolean current = false;
            // A supplier that throws counts as a lost service, not as a crash of the caller.
            try { current = t.serviceCurrent.getAsBoolean(); } catch (RuntimeException ignored) {}
            if (!current) {
                reject(t, "WEB_FOREGROUND_SERVICE_LOST");
                return null;
            }
        }
        return t;
    }

    public boolean hasPreparing() {
        synchronized (lifecycle) { return active() != null; }
    }

    /** Returns true only for the active unadmitted preparation with this id. */
    public boolean matches(String id) {
        synchronized (lifecycle) {
            Ticket t = active();
            return t != null && t.id.equals(id);
        }
    }

    /** Binds the active preparation to one service instance and releases its waiter. */
    public boolean promote(String id, Object service, BooleanSupplier serviceCurrent) {
        synchronized (lifecycle) {
            Ticket t = active();
            if (t == null || !t.id.equals(id) || service == null || serviceCurrent == null) return false;
            // A ticket stays bound to the first service that promoted it. The same service may
            // promote again and replace its supplier.
            if (t.service != null && t.service != service) return false;
            // An exception from this supplier propagates to the caller with the ticket unchanged.
            if (!serviceCurrent.getAsBoolean()) return false;
            t.service = service;
            t.serviceCurrent = serviceCurrent;
            t.promotion.countDown();
            return true;
        }
    }

    private boolean ready(Ticket t) {
        // Identity with active() means admitted tickets, whose pending slot is cleared, are never
        // ready.
        return t != null && active() == t && t.service != null;
    }

    public boolean canAdmit(Ticket t) {
        synchronized (lifecycle) { return ready(t) && !t.waitingStop; }
    }

    /** Admits the ticket as the queued start and returns its start generation, or -1. */
    public long beginStart(Ticket t, boolean bootCommand) {
        synchronized (lifecycle) {
            if (!canAdmit(t)) return -1L;
            long gen = lifecycle.beginStart(false, bootCommand);
            if (gen < 0L) return -1L;
            // The ticket now carries the start generation, which claimQueuedStart must see again.
            t.generation = gen;
            t.admitted = true;
            // Frees the pending slot for a new begin() and keeps at most one queued start, closing
            // any older one.
            pending = null;
            if (queued != null) queued.closed = true;
            queued = t;
            return gen;
        }
    }

    /** Starts an internal stop on behalf of the ticket and returns the stop generation, or -1. */
    public long beginInternalStop(Ticket t) {
        synchronized (lifecycle) {
            if (!canAdmit(t) || lifecycle.isStopping()) return -1L;
            // The ticket adopts the stop generation, so later checks in active() compare against
            // it. waitingStop blocks canAdmit until resumeAfterStop.
            long gen = lifecycle.beginStop();
            t.generation = gen;
            t.waitingStop = true;
            return gen;
        }
    }

    /** Continuing to start is permitted only once the lifecycle is no longer stopping. */
    public boolean resumeAfterStop(Ticket t) {
        synchronized (lifecycle) {
            if (!ready(t) || !t.waitingStop || lifecycle.isStopping()) return false;
            t.waitingStop = false;
            return true;
        }
    }

    /** Revokes the pending preparation and the queued start. */
    public void cancelAll() {
        synchronized (lifecycle) {
            // Incremented even when nothing is pending, so every cancel request is observable.
            cancellationRevision++;
            if (pending != null) reject(pending, "WEB_START_CANCELLED_BY_NEW_INTENT");
            // The private reject ignores admitted tickets, so the queued start must be closed here
            // directly.
            if (queued != null) {
                queued.closed = true;
                queued = null;
            }
        }
    }

    /**
     * Consumes a queued start exactly once; the queued start is dropped if its
     * service no longer reports itself as current.
     */
    public boolean claimQueuedStart(Ticket t, long startGeneration) {
        synchronized (lifecycle) {
            if (t == null || queued != t || t.closed || t.claimed
                    || t.generation != startGeneration
                    || !lifecycle.isCurrent(startGeneration)) return false;
            boolean current = false;
            try { current = t.serviceCurrent != null && t.serviceCurrent.getAsBoolean(); }
            catch (RuntimeException ignored) {}
            // A dead service discards the queued start. On success, queued stays set so
            // serviceDestroyed can still find it, but a second claim fails.
            if (!current) {
                t.closed = true;
                queued = null;
            } else {
                t.claimed = true;
            }
            return current;
        }
    }

    /**
     * Drops work bound to a destroyed service. Returns the queued start's
     * generation if it is still current, otherwise -1.
     */
    public long serviceDestroyed(Object service) {
        synchronized (lifecycle) {
            // Services are compared by identity, not equals.
            if (pending != null && pending.service == service) {
                reject(pending, "WEB_FOREGROUND_SERVICE_DESTROYED");
            }
            if (queued != null && queued.service == service) {
                long generation = queued.generation;
                queued.closed = true;
                queued = null;
                // Lets the caller end a start whose service is gone, but only while that
                // generation is still current.
                return lifecycle.isCurrent(generation) ? generation : -1L;
            }
            return -1L;
        }
    }

    public void reject(String id, String failure) {
        synchronized (lifecycle) {
            if (pending != null && pending.id.equals(id)) reject(pending, failure);
        }
    }

    private void reject(Ticket t, String failure) {
        synchronized (lifecycle) {
            // The first failure reason wins. Admitted or already closed tickets are left alone.
            // Re-entering the monitor is allowed.
            if (t == null || t.admitted || t.closed) return;
            t.closed = true;
            t.failure = failure;
            if (pending == t) pending = null;
            // Wakes awaitPromotion on rejection too, so the waiter cannot rely on the latch alone.
            t.promotion.countDown();
        }
    }

    public final class Ticket implements AutoCloseable {
        private final String id = UUID.randomUUID().toString();
        private final long created;
        private final long deadline;
        private final CountDownLatch promotion = new CountDownLatch(1);
        private Object service;
        private BooleanSupplier serviceCurrent;
        private String failure = "";
        private long generation;
        private boolean admitted;
        private boolean waitingStop;
        private boolean closed;
        private boolean claimed;
        private boolean deferred;

        private Ticket(long generation) {
            this.generation = generation;
            this.created = clock.getAsLong();
            this.deadline = created + PREPARATION_TIMEOUT_MS;
        }

        public String id() { return id; }
        public long generation() {
            synchronized (lifecycle) { return generation; }
        }
        /** Blocks until the ticket is promoted or rejected, or the promotion timeout passes. */
        public void awaitPromotion() throws IOException {
            try {
                if (!promotion.await(PROMOTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    reject(Ticket.this, "WEB_FOREGROUND_PROMOTION_TIMEOUT");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                reject(Ticket.this, "WEB_FOREGROUND_PROMOTION_INTERRUPTED");
                throw new IOException("WEB_FOREGROUND_PROMOTION_INTERRUPTED", e);
            }
            // Success is decided by ready(), because the latch is also released by rejection.
            synchronized (lifecycle) {
                if (!ready(Ticket.this)) {
                    // An empty failure means no rejection reason was recorded, so a generic
                    // message is used.
                    throw new IOException(failure.isEmpty()
                            ? "WEB_START_PROTECTION_UNAVAILABLE" : failure);
                }
            }
        }

        /**
         * Has no effect once admitted, so try-with-resources only cancels a preparation that never
         * became the queued start.
         */
        @Override
        public void close() { reject(this, "WEB_START_PREPARATION_CLOSED"); }

        /** Marks an open, unadmitted ticket as deferred. */
        public void defer() {
            synchronized (lifecycle) {
                if (!closed && !admitted) deferred = true;
            }
        }

        public boolean isDeferred() {
            synchronized (lifecycle) { return deferred && !closed; }
        }
    }
}
