package com.termux.terminal;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Bounded FIFO for a terminal stdin pump. */
final class TerminalInputQueue {

    enum Offer { ACCEPTED, FULL, BLOCKED, CLOSED }

    static final class CloseResult {
        final int discardedBytes;
        final boolean writeInProgress;

        CloseResult(int discardedBytes, boolean writeInProgress) {
            this.discardedBytes = discardedBytes;
            this.writeInProgress = writeInProgress;
        }
    }

    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final int limit;
    private int outstanding;
    private byte[] inFlight;
    private boolean closed;
    private boolean cancelled;
    private boolean overflowed;

    TerminalInputQueue(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("limit");
        this.limit = limit;
    }

    synchronized Offer offer(byte[] source, int offset, int length) {
        // Written as a subtraction so that a large offset plus length cannot overflow int and slip
        // past the check.
        if (offset < 0 || length < 0 || offset > source.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (closed || cancelled) return Offer.CLOSED;
        // After one FULL, every offer returns BLOCKED until resumeAfterOverflow() succeeds, so
        // FULL is reported only once per overflow.
        if (overflowed) return Offer.BLOCKED;
        if (length == 0) return Offer.ACCEPTED;
        // The outstanding count includes the in-flight chunk. With limit 4096 and 4000
        // outstanding, a 200-byte offer overflows.
        if (length > limit - outstanding) {
            overflowed = true;
            return Offer.FULL;
        }
        // Copied so the caller may reuse its buffer as soon as this returns.
        queue.addLast(Arrays.copyOfRange(source, offset, offset + length));
        outstanding += length;
        notifyAll();
        return Offer.ACCEPTED;
    }

    /** Takes one chunk; the writer must call completed() before taking the next chunk. Returns null once closed. */
    byte[] take() throws InterruptedException {
        synchronized (this) {
            while (queue.isEmpty() && !closed) wait();
            if (closed) return null;
            // Checked after waiting, so a second taker fails instead of replacing the chunk being
            // written.
            if (inFlight != null) throw new IllegalStateException("single consumer required");
            inFlight = queue.removeFirst();
            return inFlight;
        }
    }

    synchronized void completed(byte[] chunk) {
        // Compared by identity, so only the exact array returned by take() completes.
        if (inFlight != chunk) throw new IllegalStateException("unexpected completion");
        outstanding -= chunk.length;
        inFlight = null;
    }

    /** Whether the writer may keep writing the given in-flight chunk. */
    synchronized boolean mayContinue(byte[] chunk) {
        return inFlight == chunk && !closed && !cancelled;
    }

    /** Closes the queue and drops queued chunks; reports whether a write is still in progress, or null if already closed or cancelled. */
    synchronized CloseResult close() {
        if (closed) return null;
        closed = true;
        // With 300 outstanding and a 100-byte chunk in flight, 200 bytes are discarded and 100
        // stay counted until completed().
        int discardedBytes = outstanding - (inFlight == null ? 0 : inFlight.length);
        queue.clear();
        outstanding -= discardedBytes;
        notifyAll();
        // Null after cancelPending(), which already reported its discarded bytes.
        return cancelled ? null : new CloseResult(discardedBytes, inFlight != null);
    }

    /** Drops queued chunks once; the in-flight chunk stays accounted until completed. */
    CloseResult cancelPending() {
        synchronized (this) {
            if (closed || cancelled) return null;
            cancelled = true;
            int discardedBytes = outstanding - (inFlight == null ? 0 : inFlight.length);
            queue.clear();
            outstanding -= discardedBytes;
            return new CloseResult(discardedBytes, inFlight != null);
        }
    }

    /** Re-enables producers after a full queue has been drained to zero. */
    boolean resumeAfterOverflow() {
        synchronized (this) {
            // A zero count requires any in-flight chunk to have been completed.
            if (closed || cancelled || !overflowed || outstanding != 0) return false;
            overflowed = false;
            return true;
        }
    }
}
