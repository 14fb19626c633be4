package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Bounded slot ledger for root helper executions. Every launched helper holds one
 * slot from acquire until it is released. If a caller releases while its attached
 * process is still alive, the slot stays held and lingering (labeled) until the
 * process terminates, at which point pruning (on the next acquire or snapshot)
 * frees it.
 *
 * Generic over the process type so the accounting works without real processes:
 * aliveness is an injected predicate. Every public ledger method is synchronized.
 */
public final class RootHelperSlots<P> {

    /** Opaque slot handle returned by tryAcquire. Identity-compared. */
    public static final class Ticket<P> {
        final String label;
        final long acquiredAt;
        /**
         * This stays null until attach. A ticket with no process is freed immediately on release.
         */
        P process;
        /** -1 while active; the release time once released with a live process. */
        long lingeringSince = -1L;

        Ticket(long acquiredAt, String label) {
            this.acquiredAt = acquiredAt;
            this.label = label;
        }
    }

    public static final class Snapshot {
        public final int capacity;
        /** Slots not yet released. */
        public final int active;
        /** Released but process not yet terminal. */
        public final int lingering;
        /** Age of the oldest lingering helper; 0 when none. */
        public final long oldestLingeringMs;
        /** Labels of every holder, '(lingering)' marked. */
        public final List<String> labels;

        Snapshot(int capacity, int active, int lingering, long oldestLingeringMs,
                List<String> labels) {
            this.capacity = capacity;
            this.active = active;
            this.lingering = lingering;
            this.oldestLingeringMs = oldestLingeringMs;
            this.labels = labels;
        }

        public boolean full() {
            return active + lingering >= capacity;
        }

        public String render() {
            return "capacity=" + capacity + " active=" + active
                    + " lingering=" + lingering
                    + (lingering > 0 ? " oldestLingeringMs=" + oldestLingeringMs : "")
                    + (labels.isEmpty() ? "" : " labels=" + String.join(",", labels));
        }
    }

    private final int capacity;
    private final Predicate<P> alive;
    private final List<Ticket<P>> tickets = new ArrayList<>();

    public RootHelperSlots(int capacity, Predicate<P> alive) {
        // Capacity is limited to 1 through 16 slots.
        if (capacity < 1 || capacity > 16) {
            throw new IllegalArgumentException("ROOT_SLOT_CAPACITY");
        }
        if (alive == null) {
            throw new IllegalArgumentException("ROOT_SLOT_ALIVE");
        }
        this.capacity = capacity;
        this.alive = alive;
    }

    /**
     * Reserve one slot for a launch about to happen. Returns null when every slot
     * is held by an active caller or a still-running lingering helper.
     */
    public synchronized Ticket<P> tryAcquire(String label, long nowMs) {
        // Pruning first lets slots of lingering helpers that died since the last call count as
        // free.
        prune();
        if (tickets.size() >= capacity) {
            return null;
        }
        // A null or empty label becomes "exec", so snapshot labels are never blank.
        Ticket<P> ticket = new Ticket<>(nowMs, label == null || label.isEmpty() ? "exec" : label);
        tickets.add(ticket);
        return ticket;
    }

    /** Bind the launched process to its slot so release can keep it lingering. */
    public synchronized void attach(Ticket<P> ticket, P process) {
        // Tickets that were already freed are ignored, so a late attach cannot bring a slot back.
        if (ticket != null && tickets.contains(ticket)) {
            ticket.process = process;
        }
    }

    /**
     * Caller is gone or done. Frees the slot immediately when no process was
     * attached or that process is no longer alive; otherwise the ticket lingers
     * until the process dies. Returns true only when the ticket is left lingering.
     */
    public synchronized boolean release(Ticket<P> ticket, long nowMs) {
        if (ticket == null || !tickets.contains(ticket)) {
            return false;
        }
        // alive is tested now, so a process that already ended frees the slot at once instead of
        // lingering until the next prune.
        if (ticket.process == null || !alive.test(ticket.process)) {
            tickets.remove(ticket);
            return false;
        }
        // A repeated release keeps the first lingering time and returns true again, so
        // oldestLingeringMs counts from the first release.
        if (ticket.lingeringSince < 0) {
            ticket.lingeringSince = nowMs;
        }
        return true;
    }

    public synchronized Snapshot snapshot(long nowMs) {
        prune();
        int lingering = 0;
        long oldest = 0;
        List<String> labels = new ArrayList<>();
        for (Ticket<P> ticket : tickets) {
            if (ticket.lingeringSince >= 0) {
                lingering++;
                // For a release at 1000 and now 4500, the age is 3500 ms.
                oldest = Math.max(oldest, nowMs - ticket.lingeringSince);
                labels.add(ticket.label + "(lingering)");
            } else {
                labels.add(ticket.label);
            }
        }
        // active + lingering always equals the number of held tickets.
        return new Snapshot(capacity, tickets.size() - lingering, lingering, oldest, labels);
    }

    /** Lingering tickets whose process died free their slot. */
    private void prune() {
        Iterator<Ticket<P>> it = tickets.iterator();
        while (it.hasNext()) {
            Ticket<P> ticket = it.next();
            // Active tickets are never pruned, even when their process has died. Only release
            // frees them.
            if (ticket.lingeringSince >= 0 && (ticket.process == null || !alive.test(ticket.process))) {
                it.remove();
            }
        }
    }
}
