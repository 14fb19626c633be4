/*
 * Serializes plugin operations for one source: callers enqueue typed requests with an opaque work
 * object, a worker takes one at a time with poll, reports progress while it runs and closes it
 * with complete, and any caller may read snapshots or look an operation up by id. Queue keeps at
 * most one active entry, a bounded FIFO of waiting entries and a bounded, insertion-ordered
 * history of finished ones, all guarded by the Queue's own monitor. Operation values are
 * immutable, so each state change builds a new one and stores it in the Entry. A cancelled,
 * superseded, rejected or completed operation can afterwards be found only through history.
 */
package com.talverex.app.plugins;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Single FIFO queue for one plugin source. */
public final class PluginOperationQueue {
    /**
     * Once this many entries are waiting, a new request is rejected unless it supersedes a queued
     * toggle; the active entry is not counted.
     */
    public static final int DEFAULT_WAITING_CAPACITY = 32;
    /**
     * Number of finished operations kept for get and snapshot; the oldest inserted one is evicted
     * first.
     */
    public static final int DEFAULT_HISTORY_CAPACITY = 64;

    public enum Type { SET_ENABLED, INSTALL, DELETE, UPDATE, CHECK_UPDATES, ROLLBACK, INSPECT, IMPORT, EXPORT, CONFIRM_PREVIEW, DISCARD_PREVIEW, REVIEW_RESTORED, REVIEW_LEGACY, SAFE_MODE }
    /**
     * QUEUED, RUNNING and COMMITTING are the pending phases; the others are terminal and are
     * reached only through finish or the rejection branch of enqueue.
     */
    public enum Phase { QUEUED, RUNNING, COMMITTING, SUCCEEDED, FAILED, CANCELLED, SUPERSEDED, INVALIDATED, UNCONFIRMED, REJECTED }

    /**
     * Immutable record of one request and its latest state; withSource and withState copy every
     * other field.
     */
    public static final class Operation {
        public final String operationId;
        public final Type type;
        public final String targetKey;
        public final Boolean desired;
        public final String expectedVersion;
        public final PluginSourceIdentity source;
        public final Phase phase;
        public final String message;
        public final int percent;
        public final String transactionId;
        public final String backendTaskId;

        /**
         * A null message becomes an empty string and percent is clamped to -1..100, so 150 is
         * stored as 100 and -7 as -1; enqueue starts every operation at -1.
         */
        private Operation(String operationId, Type type, String targetKey, Boolean desired, String expectedVersion,
                PluginSourceIdentity source, Phase phase, String message, int percent, String transactionId,
                String backendTaskId) {
            this.operationId = operationId;
            this.type = type;
            this.targetKey = targetKey;
            this.desired = desired;
            this.expectedVersion = expectedVersion;
            this.source = source;
            this.phase = phase;
            this.message = message == null ? "" : message;
            this.percent = Math.max(-1, Math.min(100, percent));
            this.transactionId = transactionId;
            this.backendTaskId = backendTaskId;
        }

        /**
         * For any non-null phase this is exactly the complement of Queue.terminal.
         */
        public boolean pending() { return phase == Phase.QUEUED || phase == Phase.RUNNING || phase == Phase.COMMITTING; }
        private Operation withSource(PluginSourceIdentity newSource) {
            return new Operation(operationId, type, targetKey, desired, expectedVersion, newSource, phase, message,
                    percent, transactionId, backendTaskId);
        }
        private Operation withState(Phase newPhase, String newMessage, int newPercent, String newTransactionId,
                String newBackendTaskId) {
            return new Operation(operationId, type, targetKey, desired, expectedVersion, source, newPhase,
                    newMessage, newPercent, newTransactionId, newBackendTaskId);
        }
    }

    /**
     * Pairs the caller's work object with the operation: request stays the operation as enqueued,
     * while operation follows its latest state and is written only under the owning Queue's lock.
     */
    public static final class Entry<W> {
        public final String operationId;
        public final W work;
        public final Operation request;
        /**
         * Volatile so operation() returns the latest value to readers that do not hold the Queue
         * lock.
         */
        private volatile Operation operation;
        private Entry(Operation request, W work) {
            this.operationId = request.operationId;
            this.work = work;
            this.request = request;
            this.operation = request;
        }
        public Operation operation() { return operation; }
    }

    /**
     * Every public method locks this instance, so enqueue, poll, progress and completion never
     * interleave.
     */
    public static final class Queue<W> {
        private final int waitingCapacity;
        private final int historyCapacity;
        private final Deque<Entry<W>> waiting = new ArrayDeque<>();
        /**
         * LinkedHashMap keeps insertion order, which remember uses to evict the oldest entry and
         * snapshot reverses to list the newest first.
         */
        private final Map<String, Operation> history = new LinkedHashMap<>();
        /**
         * At most one running entry: poll sets it and complete clears it, so the next entry starts
         * only after the previous one completed.
         */
        private Entry<W> active;

