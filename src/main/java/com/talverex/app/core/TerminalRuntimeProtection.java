/*
 * Tracks terminal-creation tickets through a foreground-protection lifecycle. prepare registers a
 * ticket, promoted binds it to a service and calls the admission's onReady, and beginCreate marks
 * it started. After that, finishCreate together with retain and releaseVerified decides when the
 * ticket leaves the registry. Before start, cancel, timeout or service loss can reject a ticket,
 * which removes it and calls onRejected if promotion has not already consumed the admission.
 * Ticket fields are guarded by the owning instance's monitor, while admission callbacks and
 * observer notifications run after that lock is dropped.
 */
package com.talverex.app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class TerminalRuntimeProtection {
    public static final long PROMOTION_TIMEOUT_MS = 8000L;
    public static final long PREPARATION_TIMEOUT_MS = 120000L;
    public enum Kind { PTY, SIMPLE }
    public enum State { PREPARING, ACTIVE, LOST, RELEASED }
    public interface Admission { void onReady(Ticket ticket); void onRejected(Ticket ticket, String code); }
    public static final class Snapshot {
        public final State state; public final int preparing, creating, held; public final String error;
        Snapshot(State state, int preparing, int creating, int held, String error) {
            this.state = state; this.preparing = preparing; this.creating = creating; this.held = held; this.error = error;
        }
    }
    /**
     * An inner class, so the owner field ties each ticket to one registry; exact() compares it and
     * the map entry by identity to refuse foreign or already removed tickets.
     */
    public final class Ticket implements AutoCloseable {
        private final TerminalRuntimeProtection owner = TerminalRuntimeProtection.this;
        private final String id = UUID.randomUUID().toString();
        private final String ownerEpoch; private final Kind kind; private final long generation, created;
        private Admission admission; private BooleanSupplier current; private Object service; private String failure = "";
        private boolean promoted, started, hold, finished, lost, released;
        private Ticket(String epoch, Kind kind, Admission admission) {
            this.ownerEpoch = epoch; this.kind = kind; this.admission = admission;
            // Only prepare calls this constructor, inside its synchronized block, so each ticket
            // gets a distinct, increasing generation.
            this.generation = ++TerminalRuntimeProtection.this.generation; this.created = clock.getAsLong();
        }
        public String id() { return id; }
        public String ownerEpoch() { return ownerEpoch; }
        public Kind kind() { return kind; }
        public long generation() { return generation; }
        public boolean hasStarted() { synchronized (owner) { return started; } }
        /**
         * Precedence is released, then lost, then promoted, so a removed ticket reports RELEASED
         * even if it was also lost.
         */
        public State state() { synchronized (owner) { return released ? State.RELEASED : lost ? State.LOST : promoted ? State.ACTIVE : State.PREPARING; } }
        public String error() { synchronized (owner) { return failure; } }
        /**
         * Returns false once beginCreate has marked the ticket started, because reject refuses
         * started tickets.
         */
        public boolean cancel() { return reject(this, "TERMINAL_CREATION_CANCELLED"); }
        @Override public void close() { cancel(); }
    }
    /**
     * Milliseconds derived from nanoTime, so expiry follows elapsed time rather than wall-clock
     * changes.
     */
    private static final TerminalRuntimeProtection SHARED = new TerminalRuntimeProtection(() -> System.nanoTime() / 1_000_000L);
    public static TerminalRuntimeProtection shared() { return SHARED; }
    private final LongSupplier clock; private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>(); private long generation;
    public TerminalRuntimeProtection(LongSupplier clock) { this.clock = clock; }

    public Ticket prepare(String epoch, Kind kind, Admission admission) {
        if (epoch == null || epoch.isEmpty() || kind == null || admission == null)
            throw new IllegalArgumentException("TERMINAL_INVALID_PREPARATION");
        Ticket ticket; synchronized (this) { ticket = new Ticket(epoch, kind, admission); tickets.put(ticket.id, ticket); }
        changed(); return ticket;
    }
    /**
     * Both the owner check and the identity check on the map entry are needed; a ticket whose id
     * is still mapped but to another object is refused.
     */
    private boolean exact(Ticket ticket) { return ticket != null && ticket.owner == this && tickets.get(ticket.id) == ticket; }
    public synchronized boolean matches(String id) {
        Ticket ticket = tickets.get(id);
        // True only while the ticket is still waiting to start and inside its time window.
        return ticket != null && !ticket.released && !ticket.started && !expired(ticket);
    }
    // Unpromoted tickets get the short promotion window, promoted ones the longer preparation window;
    // a clock that went backwards counts as expired.
    private boolean expired(Ticket ticket) {
        // Both limits count from creation, not from promotion: a ticket created at 1000 and still
        // unpromoted at 9000 has 8000 elapsed and is expired.
        long now = clock.getAsLong(), limit = ticket.promoted ? PREPARATION_TIMEOUT_MS : PROMOTION_TIMEOUT_MS;
        return now < ticket.created || now - ticket.created >= limit;
    }
    private static boolean current(Ticket ticket) {
        // A supplier that throws is treated as not current instead of propagating into a locked
        // section.
        try { return ticket.current != null && ticket.current.getAsBoolean(); }
        catch (RuntimeException error) { return false; }
    }

    public boolean promoted(String id, Object service, BooleanSupplier current) {
        Admission admission; Ticket ticket;
        synchronized (this) {
            ticket = tickets.get(id);
            // Promotion happens at most once per ticket, and only within the unpromoted window.
            if (ticket == null || ticket.released || ticket.started || ticket.promoted || expired(ticket) || service == null || current == null) return false;
            ticket.service = service; ticket.current = current;
            if (!current(ticket)) return false;
            // Taking the admission out under the lock means onReady can run only once and a later
            // reject will not call onRejected.
            ticket.promoted = true; admission = ticket.admission; ticket.admission = null;
        }
        changed();
        if (admission != null) {
            // A failing onReady cancels the ticket; cancel still works here because the ticket has
            // not started.
            try { admission.onReady(ticket); }
            catch (RuntimeException error) { ticket.cancel(); }
        }
        return true;
    }

    public void beginCreate(Ticket ticket, String epoch, Kind kind) throws IOException {
        String code = "";
        synchronized (this) {
            if (!exact(ticket) || ticket.released || ticket.started || ticket.kind != kind || !ticket.ownerEpoch.equals(epoch))
                throw new IOException("TERMINAL_CREATE_TICKET_MISMATCH");
            // Expiry is checked before service loss, so an unpromoted or late ticket reports
            // TERMINAL_CREATE_TICKET_EXPIRED even if its service is also gone.
            if (!ticket.promoted || expired(ticket)) code = "TERMINAL_CREATE_TICKET_EXPIRED";
            else if (ticket.lost || !current(ticket)) code = "TERMINAL_FOREGROUND_SERVICE_LOST";
            if (code.isEmpty()) ticket.started = true;
        }
        // The ticket is still unstarted here, so reject removes it and notifies any remaining
        // admission before the caller sees the IOException.
        if (!code.isEmpty()) { reject(ticket, code); throw new IOException(code); }
        changed();
    }

    void retain(Ticket ticket) {
        synchronized (this) {
            if (!exact(ticket) || !ticket.started || ticket.finished || ticket.released)
                throw new IllegalStateException("TERMINAL_HOLD_TICKET_MISMATCH");
            // A hold keeps the ticket registered after finishCreate until releaseVerified clears
            // it.
            ticket.hold = true;
        }
        changed();
    }

    public void releaseVerified(Ticket ticket) {
        synchronized (this) {
            if (!exact(ticket) || ticket.released) return;
            ticket.hold = false;
            // Removal needs both the finished flag and no hold; whichever of finishCreate or
            // releaseVerified comes second removes the ticket.
            if (ticket.finished) remove(ticket);
        }
        changed();
    }

    void finishCreate(Ticket ticket) {
        synchronized (this) {
            if (!exact(ticket) || !ticket.started || ticket.finished) return;
            ticket.finished = true;
            if (!ticket.hold) remove(ticket);
        }
        changed();
    }

    public synchronized void requireHeld(Ticket ticket) throws IOException {
        if (!exact(ticket) || ticket.released || !ticket.started || !ticket.hold || ticket.lost || !current(ticket))
            throw new IOException("TERMINAL_FOREGROUND_SERVICE_LOST");
    }

    public synchronized boolean isProtected(Ticket ticket) {
        return exact(ticket) && !ticket.released && !ticket.lost && ticket.promoted && current(ticket);
    }

    public void expire(Ticket ticket) {
        synchronized (this) {
            // Only unstarted tickets past their window are timed out; the lock is dropped before
            // reject, which rechecks under its own lock.
            if (!exact(ticket) || ticket.started || !expired(ticket)) return;
        }
        reject(ticket, "TERMINAL_FOREGROUND_PROMOTION_TIMEOUT");
    }

    public void reject(String id, String code) {
        Ticket ticket; synchronized (this) { ticket = tickets.get(id); }
        reject(ticket, code);
    }

    private boolean reject(Ticket ticket, String code) {
        Admission admission;
        synchronized (this) {
            if (!exact(ticket) || ticket.released || ticket.started) return false;
            // A null code is replaced by TERMINAL_FOREGROUND_UNAVAILABLE.
            ticket.failure = code == null ? "TERMINAL_FOREGROUND_UNAVAILABLE" : code;
            admission = ticket.admission; ticket.admission = null; remove(ticket);
        }
        changed();
        if (admission != null) {
            try { admission.onRejected(ticket, ticket.failure); }
            catch (RuntimeException ignored) {}
        }
        return true;
    }

    private void remove(Ticket ticket) {
        // Clearing the callbacks and the service reference lets later lookups and serviceDestroyed
        // ignore this ticket.
        ticket.released = true; ticket.admission = null; ticket.current = null; ticket.service = null;
        tickets.remove(ticket.id);
    }

    public void serviceDestroyed(Object service) {
        List<Ticket> rejected = new ArrayList<>();
        synchronized (this) {
            for (Ticket ticket : tickets.values()) {
                if (ticket.service != service) continue;
                ticket.lost = true; ticket.failure = "TERMINAL_FOREGROUND_SERVICE_LOST";
                ticket.current = null; ticket.service = null;
                // Started tickets stay registered but lost, so requireHeld and isProtected fail
                // for them from now on.
                if (!ticket.started) rejected.add(ticket);
            }
        }
        // Rejection runs outside the lock because it calls onRejected; these tickets are still
        // registered and unstarted, so each reject succeeds.
        for (Ticket ticket : rejected) reject(ticket, "TERMINAL_FOREGROUND_SERVICE_LOST");
        changed();
    }

    public synchronized boolean hasDemand() { return !tickets.isEmpty(); }
    public boolean needsService(Object service) {
        // An unpromoted ticket counts for any service, since any service could still promote it.
        synchronized (this) { for (Ticket ticket : tickets.values()) if (!ticket.released && !ticket.lost && (ticket.service == service || !ticket.promoted)) return true; return false; }
    }
    public synchronized Snapshot snapshot() {
        int preparing = 0, creating = 0, held = 0; boolean lost = false, active = false;
        // A started, finished but held ticket counts only toward held; a promoted ticket whose
        // supplier now reports false marks the whole snapshot as lost.
        for (Ticket ticket : tickets.values()) { if (!ticket.started) preparing++; else if (!ticket.finished) creating++; if (ticket.hold) held++; lost |= ticket.lost || (ticket.promoted && !current(ticket)); active |= ticket.promoted; }
        State state = tickets.isEmpty() ? State.RELEASED : lost ? State.LOST : active ? State.ACTIVE : State.PREPARING;
        return new Snapshot(state, preparing, creating, held, lost ? "TERMINAL_FOREGROUND_SERVICE_LOST" : "");
    }
    public void addObserver(Runnable observer) { observers.addIfAbsent(observer); }
    public void removeObserver(Runnable observer) { observers.remove(observer); }
    /**
     * Observers run on the caller's thread with no lock held, and a throwing observer does not
     * stop the others.
     */
    private void changed() { for (Runnable observer : observers) { try { observer.run(); } catch (RuntimeException ignored) {} } }
}