        public Queue(int waitingCapacity, int historyCapacity) {
            if (waitingCapacity < 1 || historyCapacity < 1) throw new IllegalArgumentException("PLUGIN_QUEUE_CAPACITY_INVALID");
            this.waitingCapacity = waitingCapacity;
            this.historyCapacity = historyCapacity;
        }
        public Queue() { this(DEFAULT_WAITING_CAPACITY, DEFAULT_HISTORY_CAPACITY); }

        /**
         * Returns an entry in every case; when the queue is full the entry is already REJECTED
         * with PLUGIN_QUEUE_FULL and never reaches waiting, so callers must check its phase before
         * running the work.
         */
        public synchronized Entry<W> enqueue(Type type, String targetKey, Boolean desired, String expectedVersion,
                PluginSourceIdentity source, W work) {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(targetKey, "targetKey");
            Objects.requireNonNull(work, "work");
            // Only SET_ENABLED needs a desired value; other types may pass null.
            if (type == Type.SET_ENABLED && desired == null) throw new IllegalArgumentException("PLUGIN_ENABLE_DESIRED_REQUIRED");
            // A toggle that replaces a queued toggle is admitted even when waiting is full,
            // because the replaced entry frees its slot: with capacity 32 and 32 waiting, the
            // match is removed as SUPERSEDED and the count returns to 32.
            Entry<W> superseded = type == Type.SET_ENABLED
                    ? lastQueuedToggle(targetKey, expectedVersion, source) : null;
            boolean reject = waiting.size() >= waitingCapacity && superseded == null;
            Operation request = new Operation(UUID.randomUUID().toString(), type, targetKey, desired, expectedVersion,
                    source, reject ? Phase.REJECTED : Phase.QUEUED, reject ? "PLUGIN_QUEUE_FULL" : "", -1, null, null);
            Entry<W> entry = new Entry<>(request, work);
            if (reject) {
                // Publicly visible truthful terminal state
                remember(entry, request);
                return entry;
            }
            if (superseded != null) {
                waiting.remove(superseded);
                finish(superseded, Phase.SUPERSEDED, "PLUGIN_OPERATION_SUPERSEDED");
            }
            // The replacing toggle goes to the tail instead of the superseded entry's position, so
            // it runs after everything queued before it.
            waiting.addLast(entry);
            return entry;
        }

        /** Finds the newest queued toggle of the same target that a new toggle replaces. */
        private Entry<W> lastQueuedToggle(String targetKey, String expectedVersion, PluginSourceIdentity source) {
            if (source == null) return null;
            // Scans newest first and stops at the first waiting entry for the same target; if that
            // entry is not a toggle with an equal source and expected version, nothing is
            // superseded, so a toggle never jumps over another operation on that target. The
            // active entry is never considered.
            for (Iterator<Entry<W>> iterator = waiting.descendingIterator(); iterator.hasNext();) {
                Entry<W> previous = iterator.next();
                Operation old = previous.request;
                if (!old.targetKey.equals(targetKey)) continue;
                if (old.type == Type.SET_ENABLED && source.equals(old.source)
                        && Objects.equals(expectedVersion, old.expectedVersion)) return previous;
                return null;
            }
            return null;
        }

        /**
         * Returns null while an operation is active or nothing waits; otherwise the head moves to
         * RUNNING with its message, percent and ids unchanged.
         */
        public synchronized Entry<W> poll() {
            if (active != null || waiting.isEmpty()) return null;
            Entry<W> next = waiting.pollFirst();
            Operation old = next.operation;
            next.operation = old.withState(Phase.RUNNING, old.message, old.percent, old.transactionId, old.backendTaskId);
            active = next;
            return next;
        }
        /** Atomically pins the source the running operation executes against. */
        public boolean bindExecutionSource(String operationId, PluginSourceIdentity execution) {
            synchronized (this) {
                // Only the active entry while still RUNNING can be bound; once it is COMMITTING or
                // finished the call returns false.
                if (execution == null || !isActive(operationId) || active.operation.phase != Phase.RUNNING) return false;
                Operation old = active.operation;
                // An operation enqueued with a source accepts only an execution source that
                // sameDataSource matches; one enqueued without a source takes any non-null
                // execution source.
                if (old.source != null && !old.source.sameDataSource(execution)) return false;
                active.operation = old.withSource(execution);
            }
            return true;
        }
        /**
         * Same as the six-argument form with no backend task id, which keeps the stored one.
         */
        public boolean progress(String operationId, Phase phase, String message, int percent, String transactionId) {
            synchronized (this) { return progress(operationId, phase, message, percent, transactionId, null); }
        }
        public boolean progress(String operationId, Phase phase, String message, int percent, String transactionId,
                String backendTaskId) {
            synchronized (this) {
                // Only the active operation may report, and only RUNNING or COMMITTING; terminal
                // phases go through complete.
                if (!isActive(operationId) || phase != Phase.RUNNING && phase != Phase.COMMITTING) return false;
                Operation old = active.operation;
                // Progress is one-way: after COMMITTING a RUNNING report is refused, while RUNNING
                // to COMMITTING and repeated reports of the same phase are accepted.
                if (old.phase == Phase.COMMITTING && phase == Phase.RUNNING) return false;
                // Null transaction or backend ids keep the stored ones, so a later report cannot
                // clear them.
                active.operation = old.withState(phase, message, percent,
                        transactionId == null ? old.transactionId : transactionId,
                        backendTaskId == null ? old.backendTaskId : backendTaskId);
            }
            return true;
        }
        /**
         * Accepts any non-pending phase for the active operation, moves it into history and frees
         * the slot so poll can hand out the next entry.
         */
        public boolean complete(String operationId, Phase phase, String message) {
            synchronized (this) {
                if (!isActive(operationId) || !terminal(phase)) return false;
                finish(active, phase, message);
                active = null;
            }
            return true;
        }
        /**
         * Searches only waiting entries, so the active operation, unknown ids and finished ids all
         * return false.
         */
        public boolean cancelQueued(String operationId) {
            synchronized (this) {
                for (Iterator<Entry<W>> iterator = waiting.iterator(); iterator.hasNext();) {
                    Entry<W> entry = iterator.next();
                    if (!entry.operationId.equals(operationId)) continue;
                    iterator.remove();
                    finish(entry, Phase.CANCELLED, "PLUGIN_OPERATION_CANCELLED");
                    return true;
                }
            }
            return false;
        }
        /**
         * Active first, then waiting in run order, then history newest first; no id appears twice
         * because an entry reaches history only after leaving active and waiting, or instead of
         * entering them.
         */
        public synchronized List<Operation> snapshot() {
            List<Operation> operations = new ArrayList<>();
            if (active != null) operations.add(active.operation);
            for (Entry<W> entry : waiting) operations.add(entry.operation);
            List<Operation> recent = new ArrayList<>(history.values());
            Collections.reverse(recent);
            operations.addAll(recent);
            return Collections.unmodifiableList(operations);
        }
        /**
         * Looks in active, then waiting, then history; ids evicted from history or never issued
         * give null.
         */
        public synchronized Operation get(String operationId) {
            if (isActive(operationId)) return active.operation;
            for (Entry<W> entry : waiting) if (entry.operationId.equals(operationId)) return entry.operation;
            return history.get(operationId);
        }
        public synchronized boolean hasPending() { return active != null || !waiting.isEmpty(); }
        public synchronized Entry<W> active() { return active; }
        /**
         * The active operation, or the next one to run when none is active; null when the queue is
         * empty.
         */
        public synchronized Operation current() {
            Entry<W> entry = active != null ? active : waiting.peekFirst();
            return entry == null ? null : entry.operation;
        }
        private boolean isActive(String operationId) { return active != null && active.operationId.equals(operationId); }
        /**
         * Null counts as non-terminal, so complete with a null phase returns false.
         */
        private static boolean terminal(Phase phase) {
            return phase != null && phase != Phase.QUEUED && phase != Phase.RUNNING && phase != Phase.COMMITTING;
        }
        /**
         * SUCCEEDED forces percent to 100; other terminal phases keep the last reported percent,
         * and transaction and backend ids carry over.
         */
        private void finish(Entry<W> entry, Phase phase, String message) {
            Operation old = entry.operation;
            remember(entry, old.withState(phase, message, phase == Phase.SUCCEEDED ? 100 : old.percent,
                    old.transactionId, old.backendTaskId));
        }
        /**
         * Updates the entry and history together; once history exceeds its capacity the
         * first-inserted ids are dropped, so with capacity 64 the 65th finished operation evicts
         * the oldest.
         */
        private void remember(Entry<W> entry, Operation replacement) {
            entry.operation = replacement;
            history.put(replacement.operationId, replacement);
            while (history.size() > historyCapacity) {
                Iterator<String> iterator = history.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    private PluginOperationQueue() {}
}
